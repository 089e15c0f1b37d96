/*
 * Holds the SSID, security type and password of a device's Wi-Fi Direct network. create requires a
 * non-empty SSID and a type but accepts a null password, while the package-private setters store
 * any value unchecked.
 */
package com.velralio.mobilesdk;

/**
 * Wi-Fi network of a device (Wi-Fi Direct): SSID, security and password.
 */
public class WiFiInfo {

    /**
     * The order NONE, WEP, WPA is the order of the security choices on screen.
     */
    public enum WiFiEncryptionType {
        /**
         * The QR parser maps its "sec" value with valueOf, so these constant names are the
         * accepted texts and renaming one changes which codes parse. A missing or unknown value
         * throws there.
         */
        NONE,
        WEP,
        WPA,
        ANY
    }

    private String mSsid;
    private WiFiEncryptionType mEncryptionType;
    private String mPassword;

    WiFiInfo() {
    }

    public static WiFiInfo create(String ssid, WiFiEncryptionType encryptionType, String password)
            throws IllegalArgumentException {
        if ((ssid == null) || ssid.isEmpty() || (encryptionType == null)) {
            throw new IllegalArgumentException("'ssid' and 'encryptionType' must not be empty.");
        }
        WiFiInfo wifi = new WiFiInfo();
        wifi.mSsid = ssid;
        wifi.mEncryptionType = encryptionType;
        wifi.mPassword = password;
        return wifi;
    }

    public String getSSID() {
        return mSsid;
    }

    public WiFiEncryptionType getEncryptionType() {
        return mEncryptionType;
    }

    public String getPassword() {
        return mPassword;
    }

    void setSsid(String ssid) {
        mSsid = ssid;
    }

    void setEncryptionType(WiFiEncryptionType encryptionType) {
        mEncryptionType = encryptionType;
    }

    void setPassword(String password) {
        mPassword = password;
    }
}
