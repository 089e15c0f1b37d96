/*
 * Public NFC entry point. It registers with the hosting activity, turns foreground dispatch on and
 * off through startScan and stopScan, and turns tag intents passed to parse into DeviceInfo
 * results. parse extracts NDEF messages, records and raw data with NFCUtil, then hands them to an
 * NFCDataParser. The parser's callbacks, through mParseHandler, are mapped onto the caller's
 * DeviceInfoReaderHandler. mState prevents a second start, and only a successful startScan sets
 * mHandler.
 */
package com.velralio.mobilesdk;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.ArrayList;
import java.util.EnumMap;

public class NFCReader extends NFCDetector implements DeviceInfoReader {

    private static final String ILLEGAL_HANDLER_MESSAGE = "'handler' must not be null.";
    private DeviceInfoReaderHandler mHandler;
    /**
     * Only startScan and stopScan change this.
     */
    private ReaderState mState = ReaderState.STOPPED;

    /**
     * Creates a reader bound to the given {@link NFCActivity}.
     *
     * @param activity the activity that receives NFC intents
     */
    public NFCReader(NFCActivity activity) throws IllegalArgumentException {
        super(activity);

        activity.setReader(this);
    }

    /**
     * Creates a reader bound to the activity of the given {@link NFCActivityInterface}.
     *
     * @param activity the interface that provides the activity receiving NFC intents
     */
    public NFCReader(NFCActivityInterface activity) throws IllegalArgumentException {
        super(activity.getActivity());

        activity.setReader(this);
    }

    /**
     * Creates a reader bound to the given {@link NFCAppCompatActivity}.
     *
     * @param activity the activity that receives NFC intents
     */
    public NFCReader(NFCAppCompatActivity activity) throws IllegalArgumentException {
        super(activity);

        activity.setReader(this);
    }

    /**
     * Creates a reader bound to the given {@link NFCFragmentActivity}.
     *
     * @param activity the activity that receives NFC intents
     */
    public NFCReader(NFCFragmentActivity activity) throws IllegalArgumentException {
        super(activity);

        activity.setReader(this);
    }

    @Override
    public boolean startScan(DeviceInfoReaderHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException(ILLEGAL_HANDLER_MESSAGE);
        }

        // The device checks run before the state check. They report to the handler passed in and
        // return true, without changing mState or mHandler.
        if (!isNFCSupported()) {
            handler.error(DeviceInfoReaderErrorCode.UNSUPPORTED_MOBILE);
            return true;
        }

        if (!isNFCEnabled()) {
            handler.error(DeviceInfoReaderErrorCode.INVALID_MOBILE_SETTING);
            return true;
        }

        // A start while already STARTED returns false and keeps the first handler.
        if (mState != ReaderState.STOPPED) {
            return false;
        }

        // If dispatch cannot be enabled, nothing is stored and the reader stays STOPPED.
        if (!enableForegroundDispatch()) {
            return false;
        }

        mHandler = handler;
        mState = ReaderState.STARTED;
        return true;
    }

    @Override
    public void stopScan() {
        // mHandler is left in place, so a parse already running on the parser's thread can still
        // report to it.
        disableForegroundDispatch();
        mState = ReaderState.STOPPED;
    }

    /**
     * Does not check mState. Each extraction step that yields null is reported as UNKNOWN on the
     * calling thread; once the parser starts, its result arrives later from the parser's
     * background thread.
     */
    void parse(Intent intent) {
        NdefMessage[] ndefMessages = NFCUtil.getNdefMessages(intent, SUPPORT_FORUM_TYPES);
        if (ndefMessages == null) {
            publishError(DeviceInfoReaderErrorCode.UNKNOWN);
            return;
        }

        ArrayList<NdefRecord[]> ndefRecordsList = NFCUtil.getNdefRecordsList(ndefMessages);
        if (ndefRecordsList == null) {
            publishError(DeviceInfoReaderErrorCode.UNKNOWN);
            return;
        }

        DeviceInfoRawData readData = NFCUtil.getNfcReadData(ndefRecordsList);
        if (readData == null) {
            publishError(DeviceInfoReaderErrorCode.UNKNOWN);
            return;
        }

        NFCDataParser parser = new NFCDataParser(mParseHandler, readData);
        parser.parse();
    }

    /**
     * Called on the parser's worker thread, so the mHandler callbacks run there too.
     */
    private DeviceInfoParser.ParseHandler mParseHandler = new DeviceInfoParser.ParseHandler() {
        @Override
        public void complete(DeviceInfo deviceInfo) {
            publishComplete(deviceInfo);
        }

        @Override
        public void error(DeviceInfoParser.ParseErrorCode errorCode) {
            // Built again on each call. OLD_VERSION has no entry, so a version-000 tag reaches the
            // caller as UNKNOWN, as does any other unmapped code.
            EnumMap<DeviceInfoParser.ParseErrorCode, DeviceInfoReader.DeviceInfoReaderErrorCode> ERROR_CODE_TABLE = new EnumMap<DeviceInfoParser.ParseErrorCode, DeviceInfoReader.DeviceInfoReaderErrorCode>(DeviceInfoParser.ParseErrorCode.class) {
                {
                    put(DeviceInfoParser.ParseErrorCode.INVALID_FORMAT, DeviceInfoReader.DeviceInfoReaderErrorCode.INVALID_FORMAT);
                    put(DeviceInfoParser.ParseErrorCode.FUTURE_VERSION, DeviceInfoReader.DeviceInfoReaderErrorCode.FUTURE_VERSION);
                    put(DeviceInfoParser.ParseErrorCode.UNSUPPORTED_DEVICE, DeviceInfoReader.DeviceInfoReaderErrorCode.UNSUPPORTED_DEVICE);
                    put(DeviceInfoParser.ParseErrorCode.UNKNOWN, DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN);
                }
            };
            DeviceInfoReaderErrorCode error = ERROR_CODE_TABLE.get(errorCode);
            if (error == null) {
                error = DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN;
            }
            publishError(error);
        }
    };

    private void publishComplete(DeviceInfo deviceInfo) {
        // Drops the result when no scan has been started, since mHandler is then null.
        if (mHandler != null) {
            mHandler.complete(deviceInfo);
        }
    }

    private void publishError(DeviceInfoReaderErrorCode errorCode) {
        if (mHandler != null) {
            mHandler.error(errorCode);
        }
    }

    enum ReaderState {
        STOPPED, STARTED
    }
}
