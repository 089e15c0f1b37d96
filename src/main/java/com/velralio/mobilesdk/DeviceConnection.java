/*
 * Chooses one of a device's connection entries, drives a ConnectionTask to connect to it or to
 * restore the earlier Wi-Fi state, and reports the outcome through the caller's callbacks.
 * connect() wraps the caller's ConnectionHandler in a task handler, and startConnectTask picks the
 * target entry with getTargetConnection; it starts the task only when that entry exists and is
 * allowed. When an ANY attempt fails on the local-network entry and an allowed direct entry
 * exists, the wrapper retries the direct entry with admit checking off. If that retry fails too,
 * the caller gets a resumer through confirm(); resume() retries direct with admit checking on, and
 * cancel() stops the task. mConnectionTask always holds the most recently created task, because
 * every start (connect, retry, resume, restore) replaces it.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Iterator;
import java.util.List;

/**
 * Connection to the device.
 */
public class DeviceConnection {

    /**
     * Messages for the IllegalArgumentException thrown when a required argument is null.
     */
    private static final String ILLEGAL_CONTEXT_MESSAGE = "'context' must not be null.";
    private static final String ILLEGAL_DEVICE_MESSAGE = "'device' must not be null.";
    private static final String ILLEGAL_HANDLER_MESSAGE = "'handler' must not be null.";

    /**
     * Connection targets.
     */
    public enum ConnectionTargets {
        /**
         * Local network.
         */
        LOCAL_NETWORK,

        /**
         * Device Direct.
         */
        DEVICE_DIRECT,

        /**
         * Any connection. (LOCAL_NETWORK or DEVICE_DIRECT)
         */
        ANY
    }

    /**
     * Connection error reasons
     */
    public enum ConnectionErrorCode {
        /**
         * Connection to LOCAL_NETWORK failed.
         */
        LOCAL_CONNECTION_FAILED,

        /**
         * Device IP address has been changed.
         */
        DEVICE_IP_ADDRESS_CHANGED,

        /**
         * Device is not allowed the connection by owner. (DEVICE_DIRECT)
         */
        NOT_ALLOWED_DIRECT_DEVICE_CONNECT,

        /**
         * Could not switch to device's Wi-Fi
         */
        SWITCHING_WIFI_FAILED
    }

    /**
     * Restoring connection error reasons
     */
    public enum RestoreErrorCode {
        /**
         * Could not switch from device's Wi-Fi
         */
        SWITCHING_WIFI_FAILED
    }

    /**
     * A callback interface for notifying connection result.
     */
    public interface ConnectionHandler {

        /**
         * Connection succeeded.
         * @param connectionInfo Connection used.
         */
        void complete(ConnectionInfo connectionInfo);

        /**
         * Connection failed.
         * @param errorCode Error reason.
         */
        void error(ConnectionErrorCode errorCode);

        /**
         * A phase order for resuming or canceling connection sequence to the device.
         * @param resumer Resumer object. call resumer's resume() or cancel() method.
         */
        void confirm(DeviceConnectionResumer resumer);
    }

    /**
     * Callback interface for notifying restoring connection result.
     */
    public interface RestoreHandler {

        /**
         * Restoring connection succeeded.
         */
        void complete();

        /**
         * Restoring connection failed.
         * @param errorCode Error reason.
         */
        void error(RestoreErrorCode errorCode);
    }

    /**
     * An interface for resuming to a device connection.
     */
    public interface DeviceConnectionResumer {

        /**
         * Continue connection sequence to the device. (DEVICE_DIRECT)
         */
        void resume();

        /**
         * Abandon the connection sequence; the resumer built by this class does this by cancelling
         * the current connection task.
         */
        void cancel();
    }

    /**
     * Target device; its connection list is read again at each start and at each error mapping, so
     * later changes to the device's entries are seen.
     */
    private DeviceInfo mConnectTargetDevice;
    /**
     * Latest task created by any start or restore; cancel() can reach only this one, so an earlier
     * task that has been replaced can no longer be cancelled here.
     */
    private ConnectionTask mConnectionTask;
    private Context mContext;

    /**
     * Constructs a DeviceConnection instance.
     *
     * @param device A device to connect to.
     * @param context A context for connection.
     */
    public DeviceConnection(DeviceInfo device, Context context) throws IllegalArgumentException {
        // Both arguments are checked before any field is set, so a rejected call leaves no partly
        // built instance.
        if (device == null) {
            throw new IllegalArgumentException(ILLEGAL_DEVICE_MESSAGE);
        }
        if (context == null) {
            throw new IllegalArgumentException(ILLEGAL_CONTEXT_MESSAGE);
        }

        mConnectTargetDevice = device;
        mContext = context;
    }

