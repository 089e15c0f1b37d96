/*
 * Drives a camera-based QR scan that produces device information. The caller builds it around a
 * hosting activity. startScan then registers a DeviceInfoReaderHandler and either starts decoding
 * at once or marks the scan REQUESTED until the surface and camera are ready. init hooks the
 * activity's SurfaceView, and either init or surfaceCreated opens the camera and creates a
 * QRReaderHandler. That handler passes each decoded QR result to mDecodeCompleteHandler, which
 * turns the text into bytes and hands them to QRAndBLEDataParser. The parser's outcome reaches the
 * registered handler through publishComplete or publishError, and mScanState decides whether a
 * later init resumes scanning after terminate.
 */
package com.velralio.mobilesdk;

import android.hardware.Camera;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * QRリーダー制御クラス
 */
public class QRReader implements DeviceInfoReader {

    private static final String ILLEGAL_ACTIVITY_MESSAGE = "'activity' must not be null.";
    private static final String ILLEGAL_HANDLER_MESSAGE = "'handler' must not be null.";

    /**
     * True between surfaceCreated and surfaceDestroyed; it decides whether init can open the
     * camera now or must wait for the surface callback.
     */
    private boolean mHasSurface = false;
    private QRActivityInterface mActivity;
    private QRActivityInterfaceForInternal mActivityForInternal;
    /**
     * Non-null only while the camera is open; it is null after terminateCamera or after a failed
     * open, which startScan treats as camera not ready.
     */
    private QRReaderHandler mQRReaderHandler;
    private volatile ScanState mScanState = ScanState.STOPPED;
    /**
     * Stored only by startScan on a device with a camera; until then publishComplete and
     * publishError drop every result.
     */
    private DeviceInfoReaderHandler mHandler;

    private DeviceInfoParser.ParseHandler mParseHandler = new DeviceInfoParser.ParseHandler() {
        @Override
        public void complete(DeviceInfo deviceInfo) {
            publishComplete(deviceInfo);
        }

        @Override
        public void error(DeviceInfoParser.ParseErrorCode errorCode) {
            // Translates the parser's error code through mErrorMap into the reader's own code
            // before reporting it.
            DeviceInfoReaderErrorCode ec = mErrorMap.get(errorCode);
            publishError(ec);
        }
    };

    private QRReaderHandler.DecodeCompleteHandler mDecodeCompleteHandler = new QRReaderHandler.DecodeCompleteHandler() {
        @Override
        public void complete(Result result) {
            DeviceInfoRawData rawData = null;
            try {
                // The same charset is given to QRReaderHandler in initCamera; ISO-8859-1 turns
                // each char in 0–255 into one byte of that value.
                String charset = "ISO-8859-1";
                Pattern pattern = Pattern.compile("^(?:http|https)://[^\\?]+\\?([^\\?]+)$");
                Matcher matcher = pattern.matcher(result.getText());
                byte[] bytes;
                if (matcher.find()) {
                    // The query is URL-safe Base64 without line breaks; malformed input throws
                    // IllegalArgumentException and is reported as INVALID_FORMAT.
                    bytes = Base64.decode(
                            matcher.group(1).getBytes(charset),
                            Base64.URL_SAFE | Base64.NO_WRAP);
                } else {
                    bytes = result.getText().getBytes(charset);
                }
                rawData = new DeviceInfoRawData(bytes, Charset.forName(charset));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
                publishError(DeviceInfoReaderErrorCode.INVALID_FORMAT);
                return;
            }
            // The parser reports back through mParseHandler, which forwards to publishComplete or
            // publishError.
            QRAndBLEDataParser qrAndBLEDataParser = new QRAndBLEDataParser(mParseHandler, rawData);
            qrAndBLEDataParser.parse();
        }
    };

    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Prevents opening the camera twice for the same surface.
            if (!mHasSurface) {
                mHasSurface = true;
                initCamera(holder);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only clears the flag; the camera itself is released by terminate.
            mHasSurface = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    };

    /**
     * REQUESTED means a scan is wanted but waits until initCamera has an open camera and a
     * handler.
     */
    enum ScanState {
        STOPPED,
        REQUESTED,
        STARTED,
    }

    /**
     * コンストラクタ
     *
     * @param activity QR読み取り用アクティビティクラス
     */
    public QRReader(QRActivity activity) {
        if (activity == null) {
            throw new IllegalArgumentException(ILLEGAL_ACTIVITY_MESSAGE);
        }
        mActivity = activity;
        activity.setQRReader(this);
        CameraManager.init(activity.getApplicationContext());
    }

    /**
     * コンストラクタ
     *
     * @param activity QR読み取り用アクティビティクラス
     */
    public QRReader(QRActivityInterfaceForInternal activity) {
        if (activity == null) {
            throw new IllegalArgumentException(ILLEGAL_ACTIVITY_MESSAGE);
        }
        mActivityForInternal = activity;
        mActivityForInternal.setQRReader(this);
        CameraManager.init(activity.getActivity().getApplicationContext());
    }


    /**
     * コンストラクタ
     *
     * @param activity QR読み取り用アクティビティクラス
     */
    public QRReader(QRAppCompatActivity activity) {
        if (activity == null) {
            throw new IllegalArgumentException(ILLEGAL_ACTIVITY_MESSAGE);
        }
        mActivity = activity;
        activity.setQRReader(this);
        CameraManager.init(activity.getApplicationContext());
    }

