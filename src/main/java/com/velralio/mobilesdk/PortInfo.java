package com.velralio.mobilesdk;

/**
 * HTTP and HTTPS ports of a device and which of them to use.
 */
public class PortInfo {

    private final int mHttpPort;
    private final int mHttpsPort;
    private final boolean mUseHttps;

    private PortInfo(int httpPort, int httpsPort, boolean useHttps) {
        mHttpPort = httpPort;
        mHttpsPort = httpsPort;
        mUseHttps = useHttps;
    }

    /**
     * The standard ports 80 and 443.
     */
    public static PortInfo create(boolean useHttps) {
        return new PortInfo(80, 443, useHttps);
    }

    public static PortInfo create(int httpPort, int httpsPort, boolean useHttps) {
        return new PortInfo(httpPort, httpsPort, useHttps);
    }

    public int getHttpPort() {
        return mHttpPort;
    }

    public int getHttpsPort() {
        return mHttpsPort;
    }

    public boolean useHttps() {
        return mUseHttps;
    }
}