    /**
     * Connect to the device in any connection.
     *
     * This connection will switch Wi-Fi network if needed.
     *
     * @param handler Callback for notifying connection result.
     * @return True if connection sequence starting was succeeded. If no allowed connection is available, false.
     * @throws IllegalArgumentException
     */
    public boolean connect(ConnectionHandler handler) throws IllegalArgumentException {
        // ANY lets getTargetConnection choose between the local-network and direct entries.
        return connect(ConnectionTargets.ANY, handler);
    }

    /**
     * Connect to the device.
     *
     * This connection will switch Wi-Fi network if needed.
     *
     * @param target Connection type to connect.
     * @param handler Callback for notifying connection result.
     * @return True if connection sequence starting was succeeded. If no allowed connection is available, false.
     * @throws IllegalArgumentException
     */
    public boolean connect(ConnectionTargets target, ConnectionHandler handler)
                                throws IllegalArgumentException {
        if (handler == null) {
            throw new IllegalArgumentException(ILLEGAL_HANDLER_MESSAGE);
        }

        // A null target is treated the same as ANY rather than rejected.
        ConnectionTargets ensuredTarget = (target != null) ? target : ConnectionTargets.ANY;

        ConnectionTask.ConnectionTaskHandler taskHandler =
                                    createConnectHandler(ensuredTarget, handler);

        // When this returns false no task was started and the handler is never called.
        return startConnectTask(ensuredTarget, taskHandler);
    }

    /**
     * Cancel to connect to the device.
     */
    public void cancel() {
        // Clearing the field makes a second cancel() a no-op until another task is started.
        if (mConnectionTask != null) {
            mConnectionTask.cancel(true);
            mConnectionTask = null;
        }
    }

    /**
     * Restore to network settings before connecting to the device.
     *
     * @param handler Callback for notifying restoring operation result.
     * @throws IllegalArgumentException
     */
    public void restoreWiFiCondition(RestoreHandler handler) throws IllegalArgumentException {
        // No null check here: a null handler is accepted and the wrapper then drops the result.
        ConnectionTask.ConnectionTaskHandler taskHandler = createRestoreHandler(handler);

        startRestoreTask(taskHandler);
    }

    private boolean startConnectTask(
                    ConnectionTargets target,
                    ConnectionTask.ConnectionTaskHandler taskHandler)
    {
        // The public path and the resumer both keep admit checking on; only the automatic direct
        // retry turns it off.
        return startConnectTask(target, taskHandler, true);
    }

    private boolean startConnectTask(
                    ConnectionTargets target,
                    ConnectionTask.ConnectionTaskHandler taskHandler,
                    boolean needAdmitChecking)
    {
        boolean startedTask = false;

        // The new task replaces mConnectionTask even when no matching entry is found and the task
        // is never started.
        mConnectionTask = new ConnectionTask(
                mContext,
                mConnectTargetDevice.getDeviceType(),
                mConnectTargetDevice.getID());

        List<ConnectionInfo> connectionList = mConnectTargetDevice.getConnectionInfoList();
        ConnectionInfo targetConnection = getTargetConnection(connectionList, target);

        // An entry that exists but is not allowed is treated the same as no entry: nothing starts
        // and false is returned.
        if ((targetConnection != null) && targetConnection.isAllowed()) {
            mConnectionTask.connect(targetConnection, taskHandler, needAdmitChecking);

            startedTask = true;
        }

        return startedTask;
    }

    private void startRestoreTask(ConnectionTask.ConnectionTaskHandler taskHandler) {
        // The restore task is built from the device type only, without the device ID that connect
        // tasks get.
        mConnectionTask = new ConnectionTask(mContext, mConnectTargetDevice.getDeviceType());
        mConnectionTask.restore(taskHandler);
    }

    /**
     * True only when the list holds a DEVICE_DIRECT entry and the first such entry is allowed; a
     * null list gives false.
     */
    private boolean isAllowedDirectNetwork(List<ConnectionInfo> connectionList) {
        boolean isAllowed = false;

        if (connectionList != null) {
            ConnectionInfo directConnection = getTargetConnection(
                    connectionList, ConnectionInfo.ConnectionType.DEVICE_DIRECT);

            isAllowed = (directConnection != null) && directConnection.isAllowed();
        }

        return isAllowed;
    }

