/*
 * Base for NFC tag readers and writers. It uses the activity's default NFC adapter, which is null
 * on a phone without NFC. enableForegroundDispatch makes tags touched while the activity is in
 * front arrive as a new intent to that same activity, and disableForegroundDispatch ends this.
 */
package com.velralio.mobilesdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * Sends the tags touched while the host activity is in front to that activity (onNewIntent).
 */
abstract class NFCDetector {

    /** NDEF tag types of the NFC Forum that are read and written. */
    static final List<String> SUPPORT_FORUM_TYPES = Arrays.asList(
            Ndef.NFC_FORUM_TYPE_1, Ndef.NFC_FORUM_TYPE_2, Ndef.NFC_FORUM_TYPE_3, Ndef.NFC_FORUM_TYPE_4);

    private final Activity mActivity;
    private final NfcAdapter mAdapter;

    NFCDetector(Activity activity) throws IllegalArgumentException {
        if (activity == null) {
            throw new IllegalArgumentException("'activity' must not be null.");
        }
        mActivity = activity;
        // Null when the phone has no NFC hardware; isNFCSupported and isNFCEnabled test for this.
        mAdapter = NfcAdapter.getDefaultAdapter(activity);
    }

    boolean isNFCSupported() {
        return mAdapter != null;
    }

    boolean isNFCEnabled() {
        return (mAdapter != null) && mAdapter.isEnabled();
    }

    boolean enableForegroundDispatch() {
        // SINGLE_TOP makes the running activity receive the tag in onNewIntent instead of starting
        // a new instance.
        Intent intent = new Intent(mActivity, mActivity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From API 31 a PendingIntent must state whether it is mutable; it is mutable here because
        // the system adds the tag extras to it.
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0;
        try {
            // With null filters and tech lists, every tag is dispatched to the activity.
            mAdapter.enableForegroundDispatch(mActivity,
                    PendingIntent.getActivity(mActivity, 0, intent, flags), null, null);
            return true;
        } catch (RuntimeException e) {
            // For example when the activity is not resumed, or when the adapter is null.
            return false;
        }
    }

    void disableForegroundDispatch() {
        try {
            mAdapter.disableForegroundDispatch(mActivity);
        } catch (RuntimeException ignore) {
            // no adapter, or dispatch was not enabled
        }
    }
}
