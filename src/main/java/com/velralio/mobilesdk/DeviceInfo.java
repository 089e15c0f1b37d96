/*
 * Holds a device's type, connection entries, ID, extended info and admin flag, and builds
 * instances in two ways. The synchronous create() stores the caller's data and maps PDL names to
 * PDLType, skipping unknown names. The asynchronous create() gets a Device from DeviceFactory and
 * probes it on a single-thread executor. On that thread FetchDeviceInfoTask checks existence, then
 * fetches ID, model name and PDLs in that order, and posts the result to the thread that called
 * create(). The package-private setters let Device subclasses such as MFP fill in fetched values.
 */
package com.velralio.mobilesdk;

import android.os.Handler;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Device Information
 */
public final class DeviceInfo {

    /**
     * Messages for the IllegalArgumentException thrown by the create methods.
     */
    private static final String ILLEGAL_HANDLER_MESSAGE =
                                              "'handler' must not be null.";
    private static final String ILLEGAL_DEVICE_TYPE_MESSAGE =
                                              "'deviceType' must not be null.";
    private static final String ILLEGAL_CONNECTION_LIST_MESSAGE =
                                              "'connectionList' must not be null or empty.";

    /**
     * Device Types
     */
    public enum DeviceType {
        /**
         * Digital MFP or printer.
         */
        MFP("mfp");

        /**
         * Name used to look a type up in nameOf.
         */
        private String mName;

        private DeviceType(String name) {
            mName = name;
        }

        String getName() {
            return mName;
        }

        /**
         * Case-sensitive exact match over all constants: "mfp" gives MFP, while "MFP", an unknown
         * name or null gives null.
         */
        static DeviceType nameOf(String name) {
            DeviceType deviceType = null;

            for (DeviceType type : DeviceType.values()) {
                if (type.mName.equals(name)) {
                    deviceType = type;
                    break;
                }
            }

            return deviceType;
        }
    }

    /**
     * Create error reason.
     */
    public static enum DeviceInfoCreateErrorCode {
        /**
         * Device not found.
         */
        DEVICE_NOT_FOUND,

        /**
         * Unknown error.
         */
        UNKNOWN
    }

    /**
     * A callback interface for notify result of creating {@link DeviceInfo}.
     *
     */
    public interface DeviceInfoCreateHandler {

        /**
         * Create a DeviceInfo instance successfully.
         *
         * @param deviceInfo fetched device info from network device.
         */
        void complete(DeviceInfo deviceInfo);

        /**
         * Create DeviceInfo instance failed.
         *
         * @param errorCode Error code.
         */
        void error(DeviceInfoCreateErrorCode errorCode);
    }

    /**
     * Create a {@link DeviceInfo} instance.
     *
     * Caller can specifies device type and connection info manually.
     *
     * @param deviceType device type.
     * @param connectionList list of connection data(IP address and port numbers)
     * @param pdlList list of PDL names
     * @return A DeviceInfo instance.
     * @throws IllegalArgumentException
     */
    public static DeviceInfo create(DeviceType deviceType,
            List<ConnectionInfo> connectionList,
            List<String> pdlList) throws IllegalArgumentException {
        // Type and a non-empty connection list are required; a null pdlList is allowed and leaves
        // extended info unset.
        if (deviceType == null) {
            throw new IllegalArgumentException(ILLEGAL_DEVICE_TYPE_MESSAGE);
        }

        if ((connectionList == null) || connectionList.isEmpty()) {
            throw new IllegalArgumentException(ILLEGAL_CONNECTION_LIST_MESSAGE);
        }

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.mDeviceType = deviceType;
        // The caller's list object itself is stored, not a copy.
        deviceInfo.mConnectionInfoList = connectionList;
        if (pdlList != null) {
            ExtendedInfo extendedInfo = new ExtendedInfo();
            List<ExtendedInfo.PDLType> pdlTypeList = new ArrayList<>();
            // Unrecognised or null names are skipped; for example ["pdf", "xyz"] yields [PDF]. If
            // none is recognised, mExtendedInfo stays null rather than holding an empty list.
            for (String pdlString : pdlList) {
                ExtendedInfo.PDLType pdlType = ExtendedInfo.PDLType.nameOf(pdlString);
                if (pdlType != null) {
                    pdlTypeList.add(pdlType);
                }
            }
            if (!pdlTypeList.isEmpty()) {
                extendedInfo.setSupportedPDLTypeList(pdlTypeList);
                deviceInfo.mExtendedInfo = extendedInfo;
            }
        }

        return deviceInfo;
    }

