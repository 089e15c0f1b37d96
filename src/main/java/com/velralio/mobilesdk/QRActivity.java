package com.velralio.mobilesdk;

import android.app.Activity;

/**
 * An Activity that runs its QRReader's camera while it is in front.
 */
public abstract class QRActivity extends Activity implements QRActivityInterface {

    private QRReader mReader;

    @Override
    public void setQRReader(QRReader reader) {
        mReader = reader;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mReader != null) {
            mReader.init();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mReader != null) {
            mReader.terminate();
        }
    }
}
