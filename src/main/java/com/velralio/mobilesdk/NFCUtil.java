package com.velralio.mobilesdk;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class NFCUtil {

    /** MIME type of the record that holds the device payload. */
    static final String MIME_TYPE = "application/vnd.velralio.mobilesdk";

    /**
     * The NDEF messages of the tag in the intent; null when there are none or the tag type is not
     * one of types.
     */
    static NdefMessage[] getNdefMessages(Intent intent, List<String> types) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Ndef ndef = (tag == null) ? null : Ndef.get(tag);
        Parcelable[] raw = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (((ndef != null) && !types.contains(ndef.getType())) || (raw == null) || (raw.length == 0)) {
            return null;
        }
        return Arrays.copyOf(raw, raw.length, NdefMessage[].class);
    }

    static ArrayList<NdefRecord[]> getNdefRecordsList(NdefMessage[] messages) {
        ArrayList<NdefRecord[]> list = new ArrayList<>();
        for (NdefMessage message : messages) {
            list.add(message.getRecords());
        }
        return list;
    }

    /**
     * The payload of the first record of MIME_TYPE, or null.
     */
    static DeviceInfoRawData getNfcReadData(ArrayList<NdefRecord[]> recordsList) {
        for (NdefRecord[] records : recordsList) {
            for (NdefRecord record : records) {
                if (MIME_TYPE.equals(record.toMimeType())) {
                    return new DeviceInfoRawData(record.getPayload(), NFCField.CHARSET);
                }
            }
        }
        return null;
    }
}