    /**
     * Create a {@link DeviceInfo} instance.
     *
     * @param deviceType device type.
     * @param connectionList list of connection data(IP address and port numbers)
     * @param handler result callback interface.
     * @return true if creating DeviceInfo task successfully. If not, false.
     * @throws IllegalArgumentException
     */
    public static boolean create(DeviceType deviceType,
            List<ConnectionInfo> connectionList,
            DeviceInfoCreateHandler handler) throws IllegalArgumentException {
        // The handler is checked first, so a null handler is reported even when the other
        // arguments are also invalid.
        if (handler == null) {
            throw new IllegalArgumentException(ILLEGAL_HANDLER_MESSAGE);
        }

        if (deviceType == null) {
            throw new IllegalArgumentException(ILLEGAL_DEVICE_TYPE_MESSAGE);
        }

        if ((connectionList == null) || connectionList.isEmpty()) {
            throw new IllegalArgumentException(ILLEGAL_CONNECTION_LIST_MESSAGE);
        }

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.mDeviceType = deviceType;
        deviceInfo.mConnectionInfoList = connectionList;

        // If the factory gives no Device, false is returned and the handler is never called.
        Device device = DeviceFactory.create(deviceInfo);
        if (device == null) {
            return false;
        }

        // Each call uses its own single-thread executor; shutdown() still lets the submitted task
        // run to the end, and the thread ends afterwards.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new FetchDeviceInfoTask(device, handler));
        executor.shutdown();

        return true;
    }

    /**
     * Returns device type.
     *
     * @return device type.
     */
    @Nullable
    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    /**
     * Returns connection info list.
     *
     * One device can have many connections.
     *
     * @return list of connection data.
     */
    @Nullable
    public List<ConnectionInfo> getConnectionInfoList() {
        // Returns a copy so callers cannot change the stored list, or null if none is set.
        return (mConnectionInfoList == null) ?
                null : new ArrayList<ConnectionInfo>(mConnectionInfoList);
    }

    DeviceInfo() {
    }

    @Nullable
    String getID() {
        return mID;
    }

    @Nullable
    ExtendedInfo getExtendedInfo() {
        return mExtendedInfo;
    }

    /**
     * Only set through setAdmin; this class never reads it.
     */
    boolean isAdmin() {
        return mIsAdmin;
    }

    /**
     * Searches a copy of the list; the first entry of the type wins, and no match or no list gives
     * null.
     */
    ConnectionInfo getConnectionInfo(ConnectionInfo.ConnectionType connectionType) {
        List<ConnectionInfo> connectionInfoList = getConnectionInfoList();
        if (connectionInfoList != null) {
            for (ConnectionInfo connectionInfo : connectionInfoList) {
                if (connectionType == connectionInfo.getConnectionType()) {
                    return connectionInfo;
                }
            }
        }

        return null;
    }

    void setDeviceType(DeviceType deviceType) {
        mDeviceType = deviceType;
    }

    void setConnectionInfoList(List<ConnectionInfo> connectionInfoList) {
        mConnectionInfoList = connectionInfoList;
    }

    void setID(String id) {
        mID = id;
    }

    void setExtendedInfo(ExtendedInfo extendedInfo) {
        mExtendedInfo = extendedInfo;
    }

    void setAdmin(boolean isAdmin) {
        mIsAdmin = isAdmin;
    }

    private String mID;
    private DeviceType mDeviceType;
    private List<ConnectionInfo> mConnectionInfoList;
    private ExtendedInfo mExtendedInfo;
    private boolean mIsAdmin;

    /**
     * Runs on the executor thread and sends the result back to the creating thread's Looper.
     */
    private static class FetchDeviceInfoTask implements Runnable {

        FetchDeviceInfoTask(Device device, DeviceInfoCreateHandler createHandler) {
            mDevice = device;
            mCreateHandler = createHandler;
            // Created in the constructor, which runs on the thread calling create(), so that
            // thread must have a Looper and callbacks run on it.
            mHandler = new Handler();
        }

        @Override
        public void run() {
            // A failed existence check is always reported as DEVICE_NOT_FOUND; this task never
            // sends UNKNOWN.
            if (!mDevice.checkExistence()) {
                publishError();
            } else {
                // The fetch results are ignored, so complete() is delivered even when the ID,
                // model name or PDLs could not be fetched.
                mDevice.fetchID();
                mDevice.fetchModelName();
                mDevice.fetchPDL();
                publishComplete(mDevice.getDeviceInfo());
            }
        }

        private Device mDevice;
        private DeviceInfoCreateHandler mCreateHandler;
        private Handler mHandler;

        private void publishError() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCreateHandler.error(DeviceInfoCreateErrorCode.DEVICE_NOT_FOUND);
                }
            });
        }

        private void publishComplete(final DeviceInfo deviceInfo) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCreateHandler.complete(deviceInfo);
                }
            });
        }
    }
}
