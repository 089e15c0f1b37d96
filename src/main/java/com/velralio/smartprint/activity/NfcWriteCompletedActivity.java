/*
 * Reuses the NFC read/write layout and only replaces the text of textView1 with the
 * write-completed message.
 */
package com.velralio.smartprint.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.velralio.smartprint.R;

/**
 * Tells the user that the NFC tag has been written.
 */
public class NfcWriteCompletedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_read_write);
        ((TextView) findViewById(R.id.textView1)).setText(R.string.nfc_write_completed);
    }
}
