package com.velralio.smartprint.easyconnection.auth;

import android.content.Context;

import com.velralio.mobilesdk.ConnectionInfo;
import com.velralio.mobilesdk.DeviceConnection;
import com.velralio.mobilesdk.DeviceInfo;
import com.velralio.smartprint.easyconnection.EasyConnectionFlow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EasyConnectionFlow implementation class.<br>
 * This class holds the DeviceConnection instance of the mobile SDK.
 */
public class ConnectionFlow implements EasyConnectionFlow {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionFlow.class);

    private DeviceInfo mSdkDevice;
    private Context mContext;

    private DeviceConnection mConnector;
    private DeviceConnection.RestoreHandler mRestoreHandler = new DeviceConnection.RestoreHandler() {
        @Override
        public void complete() {
            logger.info("Network restore completed.");
        }

        @Override
        public void error(DeviceConnection.RestoreErrorCode error) {
            logger.warn("Network restore failed. Error code " + error.name());
        }
    };

    public ConnectionFlow(DeviceInfo target, Context context) throws IllegalArgumentException {
        mSdkDevice = target;
        mContext = context;
    }

    /**
     * start network connection.<br>
     * If the device cannot find the device by LocalNetwork, it automatically execute WiFi Direct connection.
     * @param listener Callback listener of start
     * @return false if the connection could not be started, e.g. when the device type is not MFP
     * @throws java.lang.IllegalArgumentException invalid argument
     */
    @Override
    public boolean start(EasyConnectionFlow.EasyConnectionListener listener) throws IllegalArgumentException {
        if (listener == null) {
            throw new IllegalArgumentException("Argument is null.");
        }
        if (mSdkDevice.getDeviceType() != DeviceInfo.DeviceType.MFP) {
            logger.error("Device type is not MFP.");
            return false;
        }

        // set instance
        mConnector = new DeviceConnection(mSdkDevice, mContext);
        return mConnector.connect(new DeviceConnection.ConnectionHandler() {
            @Override
            public void confirm(DeviceConnection.DeviceConnectionResumer resumer) {
                logger.info("Could not connect local network. Do connect WiFi Direct.");
                resumer.resume();
            }

            @Override
            public void complete(ConnectionInfo connectedTarget) {
                logger.info("Network connection completed. Network type "
                        + connectedTarget.getConnectionType().name());
                listener.complete(connectedTarget, null, null);
            }

            @Override
            public void error(DeviceConnection.ConnectionErrorCode error) {
                listener.error(error);
                logger.info("Network connection failed. Error code " + error.name());
                mConnector.restoreWiFiCondition(mRestoreHandler);
            }
        });
    }

    /**
     * Cancel current connection operation.
     */
    @Override
    public void cancel() {
        if (mConnector != null) {
            mConnector.cancel();
            logger.info("Network connection canceled.");
        }
    }

    /**
     * Restore network status.
     * @param restoreHandler Callback handler. If set null, use default handler.
     */
    @Override
    public void restore(DeviceConnection.RestoreHandler restoreHandler) {
        if (mConnector != null) {
            mConnector.restoreWiFiCondition(restoreHandler != null ? restoreHandler : mRestoreHandler);
        }
    }
}
