/*
 * Writes a device's encrypted connection settings to the next NFC tag. The constructor registers
 * the writer with the host activity, which passes tag intents to writeToTag. startWrite checks
 * NFC, builds the payload with NFCEncryptedDataCreator, turns on tag dispatch and stores the
 * handler. writeToTag writes on a background thread and posts the result to the main thread.
 * stopWrite turns dispatch off and clears the handler, so later tags are ignored.
 */
package com.velralio.mobilesdk;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Handler;
import android.os.Looper;

/**
 * Writes a device's connection settings (encrypted) to the next NFC tag touched.
 */
public class NFCWriter extends NFCDetector {

    public enum NFCWriterErrorCode {
        UNSUPPORTED_MOBILE,
        INVALID_MOBILE_SETTING,
        UNSUPPORTED_TAG,
        TAG_CAPACITY_LACK,
        UNKNOWN
    }

    public interface NFCWriterHandler {
        void complete();

        void error(NFCWriterErrorCode errorCode);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private NFCWriterHandler mHandler;
    /**
     * The payload from the latest successful startWrite; writeToTag wraps it in a MIME record.
     */
    private byte[] mData;

    public NFCWriter(NFCActivityInterface activity) throws IllegalArgumentException {
        super(activity.getActivity());
        activity.setWriter(this);
    }

    /**
     * NFC missing or off is reported through the handler. False when the device's data cannot be
     * written or tag dispatch cannot start.
     */
    public boolean startWrite(DeviceInfo deviceInfo, NFCWriterHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("'handler' must not be null.");
        }
        // Missing or disabled NFC is reported at once through the handler and returns true; false
        // is returned only for a missing payload or failed dispatch.
        if (!isNFCSupported()) {
            handler.error(NFCWriterErrorCode.UNSUPPORTED_MOBILE);
            return true;
        }
        if (!isNFCEnabled()) {
            handler.error(NFCWriterErrorCode.INVALID_MOBILE_SETTING);
            return true;
        }
        // A null deviceInfo or a failed payload returns false before dispatch starts, and mHandler
        // keeps its earlier value.
        mData = (deviceInfo == null) ? null : NFCEncryptedDataCreator.create(deviceInfo);
        if ((mData == null) || !enableForegroundDispatch()) {
            return false;
        }
        // Set only after dispatch is on; until then writeToTag ignores tags.
        mHandler = handler;
        return true;
    }

    public void stopWrite() {
        disableForegroundDispatch();
        mHandler = null;
    }

    /**
     * Writes to the tag of a tag intent; the result comes to the handler on the main thread.
     */
    void writeToTag(Intent intent) {
        // The handler is captured, so a write that has started reports its result even if
        // stopWrite runs meanwhile.
        final NFCWriterHandler handler = mHandler;
        final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Tags that arrive when no write is pending, and intents without a tag, are ignored
        // without a report.
        if ((handler == null) || (tag == null)) {
            return;
        }
        // Uses the MIME type NFCUtil.getNfcReadData searches for, so the reader can find the
        // record.
        final NdefMessage message = new NdefMessage(NdefRecord.createMime(NFCUtil.MIME_TYPE, mData));
        // Tag I/O blocks, so it runs off the main thread.
        new Thread(() -> {
            NFCWriterErrorCode error = write(tag, message);
            mMainHandler.post(() -> {
                if (error == null) {
                    handler.complete();
                } else {
                    handler.error(error);
                }
            });
        }).start();
    }

    private NFCWriterErrorCode write(Tag tag, NdefMessage message) {
        try {
            Ndef ndef = Ndef.get(tag);
            // A tag without NDEF can still be formatted, and format writes the message in the same
            // step.
            if (ndef == null) {
                NdefFormatable formatable = NdefFormatable.get(tag);
                if (formatable == null) {
                    return NFCWriterErrorCode.UNSUPPORTED_TAG;
                }
                formatable.connect();
                try {
                    formatable.format(message);
                } finally {
                    formatable.close();
                }
                return null;
            }
            // Tags of a non-Forum type, or read-only tags, give UNSUPPORTED_TAG before any
            // connect.
            if (!SUPPORT_FORUM_TYPES.contains(ndef.getType()) || !ndef.isWritable()) {
                return NFCWriterErrorCode.UNSUPPORTED_TAG;
            }
            // Compares the tag capacity with the serialized message length, so an oversized
            // payload is refused without writing.
            if (ndef.getMaxSize() < message.getByteArrayLength()) {
                return NFCWriterErrorCode.TAG_CAPACITY_LACK;
            }
            ndef.connect();
            try {
                ndef.writeNdefMessage(message);
            } finally {
                ndef.close();
            }
            return null;
        } catch (Exception e) {
            // Any failure to connect, format or write, including an I/O error, is reported as
            // UNKNOWN; close has already run in the finally blocks.
            return NFCWriterErrorCode.UNKNOWN;
        }
    }
}
