package com.velralio.mobilesdk;

import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

class WiFiUtil {

    /**
     * The Wi-Fi the phone is connected to, or null when it is on no Wi-Fi.
     */
    static WifiInfo getCurrentConnectedWifiInfo(WifiManager wifiManager, ConnectivityManager connectivityManager) {
        android.net.NetworkInfo network = (connectivityManager == null)
                ? null : connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return ((wifiManager == null) || (network == null) || !network.isConnected())
                ? null : wifiManager.getConnectionInfo();
    }

    /**
     * Compares SSIDs, ignoring the quotes that WifiInfo.getSSID() puts around them.
     */
    static boolean equalsSSID(String currentSsid, String targetSsid) {
        return (currentSsid != null) && (targetSsid != null) && unquote(currentSsid).equals(unquote(targetSsid));
    }

    private static String unquote(String ssid) {
        return ((ssid.length() > 1) && ssid.startsWith("\"") && ssid.endsWith("\""))
                ? ssid.substring(1, ssid.length() - 1) : ssid;
    }
}
