/*
 * Runs a decode loop on the thread that created it. The constructor starts a DecodeThread and the
 * camera preview, and startPreviewAndDecode asks CameraManager to send one preview frame to that
 * thread. The thread answers with DECODE_FAILED, which immediately requests the next frame, or
 * with DECODE_SUCCEEDED, which stops the loop and passes the Result to the DecodeCompleteHandler.
 * State records a pending frame request (PREVIEW), an idle loop (SUCCESS) or a quit handler
 * (DONE).
 */
package com.velralio.mobilesdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Collection;

/**
 * QR読み取り専用の Handler
 *
 */
/* package */class QRReaderHandler extends Handler {

    private static final String TAG = QRReaderHandler.class.getSimpleName();

    private final DecodeCompleteHandler mDecodeCompleteHandler;
    private final DecodeThread mDecodeThread;
    private State mState;

    /** 解析完了コールバック */
    interface DecodeCompleteHandler {
        public void complete(Result rawResult);
    }

    private static enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }
    
    enum Id {
        DECODE,
        QUIT,
        DECODE_SUCCEEDED,
        DECODE_FAILED,
        UNKNOWN;

        /**
         * Message codes are enum ordinals; a code out of range maps to UNKNOWN, which
         * handleMessage ignores.
         */
        static Id ordinalOf(int ord) {
            for (Id t : values()) {
                if (t.ordinal() == ord) {
                    return t;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * 読み取り開始時の通知
     *
     * @param handler 解析終了コールバック
     * @param decodeFormats 解析フォーマット
     * @param characterSet キャラクタセット
     */
    QRReaderHandler(DecodeCompleteHandler handler,
                    Collection<BarcodeFormat> decodeFormats, String characterSet) {
        mDecodeCompleteHandler = handler;
        mDecodeThread = new DecodeThread(this, decodeFormats, characterSet, null);
        mDecodeThread.start();
        // Starting in SUCCESS lets the first startPreviewAndDecode issue a frame request.
        mState = State.SUCCESS;
        CameraManager.get().startPreview();
    }

    @Override
    public void handleMessage(Message message) {
        switch (Id.ordinalOf(message.what)) {
            case DECODE_SUCCEEDED: 
                Log.i(TAG, "Got decode succeeded message");
                // Returns to SUCCESS so a later startPreviewAndDecode can request frames again.
                mState = State.SUCCESS;
                Result result = (Result) message.obj;
                mDecodeCompleteHandler.complete(result);
                break;
            case DECODE_FAILED:
                // We're decoding as fast as possible, so when one decode fails, start another.
                mState = State.PREVIEW;
                CameraManager.get().requestPreviewFrame(mDecodeThread.getHandler(), Id.DECODE.ordinal());
                break;
        }
    }

    /**
     * Handlerの終了を同期的にリクエストする
     */
    void quitSynchronously() {
        mState = State.DONE;
        CameraManager.get().stopPreview();
        Message quit = Message.obtain(mDecodeThread.getHandler(), Id.QUIT.ordinal());
        quit.sendToTarget();
        try {
            // Waits at most 500 ms for the thread to end; an interrupt just stops the wait.
            mDecodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }

        // Be absolutely sure we don't send any queued up messages
        removeMessages(Id.DECODE_SUCCEEDED.ordinal());
        removeMessages(Id.DECODE_FAILED.ordinal());
    }

    /**
     * 解析リクエスト
     */
    void startPreviewAndDecode() {
        // Acts only from SUCCESS, so calls made while a frame is pending, or after quit, do
        // nothing.
        if (mState == State.SUCCESS) {
            mState = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(mDecodeThread.getHandler(), Id.DECODE.ordinal());
        }
    }

}
