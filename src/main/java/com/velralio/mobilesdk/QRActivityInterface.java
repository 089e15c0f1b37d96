package com.velralio.mobilesdk;

import android.view.SurfaceView;

/**
 * A screen that shows the camera preview for a QRReader.
 */
public interface QRActivityInterface {

    SurfaceView getSurfaceView();

    void setQRReader(QRReader reader);
}
