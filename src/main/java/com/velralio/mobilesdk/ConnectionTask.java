/*
 * Checks that a device can be reached over one ConnectionInfo. connect sends a local-network
 * target straight to verify. For a direct target it uses the device's Wi-Fi when the phone is
 * already on it, and otherwise asks the system to join that Wi-Fi, binds the process to it and
 * then verifies. verify runs on a new thread, builds a Device for the given type and that single
 * connection, and checks that it exists and, when an ID was given, that it matches. Every result
 * passes through publish, which posts to the main thread and drops it once cancel has run. The
 * Wi-Fi callback is static and shared, and release or restore hands the Wi-Fi back.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Reaches a device over one connection: for DEVICE_DIRECT it first joins the device's Wi-Fi, then
 * checks that the host answers and, when the device ID is known, that its serial number matches.
 * Results are delivered on the main thread.
 */
class ConnectionTask {

    enum ConnectionTaskErrorCode {
        NOT_MATCH_ID,
        DEVICE_NOT_FOUND,
        SWITCHING_WIFI_FAILED
    }

    interface ConnectionTaskHandler {
        void complete(ConnectionInfo connectionInfo);

        void error(ConnectionInfo connectionInfo, ConnectionTaskErrorCode errorCode);
    }

    /**
     * Timeout in milliseconds for requestNetwork. When no matching network appears within 30
     * seconds, onUnavailable reports SWITCHING_WIFI_FAILED.
     */
    private static final int SWITCH_TIMEOUT = 30000;

    /** Holds the device's Wi-Fi while set; static because restore runs on a new task. */
    private static ConnectivityManager.NetworkCallback sDirectCallback;

    private final Context mContext;
    private final DeviceInfo.DeviceType mDeviceType;
    private final String mDeviceId;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read in runnables on the main thread; volatile so a write from any thread is seen.
     */
    private volatile boolean mCancelled;

    ConnectionTask(Context context, DeviceInfo.DeviceType deviceType) {
        this(context, deviceType, null);
    }

    ConnectionTask(Context context, DeviceInfo.DeviceType deviceType, String deviceId) {
        mContext = context.getApplicationContext();
        mDeviceType = deviceType;
        mDeviceId = deviceId;
    }

    /**
     * needAdmitChecking: whether the phone may be switched to the device's Wi-Fi, which the
     * system asks the user to approve. Without it only a Wi-Fi already joined is used.
     */
    void connect(final ConnectionInfo target, final ConnectionTaskHandler handler, boolean needAdmitChecking) {
        WiFiInfo wifi = target.getWiFi();
        if (target.getConnectionType() == ConnectionInfo.ConnectionType.LOCAL_NETWORK) {
            verify(target, handler);
            return;
        }
        final ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiInfo current = WiFiUtil.getCurrentConnectedWifiInfo(
                (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE), cm);
        // The phone is already on the device's Wi-Fi, so no switch or approval is needed.
        if ((wifi != null) && (current != null) && WiFiUtil.equalsSSID(current.getSSID(), wifi.getSSID())) {
            verify(target, handler);
            return;
        }
        // A switch is attempted only with Wi-Fi data, with permission to switch and on API 29 or
        // later, where WifiNetworkSpecifier exists. It is also skipped for WEP, which the
        // specifier builder has no setter for.
        if ((wifi == null) || !needAdmitChecking || (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                || (wifi.getEncryptionType() == WiFiInfo.WiFiEncryptionType.WEP)) {
            publish(handler, target, ConnectionTaskErrorCode.SWITCHING_WIFI_FAILED);
            return;
        }
        NetworkRequest request;
        try {
            WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(wifi.getSSID());
            // Every type other than NONE, WPA included, is joined with a WPA2 passphrase.
            if (wifi.getEncryptionType() != WiFiInfo.WiFiEncryptionType.NONE) {
                specifier.setWpa2Passphrase(wifi.getPassword());
            }
            // Removing the internet capability lets a device Wi-Fi with no internet access still
            // match the request.
            request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(specifier.build())
                    .build();
        } catch (RuntimeException e) {
            // Reached when the builder rejects the SSID or passphrase, for example a passphrase of
            // the wrong length.
            publish(handler, target, ConnectionTaskErrorCode.SWITCHING_WIFI_FAILED);
            return;
        }
        // Only one callback is held statically, so an earlier switch is released before a new one
        // is registered.
        release(cm);
        sDirectCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Sockets of this app now go over the device's Wi-Fi.
                cm.bindProcessToNetwork(network);
                // verify runs after the binding, so the device check uses the device's Wi-Fi.
                verify(target, handler);
            }

            @Override
            public void onUnavailable() {
                publish(handler, target, ConnectionTaskErrorCode.SWITCHING_WIFI_FAILED);
            }
        };
        // The system asks the user to approve the switch. The callback stays registered until
        // release, which keeps the phone on that Wi-Fi.
        cm.requestNetwork(request, sDirectCallback, SWITCH_TIMEOUT);
    }

    /**
     * Gives up the device's Wi-Fi so the phone returns to its own network; does nothing when no
     * switch was made.
     */
    void restore(ConnectionTaskHandler handler) {
        release((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Completion carries a null target and no error. Nothing is reported once cancel has run.
        publish(handler, null, null);
    }

    void cancel(boolean mayInterruptIfRunning) {
        // Only suppresses results that are delivered after this point; a running check or network
        // request continues.
        mCancelled = true;
    }

    /**
     * Synchronized on the class because sDirectCallback is shared by every instance.
     */
    private static synchronized void release(ConnectivityManager cm) {
        if (sDirectCallback != null) {
            // Unbinding first returns this app's sockets to the default network.
            cm.bindProcessToNetwork(null);
            try {
                // unregisterNetworkCallback throws IllegalArgumentException for a callback that is
                // not registered; that case is ignored.
                cm.unregisterNetworkCallback(sDirectCallback);
            } catch (IllegalArgumentException alreadyReleased) {
            }
            sDirectCallback = null;
        }
    }

    private void verify(final ConnectionInfo target, final ConnectionTaskHandler handler) {
        new Thread(() -> {
            // The DeviceInfo carries only the type, which DeviceFactory uses to choose the Device
            // class; the Device uses only target.
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setDeviceType(mDeviceType);
            Device device = DeviceFactory.create(deviceInfo, target);
            ConnectionTaskErrorCode error = null;
            // An unknown device type gives a null device and is reported like an absent device.
            if ((device == null) || !device.checkExistence()) {
                error = ConnectionTaskErrorCode.DEVICE_NOT_FOUND;
            } else if (!TextUtils.isEmpty(mDeviceId)) {
                DeviceInfo fetched = device.fetchID();
                // A null fetch result raises no error; only a fetched ID that differs gives
                // NOT_MATCH_ID.
                if ((fetched != null) && !mDeviceId.equals(fetched.getID())) {
                    error = ConnectionTaskErrorCode.NOT_MATCH_ID;
                }
            }
            publish(handler, target, error);
        }).start();
    }

    private void publish(final ConnectionTaskHandler handler, final ConnectionInfo target,
                         final ConnectionTaskErrorCode error) {
        mMainHandler.post(() -> {
            // The check runs on the main thread at delivery time, so a cancel made after posting
            // still suppresses the result.
            if (!mCancelled) {
                if (error == null) {
                    handler.complete(target);
                } else {
                    handler.error(target, error);
                }
            }
        });
    }
}
