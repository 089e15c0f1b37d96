/*
 * Connects Java to the native scanner and PDF libraries and turns a finished scan into output
 * files. The native library calls back into this object by method name: ScanPageCallBack once per
 * page to collect the image path and rotation, ErrorHandlerCallBack to record an error code, and
 * JobEndCallBack at the end. JobEndCallBack releases the handle and then posts one outcome to the
 * shared Handler: an error code, or a list of result paths. The paths come either from a PDF
 * conversion or from copying, renaming and rotating each page image. ScanJob must call
 * setIpAddress before the scan starts and may call setCancel while it runs; both set state that
 * the callbacks read.
 */
package com.velralio.smartprint.scan;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.cnst.Const;
import com.velralio.smartprint.discovery.SnmpUtil;
import com.velralio.smartprint.util.DataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanJni {
    // Load the scanner and PDF native libraries.
    static {
        // Both libraries load when the class initializes, so the native methods below can link; if
        // a library is missing, System.loadLibrary throws UnsatisfiedLinkError.
        System.loadLibrary("RScanLib");
        System.loadLibrary("hpdf");
    }

    private static final Logger logger = LoggerFactory.getLogger(ScanJni.class);

    /**
     * Set through setCancel by ScanJob.cancel; if it is true and no error was recorded,
     * JobEndCallBack posts no result message.
     */
    private boolean isCancel = false;

    /**
     * Set by ErrorHandlerCallBack; at job end it takes priority over both cancel and success.
     */
    private boolean isError = false;

    private Handler mHandler;

    /**
     * Holds the most recent code from ErrorHandlerCallBack; each later error replaces the earlier
     * one.
     */
    private int errNo;

    /**
     * Used only by ErrorHandlerCallBack, which queries the scanner over SNMP at this address.
     */
    private String ipAddress;

    /**
     * Rotation in degrees for each page, kept at the same index as imageList because
     * ScanPageCallBack appends to both together.
     */
    private List<Integer> rotateList = new ArrayList<Integer>();

    private List<String> imageList = new ArrayList<String>();

    /**
     * コンストラクタ。
     */
    public ScanJni(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * キャンセルの設定。
     */
    public void setCancel(boolean isCancel) {
        this.isCancel = isCancel;
    }

    /**
     * IPアドレスの設定。
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * JNIメソッド。
     * @param handle long
     * @param lpszImageFilePath String
     * @param lPageNum int
     * @param lRotationangle int
     */
    public void ScanPageCallBack(long handle, String lpszImageFilePath, int lPageNum, int lRotationangle) {
        logger.trace("ScanPageCallBack(int, String, int, int) - start");

        logger.info("handle=" + handle + ";pageNumber=" + lPageNum
                + ";nRotationAngle=" + lRotationangle);

        // The native library reports rotation in quarter turns, so 1 becomes 90 and 3 becomes 270.
        // Pages are stored in the order the callbacks arrive; lPageNum is only logged.
        rotateList.add(90 * lRotationangle);
        imageList.add(lpszImageFilePath);
        logger.trace("ScanPageCallBack(int, String, int, int) - end");
    }

    /**
     * JNIメソッド。
     * @param handle long
     * @param nErrNo int
     * @return void
     */
    public void ErrorHandlerCallBack(long handle, int nErrNo) {
        logger.trace("ErrorHandlerCallBack(int, int) - start");
        logger.error("nErrNo =" + nErrNo + ";handle=" + handle);
        // Only code 36608 is replaced: if SnmpUtil.fetchEnergyStatCurrent returns 1 the stored
        // code is 36855, and for any other value it is 8528. All other codes are kept as they are.
        if (nErrNo == IScanJob.ERROR_1_36608) {
            if (SnmpUtil.fetchEnergyStatCurrent(ipAddress) == 1) {
                errNo = IScanJob.ERROR_1_36855;
            } else {
                errNo = IScanJob.ERROR_1_8528;
            }
        } else {
            errNo = nErrNo;
        }
        // Once set, JobEndCallBack reports an error even if pages were already collected.
        isError = true;
        logger.trace("ErrorHandlerCallBack(int, int) - end");
    }

    /**
     * スキャンジョブ完了処理。
     * @param handle long
     */
    public void JobEndCallBack(long handle) {
        logger.trace("JobEndCallBack(int) - start");

        logger.info("handle=" + handle);
        // The handle is released before any result is processed, on every path, including error
        // and cancel.
        RScanLibFinalize(handle);
        if (this.isError) {
            mHandler.sendMessage(Message.obtain(mHandler, IScanJob.HANDLE_SCAN_END_ERROR,
                    Integer.valueOf(errNo)));
        } else {
            // A cancel without an error posts nothing here, because ScanJob.cancel has already
            // posted HANDLE_SCAN_CANCEL.
            if (!this.isCancel) {
                SharedPreferences sharedPreferencesTemp = MyApplication.getInstance().getSharedPreferences(
                        "scanPrefsTemp", 0);
                // Only the value "0" selects PDF; any other value, including the "" default when
                // the key is missing, takes the image branch.
                boolean saveAsPdf = "0".equals(sharedPreferencesTemp.getString(
                        "scanFileType", ""));
                try {
                    if (saveAsPdf) {
                        // PDF変換の場合
                        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                        String path = Const.SCAN_DATA_PATH_TEMP;
                        String fileName = df.format(new Date()) + ".pdf";
                        // PDFConvert receives only the name after the last '/' plus the directory
                        // in path, so "dir/p1.jpg" is passed as "p1.jpg". ScanJob gives the native
                        // scan this same temp directory for saving pages.
                        String[] imagesName = new String[imageList.size()];
                        for (int i = 0; i < imagesName.length; i++) {
                            String file = imageList.get(i);
                            imagesName[i] = file.substring(file.lastIndexOf("/") + 1);
                        }

                        int[] rotateint = new int[rotateList.size()];
                        for (int i = 0; i < rotateList.size(); i++) {
                            rotateint[i] = rotateList.get(i);
                        }

                        // The rotation array matches imagesName index by index, in degrees.
                        int convertResult = PDFConvert(path, imagesName, fileName, rotateint);
                        // The value 1 counts as success; any other result posts
                        // ERROR_NO_PDF_CONVERT, and the PDF is not copied.
                        if (convertResult == 1) {
                            List<String> pathList = new ArrayList<String>();
                            String pdfPath = path + "/" + fileName;
                            // The message carries the copy made under SCAN_DATA_PATH.
                            String distpath = Const.SCAN_DATA_PATH + "/" + fileName;
                            pathList.add(distpath);
                            boolean forceIsCopy = true;
                            DataManager.getInstance().copyfile(new File(pdfPath),
                                    new File(distpath), forceIsCopy);
                            mHandler.sendMessage(Message.obtain(mHandler, IScanJob.HANDLE_SCAN_END_NORMAL,
                                    pathList));
                        } else {
                            mHandler.sendMessage(Message.obtain(mHandler, IScanJob.HANDLE_SCAN_END_ERROR,
                                    Integer.valueOf(IScanJob.ERROR_NO_PDF_CONVERT)));
                        }
                    } else {
                        // jpeg、png変換の場合
                        List<String> imagePathList = new ArrayList<String>();
                        // zeroNum is the number of digits in the page count minus one. For 25
                        // pages, i=25 gives 25/10=2 so zeroNum becomes 1, then i=2 gives 0 and the
                        // loop ends. Zero pages give 0 and an empty list is posted.
                        int pageNum = imageList.size();
                        int zeroNum = 0;
                        for (int i = pageNum; i / 10 >= 1; i = i / 10) {
                            zeroNum++;
                        }
                        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                        // All pages share one timestamp to the second and differ only by the
                        // numbered suffix.
                        String baseName = df.format(new Date());
                        for (int i = 0; i < pageNum; i++) {
                            String name = baseName;
                            String path = imageList.get(i);
                            // With 25 pages (zeroNum 1), page 3 gets "_03" and page 12 gets "_12".
                            // The extension is always .jpg in this branch.
                            name += "_" + formatZero(i + 1, zeroNum);
                            String distpath = Const.SCAN_DATA_PATH + "/" + name + ".jpg";
                            boolean forceIsCopy = true;
                            // The page is copied before rotation, so rotateFile rewrites only the
                            // copy and the temp original keeps its unrotated image.
                            DataManager.getInstance().copyfile(new File(path),
                                    new File(distpath), forceIsCopy);
                            int retate = rotateList.get(i);
                            if (retate != 0) {
                                String resolution = sharedPreferencesTemp.getString(
                                        "scanResolutionDpi", "");
                                // The first attempt uses type 1, the smaller downsampling. Any
                                // Throwable, such as OutOfMemoryError, triggers one retry with
                                // type 2, which downsamples more. A second failure propagates to
                                // the catches below.
                                try {
                                    rotateFile(distpath, retate, 1, resolution);
                                } catch (Throwable ex) {
                                    logger.warn("JobEndCallBack(int)", ex);
                                    rotateFile(distpath, retate, 2, resolution);
                                }
                            }
                            imagePathList.add(distpath);
                        }
                        mHandler.sendMessage(Message.obtain(mHandler, IScanJob.HANDLE_SCAN_END_NORMAL,
                                imagePathList));
                    }
                } catch (Exception ex) {
                    logger.warn("JobEndCallBack(int)", ex);
                    mHandler.sendMessage(Message.obtain(mHandler, IScanJob.HANDLE_SCAN_END_ERROR,
                            Integer.valueOf(IScanJob.ERROR_OUT_OF_MEMORY)));
                } catch (OutOfMemoryError ex) {
                    logger.warn("JobEndCallBack(int)", ex);
                    mHandler.sendMessage(Message.obtain(mHandler, IScanJob.HANDLE_SCAN_END_ERROR,
                            Integer.valueOf(IScanJob.ERROR_OUT_OF_MEMORY)));
                }
            }
        }
        logger.trace("JobEndCallBack(int) - end");
    }

    /**
     * ファイルのフォーマットを設定する
     * @param index_ int
     * @param length_ int
     * @return String
     */
    private String formatZero(int index_, int length_) {
        logger.trace("formatZero(int, int) - start");
        if (length_ >= 3) {
            logger.trace("formatZero(int, int) - end");
            return "" + index_;
        }
        if (length_ >= 2) {
            if (index_ < 10) {
                logger.trace("formatZero(int, int) - end");
                return "00" + index_;
            }

            if (index_ >= 10 && index_ < 100) {
                logger.trace("formatZero(int, int) - end");
                return "0" + index_;
            }

            logger.trace("formatZero(int, int) - end");
            return "" + index_;
        }

        if (length_ >= 1) {
            if (index_ < 10) {
                logger.trace("formatZero(int, int) - end");
                return "0" + index_;
            } else {
                logger.trace("formatZero(int, int) - end");
                return "" + index_;
            }
        }

        logger.trace("formatZero(int, int) - end");
        return "" + index_;
    }

    /**
     * ファイル回転メソッド。
     * @param filepath String
     * @param rotate int
     * @throws Exception
     */
    public void rotateFile(String filepath, int rotate, int type, String scanResolution) throws Exception {
        logger.trace("rotateFile(String, int, int, String) - start");
        if (rotate > 0) {
            Matrix mat = new Matrix();
            mat.postRotate(rotate);
            Bitmap bmp = null;
            Bitmap bmp2 = null;
            OutputStream output = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // The bounds-only pass fills options with the image size and allocates no pixel
                // memory.
                BitmapFactory.decodeFile(filepath, options);
                int ratio = 1;
                // At 300, 400 or 600 dpi, type 1 samples by 2 and type 2 by 3. Any other
                // resolution samples by 1 and 2. A sample size of 2 halves both width and height.
                if ("600".equals(scanResolution) || "400".equals(scanResolution)
                        || "300".equals(scanResolution)) {
                    if (type == 1) {
                        ratio = 2;
                    } else {
                        ratio = 3;
                    }
                } else {
                    if (type == 1) {
                        ratio = 1;
                    } else {
                        ratio = 2;
                    }
                }

                options.inJustDecodeBounds = false;
                options.inSampleSize = ratio;
                bmp = BitmapFactory.decodeFile(filepath, options);

                // If decoding failed, bmp is null and the NullPointerException thrown here reaches
                // the caller, which may then retry with type 2.
                bmp2 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
                // The source file is opened for writing only after decoding has finished, because
                // opening it truncates the original image; it is then overwritten as JPEG at
                // quality 100.
                output = new FileOutputStream(filepath);
                bmp2.compress(Bitmap.CompressFormat.JPEG, 100, output);
            } catch (Exception e) {
                throw e;
            } finally {
                // Cleanup always runs: a close failure is only logged, and both bitmaps are
                // recycled so their pixel memory is freed even on error.
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ex) {
                        logger.warn("rotateFile(String, int, int, String) - exception ignored", ex);
                    }
                }

                if (bmp != null) {
                    bmp.recycle();
                }

                if (bmp2 != null) {
                    bmp2.recycle();
                }
            }
        }
        logger.trace("rotateFile(String, int, int, String) - end");
    }

    /**
     * JNIメソッド。<br>
     * スキャナーライブラリを使用初期化を行う。
     * @param szAddress String
     * @return long
     */
    public native long RScanLibInitialize(String szAddress);

    /**
     * JNIメソッド。<br>
     * スキャナーライブラリを使用終了処理を行う。
     * @param handle long
     */
    public native void RScanLibFinalize(long handle);

    /**
     * JNIメソッド。<br>
     * スキャン要求を行。
     * @param handle long
     * @param lpszFileSavePath String
     * @param lColor int
     * @param lResolution int
     * @param lSourceType int
     * @param lOriginalSide int
     * @param llongSide int
     * @param llateralswath int
     * @param lSurfaceXPositiondot int
     * @param lBackXPositiondot int
     * @param lAheadMode int
     * @param lOriginalType int
     * @param lLoginType int
     * @param lCodeSet int
     * @param lAuthMode int
     * @param UserID String
     * @param UserAccount String
     * @param UserPassword String
     * @param lpszPageCallBackName String
     * @param lpszErrorHandlerName String
     * @param lpszJobEndName String
     */
    public native void RScanLibScan(long handle, String lpszFileSavePath, int lColor, int lResolution, int lSourceType,
            int lOriginalSide, int llongSide, int llateralswath,
            int lSurfaceXPositiondot, int lBackXPositiondot, int lAheadMode, int lOriginalType,
            int lLoginType, int lCodeSet, int lAuthMode,
            String UserID, String UserAccount, String UserPassword,
            String lpszPageCallBackName, String lpszErrorHandlerName, String lpszJobEndName);

    /**
     * JNIメソッド。<br>
     * スキャンキャンセルを行う。
     * @param handle long
     */
    public native void RScanLibCancel(long handle);

    /**
     * JNIメソッド。<br>
     * PDF変換を行う。
     * @param filePath String
     * @param fileNames String[]
     * @param pdfName String
     * @param nRotationAngle int[]
     * @return int
     */
    public native int PDFConvert(String filePath, String[] fileNames, String pdfName, int[] nRotationAngle);
}
