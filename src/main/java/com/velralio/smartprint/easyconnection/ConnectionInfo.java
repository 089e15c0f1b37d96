/*
 * Holds the Wi-Fi SSID, encryption type, password and HTTP/HTTPS ports of one connection. It is
 * filled either from the SDK's connection object, copying its WiFiInfo and PortInfo values, or
 * from a ConnectionDB row. For a row, the password blob is decrypted with EncryptNative and the
 * security text is turned back into an enum. Fields are set only inside the two factories.
 */
package com.velralio.smartprint.easyconnection;

import android.database.Cursor;

import com.velralio.encryptutil.EncryptNative;
import com.velralio.mobilesdk.PortInfo;
import com.velralio.mobilesdk.WiFiInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ConnectionInfo implements Serializable {

    private static final long serialVersionUID = -8040480550393839799L;
    /**
     * Reverses the enum name() that ConnectionDB.insert writes into the security column; only
     * these four names are recognized.
     */
    private static final Map<String, WiFiInfo.WiFiEncryptionType> mEncryptionTypeMap;
    static {
        mEncryptionTypeMap = new HashMap<String, WiFiInfo.WiFiEncryptionType>() {{
            put("NONE", WiFiInfo.WiFiEncryptionType.NONE);
            put("WEP", WiFiInfo.WiFiEncryptionType.WEP);
            put("WPA", WiFiInfo.WiFiEncryptionType.WPA);
            put("ANY", WiFiInfo.WiFiEncryptionType.ANY);
        }};
    }

    private WiFiInfo.WiFiEncryptionType mEncryption;
    private String mSSID;
    private String mPassword;
    private int mHttpPort;
    private int mHttpsPort;

    private ConnectionInfo() {
        // empty
    }

    /**
     * Takes the SDK values directly; the password is kept in plain form here and only encrypted
     * when ConnectionDB stores it.
     */
    public static ConnectionInfo createFrom(com.velralio.mobilesdk.ConnectionInfo sdkConnection) {

        ConnectionInfo connection = new ConnectionInfo();

        WiFiInfo sdkWiFi = sdkConnection.getWiFi();
        connection.mSSID = sdkWiFi.getSSID();
        connection.mEncryption = sdkWiFi.getEncryptionType();
        connection.mPassword = sdkWiFi.getPassword();

        PortInfo sdkPort = sdkConnection.getPort();
        connection.mHttpPort = sdkPort.getHttpPort();
        connection.mHttpsPort = sdkPort.getHttpsPort();

        return connection;
    }

    /**
     * Reads the row the cursor is currently on, so the caller must have moved it onto a row first,
     * as ConnectionDB.query does with moveToNext.
     */
    public static ConnectionInfo createFrom(Cursor cursor) {
        ConnectionInfo connection = new ConnectionInfo();
        connection.mSSID = cursor.getString(cursor.getColumnIndex(ConnectionDB.COLUMN_SSID));
        WiFiInfo.WiFiEncryptionType encryptionType =
                mEncryptionTypeMap.get(cursor.getString(cursor.getColumnIndex(ConnectionDB.COLUMN_SEC)));
        // Unrecognized text falls back to NONE. For example, a stored "WPA" gives WPA, while any
        // value outside the four map keys, or a null, gives NONE.
        if (encryptionType == null) {
            encryptionType = WiFiInfo.WiFiEncryptionType.NONE;
        }
        connection.mEncryption = encryptionType;
        // Decrypts the stored blob and decodes it with the platform default charset, mirroring how
        // ConnectionDB.insert encoded it.
        connection.mPassword = new String(EncryptNative.decrypt(cursor.getBlob(cursor.getColumnIndex(ConnectionDB.COLUMN_PASS))));
        connection.mHttpPort = cursor.getInt(cursor.getColumnIndex(ConnectionDB.COLUMN_HTTP));
        connection.mHttpsPort = cursor.getInt(cursor.getColumnIndex(ConnectionDB.COLUMN_HTTPS));
        return connection;
    }

    public int getHttpsPort() {
        return mHttpsPort;
    }

    public String getSSID() {
        return mSSID;
    }

    public WiFiInfo.WiFiEncryptionType getEncryption() {
        return mEncryption;
    }

    public String getPassword() {
        return mPassword;
    }

    public int getHttpPort() {
        return mHttpPort;
    }
}
