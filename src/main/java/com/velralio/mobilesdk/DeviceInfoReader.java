/*
 * Defines readers that get a DeviceInfo from outside the network, such as an NFC tag or a QR code.
 * startScan takes a handler that receives a DeviceInfo, an error code, or a confirm request with a
 * resumer, and stopScan ends the scan. mErrorMap turns parser errors into reader errors.
 */
package com.velralio.mobilesdk;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads device information from outside the network (NFC tag, QR code).
 */
public interface DeviceInfoReader {

    /**
     * Four codes (UNSUPPORTED_MOBILE, INVALID_MOBILE_SETTING, INVALID_DEVICE_SETTING,
     * DEVICE_NOT_FOUND) are never targets of mErrorMap.
     */
    enum DeviceInfoReaderErrorCode {
        UNSUPPORTED_MOBILE,
        INVALID_MOBILE_SETTING,
        INVALID_FORMAT,
        FUTURE_VERSION,
        UNSUPPORTED_DEVICE,
        INVALID_DEVICE_SETTING,
        DEVICE_NOT_FOUND,
        UNKNOWN
    }

    /**
     * Has no methods; it is the type of the value passed to confirm.
     */
    interface DeviceInfoReaderResumer {
    }

    interface DeviceInfoReaderHandler {
        void complete(DeviceInfo deviceInfo);

        void error(DeviceInfoReaderErrorCode errorCode);

        void confirm(DeviceInfoReaderResumer resumer);
    }

    /** Reader error for every parse error. */
    Map<DeviceInfoParser.ParseErrorCode, DeviceInfoReaderErrorCode> mErrorMap =
            new EnumMap<DeviceInfoParser.ParseErrorCode, DeviceInfoReaderErrorCode>(DeviceInfoParser.ParseErrorCode.class) {{
                // As an interface field the map is implicitly public, static and final, shared by
                // every implementation. OLD_VERSION has no code of its own and is reported as
                // UNKNOWN; the other four parse errors map to codes of the same name.
                put(DeviceInfoParser.ParseErrorCode.OLD_VERSION, DeviceInfoReaderErrorCode.UNKNOWN);
                put(DeviceInfoParser.ParseErrorCode.INVALID_FORMAT, DeviceInfoReaderErrorCode.INVALID_FORMAT);
                put(DeviceInfoParser.ParseErrorCode.FUTURE_VERSION, DeviceInfoReaderErrorCode.FUTURE_VERSION);
                put(DeviceInfoParser.ParseErrorCode.UNSUPPORTED_DEVICE, DeviceInfoReaderErrorCode.UNSUPPORTED_DEVICE);
                put(DeviceInfoParser.ParseErrorCode.UNKNOWN, DeviceInfoReaderErrorCode.UNKNOWN);
            }};

    boolean startScan(DeviceInfoReaderHandler handler);

    void stopScan();
}
