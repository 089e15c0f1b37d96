/*
 * Lets NFC code get the host Activity and hand it a writer and a reader.
 */
package com.velralio.mobilesdk;

import android.app.Activity;

public interface NFCActivityInterface {

        Activity getActivity();
        void setWriter(NFCWriter writer);
        void setReader(NFCReader reader);
}
