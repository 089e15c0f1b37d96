/*
 * Defines the fixed-width fields of the NFC tag payload. Their sizes add up to 291 bytes:
 * 3+8+32+127+1+1+15+4+4+1+63+32. getWriteValue turns a DeviceInfo into one field's UTF-8 bytes,
 * using its local-network and direct connections, and throws when the bytes exceed the field size.
 * Each field is text: flags are "0" or "1", ports are hexadecimal, and IPv4 hosts have hexadecimal
 * parts.
 */
package com.velralio.mobilesdk;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Fields of the NFC tag payload. The declaration order is the byte layout; each field takes
 * getSize() bytes, shorter values padded with zero bytes.
 */
enum NFCField {
    VERSION(3),
    DEVICE_TYPE(8),
    DEVICE_ID(32),
    OFFICE_HOST_NAME(127),
    SSL(1),
    ENABLED_WIFI_DIRECT(1),
    DIRECT_IP_ADDRESS(15),
    HTTP_PORT(4),
    HTTPS_PORT(4),
    ENCRYPTION_TYPE(1),
    PASS(63),
    SSID(32);

    static final Charset CHARSET = StandardCharsets.UTF_8;
    /**
     * Three characters, matching the 3-byte VERSION field.
     */
    private static final String VERSION_CODE = "002";

    private final int mSize;

    NFCField(int size) {
        mSize = size;
    }

    int getSize() {
        return mSize;
    }

    static int getAllSize() {
        int size = 0;
        for (NFCField field : values()) {
            size += field.mSize;
        }
        return size;
    }

    /**
     * The field's bytes for the device; throws when they do not fit the field.
     */
    byte[] getWriteValue(DeviceInfo deviceInfo) throws Exception {
        byte[] value = getText(deviceInfo).getBytes(CHARSET);
        // The limit is in bytes, not characters: a 31-character SSID with one 3-byte character is
        // 33 bytes and throws for the 32-byte SSID field.
        if (value.length > mSize) {
            throw new IllegalArgumentException(name() + " is longer than " + mSize + " bytes.");
        }
        return value;
    }

    private String getText(DeviceInfo deviceInfo) {
        ConnectionInfo local = deviceInfo.getConnectionInfo(ConnectionInfo.ConnectionType.LOCAL_NETWORK);
        ConnectionInfo direct = deviceInfo.getConnectionInfo(ConnectionInfo.ConnectionType.DEVICE_DIRECT);
        // Direct settings are written only for a direct connection that is allowed; otherwise the
        // ports are "0", the encryption is "1" and the password and SSID are empty.
        boolean directEnabled = (direct != null) && direct.isAllowed();
        PortInfo directPort = directEnabled ? direct.getPort() : null;
        WiFiInfo wifi = directEnabled ? direct.getWiFi() : null;
        // The SSL flag comes from the local port when there is one, else from the direct port.
        PortInfo sslPort = ((local != null) && (local.getPort() != null)) ? local.getPort() : directPort;
        switch (this) {
            case VERSION:
                return VERSION_CODE;
            case DEVICE_TYPE:
                return deviceInfo.getDeviceType().getName();
            case DEVICE_ID:
                return nonNull(deviceInfo.getID());
            case OFFICE_HOST_NAME:
                return getHost(local);
            case SSL:
                return ((sslPort != null) && sslPort.useHttps()) ? "1" : "0";
            case ENABLED_WIFI_DIRECT:
                return directEnabled ? "1" : "0";
            case DIRECT_IP_ADDRESS:
                return getHost(direct);
            case HTTP_PORT:
                // For example port 8080 is written as "1f90"; any value up to 0xffff fits the 4
                // bytes.
                return Integer.toHexString((directPort == null) ? 0 : directPort.getHttpPort());
            case HTTPS_PORT:
                return Integer.toHexString((directPort == null) ? 0 : directPort.getHttpsPort());
            case ENCRYPTION_TYPE:
                // 1 NONE, 2 WEP, 3 WPA
                return String.valueOf((wifi == null) ? 1 : wifi.getEncryptionType().ordinal() + 1);
            case PASS:
                return (wifi == null) ? "" : nonNull(wifi.getPassword());
            default:
                // Only SSID is left for the default branch.
                return (wifi == null) ? "" : nonNull(wifi.getSSID());
        }
    }

    /**
     * An IPv4 address is written with hexadecimal parts (e.g. "c0.a8.1.a"), as the parser reads it.
     */
    private static String getHost(ConnectionInfo connection) {
        String host = ((connection == null) || (connection.getNetwork() == null))
                ? null : connection.getNetwork().getHostName();
        if ((host == null) || !host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return nonNull(host);
        }
        StringBuilder hex = new StringBuilder();
        for (String part : host.split("\\.")) {
            // A dot goes before every part but the first.
            hex.append((hex.length() == 0) ? "" : ".").append(Integer.toHexString(Integer.parseInt(part)));
        }
        return hex.toString();
    }

    private static String nonNull(String text) {
        return (text == null) ? "" : text;
    }
}
