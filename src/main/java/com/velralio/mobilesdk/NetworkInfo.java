/*
 * Holds one non-empty host name for a device, but only create checks it; the package-private
 * constructor and setter store any value, null included.
 */
package com.velralio.mobilesdk;

/**
 * Network address (host name or IP address) of a device.
 */
public class NetworkInfo {

    private String mHostName;

    NetworkInfo() {
    }

    /**
     * Null and "" both fail here, so a QR line such as "host=" with nothing after the sign ends in
     * an exception.
     */
    public static NetworkInfo create(String hostName) throws IllegalArgumentException {
        if ((hostName == null) || hostName.isEmpty()) {
            throw new IllegalArgumentException("'hostName' must not be empty.");
        }
        NetworkInfo network = new NetworkInfo();
        network.mHostName = hostName;
        return network;
    }

    public String getHostName() {
        return mHostName;
    }

    void setHostName(String hostName) {
        mHostName = hostName;
    }
}
