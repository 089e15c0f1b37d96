package com.velralio.mobilesdk;

/**
 * Makes the Device for a device type; null for a type it does not know.
 */
class DeviceFactory {

    static Device create(DeviceInfo deviceInfo) {
        return (deviceInfo.getDeviceType() == DeviceInfo.DeviceType.MFP) ? new MFP(deviceInfo) : null;
    }

    /**
     * A Device that uses only the given connection.
     */
    static Device create(DeviceInfo deviceInfo, ConnectionInfo target) {
        return (deviceInfo.getDeviceType() == DeviceInfo.DeviceType.MFP) ? new MFP(deviceInfo, target) : null;
    }
}
