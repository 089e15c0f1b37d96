/*
 * Registers a multifunction device through the SDK's DeviceConnection. createFlow validates its
 * arguments and picks the NFC or QR subclass. start connects using the SDK device description
 * given at construction. On success it asks the subclass's createDevice to build the app's
 * DeviceInfo from the connected target, then passes it to the listener together with saved
 * connection details for Wi-Fi Direct. Both the success and the error path restore the Wi-Fi
 * condition afterwards. cancel and restore act on the connector from the latest start.
 */
package com.velralio.smartprint.easyconnection.registration;

import android.content.Context;

import com.velralio.mobilesdk.ConnectionInfo;
import com.velralio.mobilesdk.DeviceConnection;
import com.velralio.mobilesdk.DeviceInfo;
import com.velralio.smartprint.easyconnection.EasyConnectionFlow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 複合機の登録処理用のSmartSDKのEasyConnectionの制御を担当するクラス.
 * 
 */
public abstract class ConnectionFlow implements EasyConnectionFlow {
    /** EasyConnectionの種別 */
    public enum EasyConnectionType {
    	/** NFCで接続 */
        NFC,
        /** QRコードで接続 */
        QR
    };

    /** ログ出力 */
    private final static Logger logger = LoggerFactory.getLogger(ConnectionFlow.class);

    /** SmartSDKの、MFPの接続処理. このインスタンス使用時に、Context・引数の null 参照に備え null チェックを行う. */
    private DeviceConnection mConnector;

    /** 登録対象デバイス情報。 */
    protected DeviceInfo mSdkDevice;
    /** コンテキスト。 */
    protected Context mContext;

    /** Restore destination setting. */
    private DeviceConnection.RestoreHandler mRestoreHandler = new DeviceConnection.RestoreHandler() {
        // Default restore handler: it only logs the result. It is used after every connect outcome
        // and when restore receives null.
        @Override
        public void complete() {
            logger.info("Network restore completed.");
        }

        @Override
        public void error(DeviceConnection.RestoreErrorCode error) {
            logger.warn("Network restore failed. Error code " + error.name());
        }
    };

    /**
     * コンストラクタ.
     * 
     * @param sdkDevice デバイス情報
     * @param context コンテキスト
     */
    protected ConnectionFlow(DeviceInfo sdkDevice, Context context) throws IllegalArgumentException {
        // No null checks are done here. Callers that bypass createFlow must pass non-null values,
        // because start reads mSdkDevice without checking it.
        mSdkDevice = sdkDevice;
        mContext = context;
    }

    /**
     * インスタンス作成。
     * 
     * @param type 接続情報（Nfc/Qr）
     * @param device 登録するデバイス情報
     * @param context コンテキスト
     * @return 生成したインスタンス
     * @throws IllegalArgumentException type、device、contextが null の場合。
     */
    public static ConnectionFlow createFlow(EasyConnectionType type, DeviceInfo device, Context context) {
        // null入力チェック
        if ((type == null) || (device == null) || (context == null)) {
            // All three arguments are checked here because the subclass constructors accept
            // whatever they are given.
            throw new IllegalArgumentException("Argument is null.");
        }

        ConnectionFlow instance = null;

        // NFC maps to NfcConnectionFlow and QR to QrConnectionFlow; the two differ only in how
        // createDevice builds the result.
        switch (type) {
            case NFC:
                instance = new NfcConnectionFlow(device, context);
                break;
            case QR:
                instance = new QrConnectionFlow(device, context);
                break;
            default:
                break;
        }

        return instance;
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.velralio.smartprint.easyconnection.EasyConnectionFlow#start(com.velralio.smartprint.easyconnection.
     * EasyConnectionFlow.EasyConnectionListener)
     */
    @Override
    public boolean start(final EasyConnectionListener listener) throws IllegalArgumentException {
        // null入力チェック
        if (null == listener) {
            throw new IllegalArgumentException("Argument is null.");
        }

        boolean ret = true;

        // Only MFP descriptions are connected. For any other type, start returns false without
        // creating a connector, and mConnector keeps its earlier value.
        if (mSdkDevice.getDeviceType() != DeviceInfo.DeviceType.MFP) {
            logger.error("Device type is not MFP.");
            ret = false;
        }
        else {
            mConnector = new DeviceConnection(mSdkDevice, mContext);

            // connect is called here without an explicit target set, unlike the print job flow.
            ret = mConnector.connect(new DeviceConnection.ConnectionHandler() {
                @Override
                public void confirm(DeviceConnection.DeviceConnectionResumer resumer) {
                    logger.info("Could not connect local network. Do connect WiFi Direct.");
                    // The fallback to Wi-Fi Direct is confirmed immediately, with no user prompt.
                    resumer.resume();
                }

                @Override
                public void complete(ConnectionInfo connectedTarget) {

                    // デバイス情報を作成する
                    com.velralio.smartprint.print.DeviceInfo station = createDevice(connectedTarget);

                    // The connection type decides whether details are saved: a DEVICE_DIRECT
                    // connection yields a ConnectionInfo built from the target, while a local
                    // network connection passes null to the listener.
                    com.velralio.mobilesdk.ConnectionInfo.ConnectionType type = connectedTarget.getConnectionType();

                    com.velralio.smartprint.easyconnection.ConnectionInfo connectionInfo;

                    if (type == ConnectionInfo.ConnectionType.DEVICE_DIRECT) {
                        connectionInfo = com.velralio.smartprint.easyconnection.ConnectionInfo.createFrom(connectedTarget);
                    }
                    else {
                        connectionInfo = null;
                    }

                    // デバイスアクセスSDKからの通知をそのまま展開
                    listener.complete(connectedTarget, station, connectionInfo);

                    logger.info("Network connection completed. Network type " + type.name());

                    // The Wi-Fi condition is restored after success too, once the device info has
                    // been built and the listener notified.
                    mConnector.restoreWiFiCondition(mRestoreHandler);
                }

                @Override
                public void error(DeviceConnection.ConnectionErrorCode error) {
                    // デバイスアクセスSDKからの通知をそのまま展開
                    listener.error(error);

                    logger.info("Network connection failed. Error code " + error.name());

                    // On failure the listener hears first, then the Wi-Fi condition is restored
                    // with the default handler.
                    mConnector.restoreWiFiCondition(mRestoreHandler);
                }
            });
        }

        return ret;
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.velralio.smartprint.easyconnection.EasyConnectionFlow#cancel()
     */
    @Override
    public void cancel() {
        // This does nothing if no connector was ever created, for example when start rejected a
        // non-MFP device.
        if (mConnector != null) {
            mConnector.cancel();
            logger.info("Network connection canceled.");
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.velralio.smartprint.easyconnection.EasyConnectionFlow#restore(com.velralio.mobilesdk.DeviceConnection.
     * RestoreHandler)
     */
    @Override
    public void restore(DeviceConnection.RestoreHandler restoreHandler) {
        if (mConnector != null) {
            // A null handler falls back to the logging default handler.
            mConnector.restoreWiFiCondition((restoreHandler == null) ? mRestoreHandler : restoreHandler);
        }
    }

    /**
     * デバイスを生成.<br>
     * 継承先ごとに固有の処理を分けるため、抽象クラスとし継承先で実装を定義する。
     * 
     * @param connectedTarget 接続中のConnectionInfo
     * @return 接続済みのデバイス情報
     */
    protected abstract com.velralio.smartprint.print.DeviceInfo createDevice(ConnectionInfo connectedTarget);
}
