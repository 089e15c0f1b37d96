/*
 * Keeps one camera per process for reading QR codes from the preview. init must run before get,
 * which returns null until then. openDriver opens the back camera, or the front one when there is
 * no back camera, sets the preview orientation to match the screen and attaches the drawing
 * surface. startPreview and stopPreview switch the preview on and off, and mPreviewing keeps
 * repeated calls from reaching the camera twice. requestPreviewFrame acts only while the preview
 * runs, and closeDriver releases the camera.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;

/**
 * The camera used for QR reading: the back camera, else the front one.
 */
class CameraManager {

    private static CameraManager sCameraManager;

    private final Context mContext;
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private boolean mPreviewing;

    private CameraManager(Context context) {
        mContext = context;
    }

    static void init(Context context) {
        if (sCameraManager == null) {
            // The application context is kept, so the process-wide instance holds no Activity.
            sCameraManager = new CameraManager(context.getApplicationContext());
        }
    }

    static CameraManager get() {
        return sCameraManager;
    }

    static boolean hasCamera(int cameraFacing) {
        return findCamera(cameraFacing) >= 0;
    }

    /**
     * Returns the first camera id with the given facing, or -1 when none matches, which includes a
     * phone with no cameras.
     */
    private static int findCamera(int cameraFacing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == cameraFacing) {
                return id;
            }
        }
        return -1;
    }

    void openDriver(SurfaceHolder holder) throws IOException {
        // Only the first call opens the camera; later calls just attach the new surface holder.
        if (mCamera == null) {
            int id = findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
            if (id < 0) {
                id = findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
            }
            if (id < 0) {
                throw new IOException("No camera.");
            }
            mCamera = Camera.open(id);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            // getRotation gives 0 to 3 for the four screen rotations, so multiplying by 90 gives
            // degrees: ROTATION_270 (3) becomes 270.
            int rotation = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation() * 90;
            // Back camera with sensor orientation 90 on a screen rotated 90: (90 - 90 + 360) % 360
            // = 0. Front camera with orientation 270 at rotation 0: (270 + 0) % 360 = 270, then
            // (360 - 270) % 360 = 90, which makes up for the mirrored front preview.
            mCamera.setDisplayOrientation((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    ? (360 - (info.orientation + rotation) % 360) % 360
                    : (info.orientation - rotation + 360) % 360);
            // The preview size is read once, and every frame sent by requestPreviewFrame carries
            // these dimensions.
            mPreviewSize = mCamera.getParameters().getPreviewSize();
        }
        mCamera.setPreviewDisplay(holder);
    }

    void closeDriver() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
            // Reset so that after a reopen, startPreview is not skipped.
            mPreviewing = false;
        }
    }

    void startPreview() {
        if ((mCamera != null) && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    void stopPreview() {
        if ((mCamera != null) && mPreviewing) {
            // Drops any pending frame request, so no frame reaches a handler after the preview has
            // stopped.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mPreviewing = false;
        }
    }

    /**
     * Sends the next preview frame (NV21) to handler: what, arg1 width, arg2 height, obj data.
     */
    void requestPreviewFrame(final Handler handler, final int what) {
        if ((mCamera != null) && mPreviewing) {
            // A one-shot callback delivers at most one frame, so the caller must request again for
            // each further frame.
            mCamera.setOneShotPreviewCallback((data, camera) ->
                    handler.obtainMessage(what, mPreviewSize.width, mPreviewSize.height, data).sendToTarget());
        }
    }
}
