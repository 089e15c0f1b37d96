package com.velralio.mobilesdk;

import android.app.Activity;
import android.content.Intent;

/**
 * An Activity that hands the tags it receives to its NFCReader.
 */
public class NFCActivity extends Activity {

    private NFCReader mReader;

    void setReader(NFCReader reader) {
        mReader = reader;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mReader != null) {
            mReader.parse(intent);
        }
    }
}