    /**
     * コンストラクタ
     *
     * @param activity QR読み取り用アクティビティクラス
     */
    public QRReader(QRFragmentActivity activity) {
        if (activity == null) {
            throw new IllegalArgumentException(ILLEGAL_ACTIVITY_MESSAGE);
        }
        mActivity = activity;
        activity.setQRReader(this);
        CameraManager.init(activity.getApplicationContext());
    }

    /**
     * 機器情報のスキャンを開始する。<br/>
     * <br/>
     *
     * @param handler スキャン完了時のハンドラ
     * @return true: スキャン開始した場合、false: 既にスキャンを開始している場合。
     */
    @Override
    public boolean startScan(DeviceInfoReaderHandler handler) {
        boolean ret = true;

        if (handler == null) {
            throw new IllegalArgumentException(ILLEGAL_HANDLER_MESSAGE);
        }

        // With neither a back nor a front camera the request fails at once with
        // UNSUPPORTED_MOBILE, the handler is not stored, and the method still returns true.
        boolean hasBackCamera = CameraManager.hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        boolean hasFrontCamera = CameraManager.hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);

        // ハンドラを登録し、まだ読み取り中でなければ読み取り開始。
        // (開始済みなのに再開始の場合は２重開始を教える為falseを返す）
        if (!hasBackCamera && !hasFrontCamera) {
            handler.error(DeviceInfoReaderErrorCode.UNSUPPORTED_MOBILE);
        } else {
            mHandler = handler;
            if ((mQRReaderHandler != null) && (mScanState != ScanState.STARTED)) {
                mQRReaderHandler.startPreviewAndDecode();
                mScanState = ScanState.STARTED;
            } else if (mQRReaderHandler != null && (mScanState == ScanState.STARTED)) {
                // スキャン開始中を返す
                ret = false;
            } else {
                // The camera is not open yet, so the request is remembered and initCamera starts
                // the scan once it opens. With the surface already up, the camera failed to open,
                // so it is tried again now.
                mScanState = ScanState.REQUESTED;
                if (mHasSurface) {
                    init();
                }
            }
        }

        return ret;
    }

    /**
     * 機器情報のスキャンを停止する。<br/>
     * <br/>
     */
    @Override
    public void stopScan() {
        // Set before terminate so that terminate does not demote it to REQUESTED; a later init
        // therefore does not resume scanning by itself.
        mScanState = ScanState.STOPPED;
        terminate();
    }

    /**
     * QRリーダーの開始時の初期化処理
     */
    void init() {
        // Takes the SurfaceView from whichever activity the constructor stored, preferring
        // mActivity.
        SurfaceView surfaceView;
        if (mActivity != null) {
            surfaceView = mActivity.getSurfaceView();
        } else {
            surfaceView = mActivityForInternal.getSurfaceView();
        }
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // An existing surface will not fire surfaceCreated again, so the camera is opened
        // directly; otherwise opening waits for the callback.
        if (mHasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(mSurfaceHolderCallback);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    /**
     * QRリーダーの終了時の終了処理
     */
    void terminate() {
        // Demoting STARTED to REQUESTED lets the next init or surfaceCreated restart decoding as
        // soon as the camera reopens.
        if (mScanState == ScanState.STARTED) {
            mScanState = ScanState.REQUESTED;
        }
        terminateCamera();
        if (!mHasSurface) {
            SurfaceView surfaceView;
            if (mActivity != null) {
                surfaceView = mActivity.getSurfaceView();
            } else {
                surfaceView = mActivityForInternal.getSurfaceView();
            }
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(mSurfaceHolderCallback);
        }
    }

    /**
     * カメラの初期化
     *
     * @param surfaceHolder サーフェイスホルダ
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            // Any failure leaves mQRReaderHandler null, so a later startScan with the surface up
            // tries again.
            CameraManager.get().openDriver(surfaceHolder);
        } catch (Exception ioe) {
            // Reported only when a scan is waiting; an init without a request fails silently.
            if (mScanState == ScanState.REQUESTED) {
                publishError(DeviceInfoReaderErrorCode.UNSUPPORTED_MOBILE);
            }
            return;
        }
        // An existing handler is reused. The QRReaderHandler constructor starts its decode thread
        // and the camera preview.
        if (mQRReaderHandler == null) {
            final Collection<BarcodeFormat> decodeFormats = EnumSet.of(BarcodeFormat.QR_CODE);
            mQRReaderHandler = new QRReaderHandler(mDecodeCompleteHandler, decodeFormats, "ISO-8859-1");
        }

        // 初期起動時のスキャン要求済み
        if (mScanState == ScanState.REQUESTED) {
            mQRReaderHandler.startPreviewAndDecode();
            mScanState = ScanState.STARTED;
        }
    }

    /**
     * カメラの終了処理
     */
    private void terminateCamera() {
        // Preview and the decode thread stop before the driver closes; nulling the handler makes
        // initCamera build a fresh one.
        if (mQRReaderHandler != null) {
            mQRReaderHandler.quitSynchronously();
            mQRReaderHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    /**
     * 機器情報の取得完了通知
     *
     * @param deviceInfo
     */
    private void publishComplete(DeviceInfo deviceInfo) {
        if (mHandler != null) {
            mHandler.complete(deviceInfo);
        }
    }

    /**
     * 機器情報の取得異常化通知
     *
     * @param errorCode
     */
    private void publishError(DeviceInfoReaderErrorCode errorCode) {
        if (mHandler != null) {
            mHandler.error(errorCode);
        }
    }
}
