/*
 * Device implementation for MFPs that probes each connection entry's host and records what it
 * finds in the shared mDeviceInfo. Each fetch tries the entries in list order, stops at the first
 * non-empty SnmpUtil answer, and returns mDeviceInfo on success or null otherwise. checkExistence
 * tries a TCP connect to each host and removes the entries that failed before the first success.
 * Later fetches therefore start with the reachable entry.
 */
package com.velralio.mobilesdk;

import android.text.TextUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

class MFP extends Device {

    protected MFP(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    protected MFP(DeviceInfo deviceInfo, ConnectionInfo targetConnectionInfo) {
        super(deviceInfo, targetConnectionInfo);
    }

    @Override
    DeviceInfo fetchID() {
        DeviceInfo deviceInfo = null;

        // The serial number from the first host that answers becomes the device ID; an empty or
        // missing answer from every host leaves the ID unchanged and returns null.
        if (mConnectionInfoList != null) {
            String serialNumber = null;

            for (ConnectionInfo connectionInfo : mConnectionInfoList) {
                serialNumber = SnmpUtil.getMFPSerialNumber(
                                            connectionInfo.getNetwork().getHostName());
                if (!TextUtils.isEmpty(serialNumber)) {
                    break;
                }
            }

            if (!TextUtils.isEmpty(serialNumber)) {
                mDeviceInfo.setID(serialNumber);
                deviceInfo = mDeviceInfo;
            }
        }

        return deviceInfo;
    }

    @Override
    DeviceInfo fetchPDL() {
        DeviceInfo deviceInfo = null;

        if (mConnectionInfoList != null) {
            List<ExtendedInfo.PDLType> pdlTypeList = null;

            for (ConnectionInfo connectionInfo : mConnectionInfoList) {
                pdlTypeList = SnmpUtil.getPdlList(connectionInfo.getNetwork().getHostName());
                if (pdlTypeList != null && !pdlTypeList.isEmpty()) {
                    break;
                }
            }

            if (pdlTypeList != null && !pdlTypeList.isEmpty()) {
                // An existing ExtendedInfo is reused, so a model name fetched earlier is kept and
                // only the PDL list is replaced.
                ExtendedInfo extendedInfo = mDeviceInfo.getExtendedInfo();
                if (extendedInfo == null) {
                    extendedInfo = new ExtendedInfo();
                }

                extendedInfo.setSupportedPDLTypeList(pdlTypeList);
                mDeviceInfo.setExtendedInfo(extendedInfo);

                deviceInfo = mDeviceInfo;
            }
        }

        return deviceInfo;
    }

    @Override
    DeviceInfo fetchModelName() {
        DeviceInfo deviceInfo = null;

        if (mConnectionInfoList != null) {
            String modelName = null;

            for (ConnectionInfo connectionInfo : mConnectionInfoList) {
                modelName = SnmpUtil.getDeviceModelName(connectionInfo.getNetwork().getHostName());
                if (!TextUtils.isEmpty(modelName)) {
                    break;
                }
            }

            if (!TextUtils.isEmpty(modelName)) {
                // An existing ExtendedInfo is reused, so a PDL list set earlier is kept and only
                // the model name changes.
                ExtendedInfo extendedInfo = mDeviceInfo.getExtendedInfo();
                if (extendedInfo == null) {
                    extendedInfo = new ExtendedInfo();
                }

                extendedInfo.setModelName(modelName);
                mDeviceInfo.setExtendedInfo(extendedInfo);

                deviceInfo = mDeviceInfo;
            }
        }

        return deviceInfo;
    }

    /**
     * Example: entries [A, B, C] where A fails and B connects; A is removed, the list becomes [B,
     * C] and true is returned. If all fail, all are removed and false is returned; an empty list
     * gives false.
     */
    @Override
    boolean checkExistence() {
        boolean isExistence = false;
        List<ConnectionInfo> failedConnectionInfoList = new ArrayList<>();

        for (ConnectionInfo connectionInfo : mConnectionInfoList) {
            isExistence = checkExistence(connectionInfo.getNetwork().getHostName());
            if (isExistence) {
                break;
            }
            failedConnectionInfoList.add(connectionInfo);
        }

        // Removal happens after the loop because removing from the list during the for-each would
        // throw ConcurrentModificationException.
        for (ConnectionInfo failedConnectionInfo : failedConnectionInfoList) {
            mConnectionInfoList.remove(failedConnectionInfo);
        }

        return isExistence;
    }

    private boolean checkExistence(String ipAddress) {
        boolean isExistence = false;
        // Connect timeout in milliseconds for each host, so every unreachable entry can add up to
        // three seconds.
        final int TIMEOUT = 3000;
        final int PORT = 9100;

        if (ipAddress != null) {
            Socket socket = null;

            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(ipAddress, PORT), TIMEOUT);
                // Reached only if connect() did not throw, so a connection failure or timeout
                // leaves the result false.
                isExistence = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The socket is closed whether or not the connect succeeded; a failing close is
                // only logged and does not change the result.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return isExistence;
    }
}
