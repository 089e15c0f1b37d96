/*
 * Decodes camera preview frames with zxing on a thread of its own. run starts a looper and opens
 * mReady, and getHandler blocks until then, so the thread must be started before getHandler is
 * called. DECODE messages carry an NV21 frame (obj data, arg1 width, arg2 height) in the layout
 * CameraManager.requestPreviewFrame produces. Each frame gets one reply to the QRReaderHandler:
 * DECODE_SUCCEEDED with the Result, or DECODE_FAILED with a null obj. QUIT stops the looper.
 */
package com.velralio.mobilesdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes preview frames with zxing on its own thread and reports each result to the QRReaderHandler.
 */
class DecodeThread extends Thread {

    private final QRReaderHandler mReaderHandler;
    private final MultiFormatReader mReader = new MultiFormatReader();
    /**
     * Opened once in run, after mHandler is set, so getHandler never returns the handler before it
     * exists, unless interrupted.
     */
    private final CountDownLatch mReady = new CountDownLatch(1);
    private Handler mHandler;

    DecodeThread(QRReaderHandler readerHandler, Collection<BarcodeFormat> decodeFormats,
                 String characterSet, ResultPointCallback resultPointCallback) {
        mReaderHandler = readerHandler;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // The formats are always put, even when decodeFormats is null; charset and point callback
        // are added only when given.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        if (resultPointCallback != null) {
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
        }
        mReader.setHints(hints);
    }

    /**
     * Waits until the thread's looper runs.
     */
    Handler getHandler() {
        try {
            mReady.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; mHandler may still be null in this case.
            Thread.currentThread().interrupt();
        }
        return mHandler;
    }

    @Override
    public void run() {
        Looper.prepare();
        mHandler = new Handler(Looper.myLooper(), this::handleMessage);
        mReady.countDown();
        Looper.loop();
    }

    private boolean handleMessage(Message message) {
        // Message ids are the ordinals of QRReaderHandler.Id, so sender and receiver must use that
        // same enum.
        if (message.what == QRReaderHandler.Id.QUIT.ordinal()) {
            Looper.myLooper().quit();
        } else if (message.what == QRReaderHandler.Id.DECODE.ordinal()) {
            decode((byte[]) message.obj, message.arg1, message.arg2);
        }
        return true;
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            // Only the luminance (Y) plane, the first width*height bytes of NV21, is read, over
            // the full frame from (0,0) with no mirroring.
            result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
        } catch (ReaderException | RuntimeException e) {
            // no code in this frame
        } finally {
            // Resetting in finally clears the reader's state after every frame, whether it
            // succeeded or not.
            mReader.reset();
        }
        Message.obtain(mReaderHandler, (result != null) ? QRReaderHandler.Id.DECODE_SUCCEEDED.ordinal()
                : QRReaderHandler.Id.DECODE_FAILED.ordinal(), result).sendToTarget();
    }
}
