package com.velralio.mobilesdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A device on the network; subclasses read its details over its connections.
 */
abstract class Device {

    protected DeviceInfo mDeviceInfo;
    /** A copy: dropping unreachable connections here leaves the DeviceInfo's list whole. */
    protected List<ConnectionInfo> mConnectionInfoList;

    Device(DeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
        mConnectionInfoList = deviceInfo.getConnectionInfoList();
    }

    Device(DeviceInfo deviceInfo, ConnectionInfo targetConnectionInfo) {
        mDeviceInfo = deviceInfo;
        mConnectionInfoList = new ArrayList<>(Collections.singletonList(targetConnectionInfo));
    }

    DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    abstract DeviceInfo fetchID();

    abstract DeviceInfo fetchPDL();

    abstract DeviceInfo fetchModelName();

    abstract boolean checkExistence();
}
