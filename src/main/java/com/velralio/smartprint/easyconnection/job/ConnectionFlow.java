/*
 * Connects to a print device for a print job through the SDK's DeviceConnection. start builds one
 * ConnectionInfo per target chosen by getTargets and wraps them in an MFP device description. It
 * then hands connect a handler that forwards success or failure to the caller's listener, and
 * restores the Wi-Fi condition after a failure. cancel and restore act on the connector created by
 * the most recent start, and do nothing before one exists. Wi-Fi Direct credentials come from a
 * ConnectionDB record looked up by the device's IP and SSID.
 */
package com.velralio.smartprint.easyconnection.job;

import android.content.Context;

import com.velralio.mobilesdk.ConnectionInfo;
import com.velralio.mobilesdk.DeviceConnection;
import com.velralio.mobilesdk.NetworkInfo;
import com.velralio.mobilesdk.WiFiInfo;
import com.velralio.smartprint.easyconnection.ConnectionDB;
import com.velralio.smartprint.easyconnection.EasyConnectionFlow;
import com.velralio.smartprint.print.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SDP印刷ジョブ用のSmartSDKのEasyConnectionの制御を担当するクラス.
 * 
 */
public class ConnectionFlow implements EasyConnectionFlow {

    /** ログ出力 */
    private final static Logger logger = LoggerFactory.getLogger(ConnectionFlow.class);

    /**
     * SmartSDKの、MFPの接続処理.<br>
     * このインスタンス使用時に、Context・引数の null 参照に備え null チェックを行う.
     */
    private DeviceConnection mConnector;

    /**
     * Source of the IP, SSID and direct flag used to build every target; it is set once by the
     * constructor and is non-null from then on.
     */
    private DeviceInfo mSdpDevice;
    private Context mContext;

    /** Restore destination setting. */
    private DeviceConnection.RestoreHandler mRestoreHandler = new DeviceConnection.RestoreHandler() {
        // Default restore handler: it only logs the outcome. It is used after a failed connect and
        // whenever restore is given null.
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
     * @param sdpDevice デバイス情報
     * @param context コンテキスト
     * @throws IllegalArgumentException sdpDevice、contextが null の場合。
     */
    public ConnectionFlow(DeviceInfo sdpDevice, Context context) throws IllegalArgumentException {
        // null入力チェック
        if ((sdpDevice == null) || (context == null)) {
            // Rejecting null here lets the other methods use mSdpDevice and mContext without
            // further checks.
            throw new IllegalArgumentException("Argument is null.");
        }

        mSdpDevice = sdpDevice;
        mContext = context;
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

        ArrayList<ConnectionInfo> connections = new ArrayList<ConnectionInfo>();

        // The target kind follows the device's direct flag: a direct device yields a single
        // DEVICE_DIRECT entry, otherwise a single LOCAL_NETWORK entry. The default branch returns
        // false before any connector is created.
        switch (getTargets()) {
            case LOCAL_NETWORK:
                connections.add(createLocalConnection());
                break;
            case DEVICE_DIRECT:
                connections.add(createDirectConnection());
                break;
            case ANY:
                connections.add(createLocalConnection());
                connections.add(createDirectConnection());
                break;
            default:
                return false;
        }

        // The third argument to DeviceInfo.create is passed as null; only the connection list
        // carries the addresses.
        com.velralio.mobilesdk.DeviceInfo device =
                com.velralio.mobilesdk.DeviceInfo.create(com.velralio.mobilesdk.DeviceInfo.DeviceType.MFP, connections, (List) null);

        // Each start replaces mConnector, so later cancel and restore calls reach only the newest
        // connection attempt.
        mConnector = new DeviceConnection(device, mContext);
        boolean ret;
        // The same target kind is passed to connect, and its boolean result is returned to the
        // caller unchanged.
        ret = mConnector.connect(getTargets(), new DeviceConnection.ConnectionHandler() {
            @Override
            public void confirm(DeviceConnection.DeviceConnectionResumer resumer) {
                logger.info("Could not connect local network. Do connect WiFi Direct.");
                // The SDK's confirmation request before falling back to Wi-Fi Direct is always
                // accepted at once, without asking the user.
                resumer.resume();
            }

            // On success the listener receives the connected target with null for the device and
            // connection details. No Wi-Fi restore is requested here, unlike the error path.
            @Override
            public void complete(ConnectionInfo connectedTarget) {
                // デバイスアクセスSDKからの通知をそのまま展開
                listener.complete(connectedTarget, null, null);
                logger.info("Network connection completed. Network type "
                        + connectedTarget.getConnectionType().name());
            }

            @Override
            public void error(DeviceConnection.ConnectionErrorCode error) {
                // デバイスアクセスSDKからの通知をそのまま展開
                listener.error(error);
                logger.info("Network connection failed. Error code " + error.name());

                // After a failure the Wi-Fi condition is restored with the logging default
                // handler; mConnector is already assigned because it is set before connect runs.
                mConnector.restoreWiFiCondition(mRestoreHandler);
            }
        });
        return ret;
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.velralio.smartprint.easyconnection.EasyConnectionFlow#cancel()
     */
    @Override
    public void cancel() {
        // Before any start, or after a start that returned before creating a connector, there is
        // nothing to cancel and nothing is logged.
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
            // A null handler falls back to mRestoreHandler, so the restore outcome is at least
            // logged.
            mConnector.restoreWiFiCondition((restoreHandler == null) ? mRestoreHandler : restoreHandler);
        }
    }

    private DeviceConnection.ConnectionTargets getTargets() {
        return (mSdpDevice.isDeviceDirect())
                ? DeviceConnection.ConnectionTargets.DEVICE_DIRECT
                : DeviceConnection.ConnectionTargets.LOCAL_NETWORK;
    }

    private ConnectionInfo createLocalConnection() {
        // The local target carries only the device IP, with no Wi-Fi credentials.
        NetworkInfo network = NetworkInfo.create(mSdpDevice.ip);
        return ConnectionInfo.create(ConnectionInfo.ConnectionType.LOCAL_NETWORK, network);
    }

    private ConnectionInfo createDirectConnection() {
        NetworkInfo network = NetworkInfo.create(mSdpDevice.ip);
        // The direct target is looked up by IP and SSID; with no matching record, wifi stays null
        // and the DEVICE_DIRECT target is created without credentials.
        ConnectionDB db = new ConnectionDB(mContext);
        com.velralio.smartprint.easyconnection.ConnectionInfo sdpConnection = db.query(mSdpDevice.ip, mSdpDevice.ssid);
        WiFiInfo wifi = null;
        if (sdpConnection != null) {
            wifi = WiFiInfo.create(sdpConnection.getSSID(),
                    sdpConnection.getEncryption(), sdpConnection.getPassword());
        }

        return ConnectionInfo.create(ConnectionInfo.ConnectionType.DEVICE_DIRECT, network, wifi);
    }
}