    /**
     * The first entry of the requested type wins, so later duplicates are ignored; a null list or
     * no match gives null.
     */
    private ConnectionInfo getTargetConnection(
            List<ConnectionInfo> connectionList,
            ConnectionInfo.ConnectionType connectionType)
    {
        if (connectionList != null) {
            for (ConnectionInfo connection : connectionList) {
                if (connectionType == connection.getConnectionType()) {
                    return connection;
                }
            }
        }

        return null;
    }

    private ConnectionInfo getTargetConnection(
                                List<ConnectionInfo> connectionList,
                                ConnectionTargets target)
    {
        ConnectionInfo targetConnection = null;

        // The allowed flag is not checked here; startConnectTask checks it afterwards.
        switch (target) {
            // ANY prefers the direct entry when the phone is already on that entry's Wi-Fi, and
            // otherwise prefers local network with direct as the fallback. Example: entries
            // [LOCAL, DIRECT with SSID "X"]; on Wi-Fi "X" this gives DIRECT, and on any other
            // network or with no Wi-Fi it gives LOCAL.
            case ANY: {
                WifiManager wifiManager =
                        (WifiManager)(mContext.getSystemService(Context.WIFI_SERVICE));
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                WifiInfo currentWifiInfo =
                            WiFiUtil.getCurrentConnectedWifiInfo(wifiManager, connectivityManager);

                // With no current Wi-Fi the SSID test is skipped and selection goes straight to
                // the local-first order.
                if (currentWifiInfo != null) {
                    ConnectionInfo directConnection = getTargetConnection(
                            connectionList,
                            ConnectionInfo.ConnectionType.DEVICE_DIRECT);

                    WiFiInfo directNetworkWiFi =
                            (directConnection == null) ? null : directConnection.getWiFi();

                    if ((directNetworkWiFi != null) &&
                            WiFiUtil.equalsSSID(
                                    currentWifiInfo.getSSID(), directNetworkWiFi.getSSID()))
                    {
                        targetConnection = directConnection;
                        // Leaves the switch at once so the local-first fallback below cannot
                        // override the direct choice.
                        break;
                    }
                }

                targetConnection = getTargetConnection(
                        connectionList,
                        ConnectionInfo.ConnectionType.LOCAL_NETWORK
                );

                // A device with only a direct entry still gets a target under ANY.
                if (targetConnection == null) {
                    targetConnection = getTargetConnection(
                            connectionList,
                            ConnectionInfo.ConnectionType.DEVICE_DIRECT
                    );
                }

                break;
            }

            case LOCAL_NETWORK: {
                targetConnection = getTargetConnection(
                        connectionList,
                        ConnectionInfo.ConnectionType.LOCAL_NETWORK
                );
                break;
            }

            case DEVICE_DIRECT: {
                targetConnection = getTargetConnection(
                        connectionList,
                        ConnectionInfo.ConnectionType.DEVICE_DIRECT
                );
                break;
            }

            default: {
                break;
            }
        }

        return targetConnection;
    }

    /**
     * The checks run in this order: an ID mismatch maps to DEVICE_IP_ADDRESS_CHANGED whatever the
     * target; otherwise a LOCAL_NETWORK target maps to LOCAL_CONNECTION_FAILED; otherwise a
     * missing or disallowed direct entry maps to NOT_ALLOWED_DIRECT_DEVICE_CONNECT; anything else
     * maps to SWITCHING_WIFI_FAILED. Example: target ANY, a local failure with a non-ID code and
     * no allowed direct entry gives NOT_ALLOWED_DIRECT_DEVICE_CONNECT.
     */
    private ConnectionErrorCode getConnectionErrorCode(
            ConnectionTask.ConnectionTaskErrorCode taskErrorCode,
            ConnectionTargets target,
            List<ConnectionInfo> connectionInfoList)
    {
        return (taskErrorCode == ConnectionTask.ConnectionTaskErrorCode.NOT_MATCH_ID) ?
                    ConnectionErrorCode.DEVICE_IP_ADDRESS_CHANGED :
                        (target == ConnectionTargets.LOCAL_NETWORK) ?
                            ConnectionErrorCode.LOCAL_CONNECTION_FAILED :
                            !isAllowedDirectNetwork(connectionInfoList) ?
                                ConnectionErrorCode.NOT_ALLOWED_DIRECT_DEVICE_CONNECT :
                                    ConnectionErrorCode.SWITCHING_WIFI_FAILED;
    }

