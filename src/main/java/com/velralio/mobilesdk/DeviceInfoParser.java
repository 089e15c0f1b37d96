package com.velralio.mobilesdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Turns raw data read from a tag or code into a DeviceInfo. Results are delivered on the main
 * thread, whatever thread parses.
 */
abstract class DeviceInfoParser {

    enum ParseErrorCode {
        OLD_VERSION,
        INVALID_FORMAT,
        FUTURE_VERSION,
        UNSUPPORTED_DEVICE,
        UNKNOWN
    }

    interface ParseHandler {
        void complete(DeviceInfo deviceInfo);

        void error(ParseErrorCode errorCode);
    }

    protected DeviceInfoRawData mReadData;
    private final ParseHandler mHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    DeviceInfoParser(ParseHandler handler, DeviceInfoRawData readData) {
        mHandler = handler;
        mReadData = readData;
    }

    abstract void parse();

    void publishComplete(final DeviceInfo deviceInfo) {
        mMainHandler.post(() -> mHandler.complete(deviceInfo));
    }

    void publishError(final ParseErrorCode errorCode) {
        mMainHandler.post(() -> mHandler.error(errorCode));
    }
}
