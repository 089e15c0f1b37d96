/*
 * Describes one way to reach a device: a local network or the device's own Wi-Fi, with its
 * network, optional ports and Wi-Fi settings, and an allowed flag. Public code builds entries only
 * through create, which rejects a null type or network and marks the entry allowed. The
 * package-private setters let SDK code change an entry later, for example to withdraw permission.
 */
package com.velralio.mobilesdk;

/**
 * One way to reach a device: its type, network, ports, Wi-Fi and whether it may be used.
 */
public class ConnectionInfo {

    /**
     * LOCAL_NETWORK reaches the device over the phone's current network. DEVICE_DIRECT first joins
     * the device's own Wi-Fi, which ConnectionTask arranges.
     */
    public enum ConnectionType {
        LOCAL_NETWORK,
        DEVICE_DIRECT
    }

    private ConnectionType mConnectionType;
    private boolean mIsAllowed;
    private NetworkInfo mNetwork;
    private PortInfo mPort;
    private WiFiInfo mWiFi;

    ConnectionInfo() {
    }

    public static ConnectionInfo create(ConnectionType type, NetworkInfo network) {
        return create(type, network, null, null);
    }

    public static ConnectionInfo create(ConnectionType type, NetworkInfo network, WiFiInfo wifi) {
        return create(type, network, null, wifi);
    }

    public static ConnectionInfo create(ConnectionType type, NetworkInfo network, PortInfo port) {
        return create(type, network, port, null);
    }

    /**
     * Created entries are allowed. Port and Wi-Fi may be null.
     */
    public static ConnectionInfo create(ConnectionType type, NetworkInfo network, PortInfo port, WiFiInfo wifi)
            throws IllegalArgumentException {
        // Only type and network are checked; port and wifi may be null, and callers must check
        // them before use.
        if ((type == null) || (network == null)) {
            throw new IllegalArgumentException("'type' and 'network' must not be null.");
        }
        ConnectionInfo connection = new ConnectionInfo();
        connection.mConnectionType = type;
        connection.mIsAllowed = true;
        connection.mNetwork = network;
        connection.mPort = port;
        connection.mWiFi = wifi;
        return connection;
    }

    public ConnectionType getConnectionType() {
        return mConnectionType;
    }

    public boolean isAllowed() {
        return mIsAllowed;
    }

    public NetworkInfo getNetwork() {
        return mNetwork;
    }

    public PortInfo getPort() {
        return mPort;
    }

    public WiFiInfo getWiFi() {
        return mWiFi;
    }

    void setConnectionType(ConnectionType connectionType) {
        mConnectionType = connectionType;
    }

    void setIsAllowed(boolean isAllowed) {
        // NFCField writes the direct Wi-Fi settings, ports and direct flag only while this is
        // true.
        mIsAllowed = isAllowed;
    }

    void setNetwork(NetworkInfo network) {
        mNetwork = network;
    }

    void setPort(PortInfo port) {
        mPort = port;
    }

    void setWifi(WiFiInfo wifi) {
        mWiFi = wifi;
    }
}