    /**
     * Wraps the caller's handler so that task results are translated into the public callbacks and
     * an ANY failure on the local network can fall back to direct.
     */
    private ConnectionTask.ConnectionTaskHandler createConnectHandler(
            final ConnectionTargets target,
            final ConnectionHandler handler)
    {
        final ConnectionTask.ConnectionTaskHandler taskHandler =
                                        new ConnectionTask.ConnectionTaskHandler()
        {
            @Override
            public void complete(ConnectionInfo connectionInfo) {
                if (handler != null) {
                    handler.complete(connectionInfo);
                }
            }

            @Override
            public void error(
                    ConnectionInfo connectionInfo,
                    ConnectionTask.ConnectionTaskErrorCode errorCode)
            {
                // The fallback applies only to ANY after a failure on a LOCAL_NETWORK entry, and
                // connectionInfo is dereferenced here without a null check. isAllowedDirectNetwork
                // already ensures an allowed direct entry exists, so the retry below finds and
                // starts it.
                if ((target == ConnectionTargets.ANY) &&
                        (connectionInfo.getConnectionType() ==
                                ConnectionInfo.ConnectionType.LOCAL_NETWORK) &&
                        isAllowedDirectNetwork(mConnectTargetDevice.getConnectionInfoList()))
                {
                    // Passing this wrapper lets a later resume() reuse it; a failure after resume
                    // then comes from a DEVICE_DIRECT entry, skips this fallback and is reported
                    // through error().
                    ConnectionTask.ConnectionTaskHandler taskHandler =
                                                    createCheckDirectHandler(handler, this);
                    // Admit checking is off for this automatic retry; if it fails, the caller is
                    // asked to confirm instead of getting an error.
                    startConnectTask(ConnectionTargets.DEVICE_DIRECT, taskHandler, false);
                }
                else if (handler != null) {
                    handler.error(getConnectionErrorCode(
                            errorCode, target, mConnectTargetDevice.getConnectionInfoList()));
                }
            }
        };

        return taskHandler;
    }

    /**
     * Handler for the automatic direct retry: success is forwarded as complete(), but any error
     * becomes a confirm() request, so the caller decides whether to try again.
     */
    private ConnectionTask.ConnectionTaskHandler createCheckDirectHandler(
            final ConnectionHandler handler,
            final ConnectionTask.ConnectionTaskHandler connectHandler)
    {
        final ConnectionTask.ConnectionTaskHandler taskHandler =
                                        new ConnectionTask.ConnectionTaskHandler()
        {
            @Override
            public void complete(ConnectionInfo connectionInfo) {
                if (handler != null) {
                    handler.complete(connectionInfo);
                }
            }

            @Override
            public void error(
                    ConnectionInfo connectionInfo,
                    ConnectionTask.ConnectionTaskErrorCode errorCode)
            {
                if (handler != null) {
                    // The resumer wraps the original connect wrapper, so a retry after resume()
                    // follows the normal error mapping.
                    DeviceConnectionResumer resumer = createConnectionResumer(connectHandler);
                    handler.confirm(resumer);
                }
            }
        };

        return taskHandler;
    }

    /**
     * Every task error, whatever its code, is reported as SWITCHING_WIFI_FAILED, and the
     * connection info passed to complete is dropped.
     */
    private ConnectionTask.ConnectionTaskHandler createRestoreHandler(
            final RestoreHandler restoreHandler) {
        ConnectionTask.ConnectionTaskHandler taskHandler =
                new ConnectionTask.ConnectionTaskHandler() {
            @Override
            public void complete(ConnectionInfo connectionInfo) {
                if (restoreHandler != null) {
                    restoreHandler.complete();
                }
            }

            @Override
            public void error(ConnectionInfo connectionInfo,
                              ConnectionTask.ConnectionTaskErrorCode errorCode) {
                if (restoreHandler != null) {
                    restoreHandler.error(RestoreErrorCode.SWITCHING_WIFI_FAILED);
                }
            }
        };

        return taskHandler;
    }

    /**
     * resume() restarts the direct attempt with admit checking on and replaces mConnectionTask;
     * cancel() cancels whichever task is current.
     */
    private DeviceConnectionResumer createConnectionResumer(
            final ConnectionTask.ConnectionTaskHandler taskHandler)
    {
        DeviceConnectionResumer resumer = new DeviceConnectionResumer() {
            @Override
            public void resume() {
                // The boolean result is ignored; if no allowed direct entry remains, nothing
                // starts and no callback follows.
                startConnectTask(ConnectionTargets.DEVICE_DIRECT, taskHandler);
            }

            @Override
            public void cancel() {
                DeviceConnection.this.cancel();
            }
        };

        return resumer;
    }
}
