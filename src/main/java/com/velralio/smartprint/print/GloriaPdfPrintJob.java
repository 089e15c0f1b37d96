/*
 * Prints one PDF (files[0]) either by sending the PDF itself behind a PJL header or by rendering
 * its pages to JPEG and sending what the native converter produces from them. start() runs
 * network, cancel and directory checks, reads the "isPrnSaved" preference into flag, and picks a
 * path from the device PDL value. On the direct path createFile writes the spool file and
 * printPdfDirect sends it. On the conversion path, for SMB, onConverted queues results and a
 * PrintTask thread appends each to one remote file in order; other protocols let the converter
 * send.
 */
package com.velralio.smartprint.print;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.pdf.PDFConvertWrap;
import com.velralio.smartprint.setting.HomeSetting;
import com.velralio.smartprint.setting.PrintPreviewSetting;
import com.velralio.smartprint.util.AppInfoUtil;
import com.velralio.smartprint.util.LocaleUtil;
import com.velralio.smartprint.widget.PdfInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints a PDF file: either a local file is created from the PJL header plus the PDF data and sent directly,
 * or the pages are converted to JPEG files and the converted print data is sent (LPR or CIFS).
 */
public class GloriaPdfPrintJob extends GloriaPrintJob implements ConvertListener {

    /** logger */
    private static final Logger logger = LoggerFactory.getLogger(GloriaPdfPrintJob.class);

    /**
     * Loaded from the "isPrnSaved" preference in start(); when true, stop() and finish() keep the
     * local directories instead of deleting them.
     */
    boolean flag = false;
    private SharedPreferences homePrefs;

    /**
     * Supplies the orientation of the start page and the document password that is written into
     * the PJL header.
     */
    private PdfInfo pdfInfo = null;

    /**
     * Lock object for the SMB branch of onConverted, so that callbacks update prnNum,
     * convertResults and convertFailed one at a time.
     */
    private byte[] waitLock = new byte[0];

    /**
     * Set when a conversion fails after the PrintTask has started, so the task stops waiting.
     */
    private volatile boolean convertFailed = false;
    /**
     * Converted results in arrival order, shared between onConverted, which adds, and PrintTask,
     * which reads by index on another thread; a Vector, so each add, size and get call is
     * synchronized.
     */
    private Vector<ConvertResult> convertResults = null;
    /**
     * JPEG pages produced by printRpcs; PrintTask uses the array length as the number of converted
     * results it must send before it finishes.
     */
    private String[] jpegFiles = null;

    /**
     * SMB connection used by the direct path and, on the conversion path, opened in printRpcs and
     * closed later by PrintTask or onConverted.
     */
    private CifsManager mCifsManager = null;
    private PDFConvertWrap mPdfConvertWrap = null;

    /**
     * convertResults is created here so that onConverted can add to it from the very first
     * callback.
     */
    public GloriaPdfPrintJob(JobMonitor jobMonitor, String[] files, DeviceInfo deviceInfo,PdfInfo pdfInfo) {
        super(jobMonitor, files, deviceInfo);

        this.pdfInfo = pdfInfo;

        convertResults = new Vector<ConvertResult>();
    }

    public void start(){
        logger.trace("start() - start");
        super.start();

        // The checks run in a fixed order with distinct outcomes: no network gives stop(0), a job
        // already cancelled gives finish(), and failing to create the local directories gives
        // stop(1); none of these reaches either print path.
        if (!checkServerNetwork()) {
            stop(0);
            logger.trace("start() - end");
            return;
        }

        if (isJobCancel) {
            finish();
            logger.trace("start() - end");
            return;
        }

        if (!createLocalDirectories()) {
            stop(1);
            logger.trace("start() - end");
            return;
        }

        Context mContext = MyApplication.getInstance();
        homePrefs = mContext.getSharedPreferences("homePrefs",
                mContext.MODE_PRIVATE);
        // Read before either path runs, because stop() and finish() consult it when they decide
        // whether to delete the local directories.
        flag = homePrefs.getBoolean("isPrnSaved", false);
        // A PDL value of 2 from the device selects sending the PDF as is; any other value goes
        // through JPEG conversion.
        if (isAvailablePdfDirect()) {// PDFDIRECT
            printPdfDirect();
        } else {
            printRpcs(mContext);
            logger.trace("start() - end");
            return;
        }
    }

    public void stop(int errorCode){
        logger.trace("stop(int) - start");
        super.stop(errorCode);
        // Releases the native converter on every stop, which covers the early returns in
        // printPdfDirect and printRpcs that skip their own free calls.
        PdlConverter.free();
        if (!flag) {
            deleteLocalDirectories();
        }
        logger.trace("stop(int) - end");
        return;
    }

    /**
     * 方法说明deleteLocalDirectories.
     */
    @Override
    public void finish() {
        logger.trace("finish() - start");
        super.finish();
        // Deletion is skipped when the saved-print preference is set, so the spooled files stay in
        // place after a finished job.
        if (!flag) {
            deleteLocalDirectories();
        }
        logger.trace("finish() - end");
    }

    /**
     * Builds the direct-print spool file prnDirPath + uuid + ".pdf": the PJL start command, one
     * PJL item per setting, the bytes of files[0] in 4096-byte chunks, then the end command.
     * Returns that path, or "" when an IOException occurs (including a missing file or an
     * unsupported encoding); printPdfDirect treats "" as stop(1).
     */
    private String createFile() {

        logger.trace("createFile() - start");

        String jobPdf = "";


        String uuid = getUuid();
        jobPdf = prnDirPath + uuid + ".pdf";

        String iniDir="/data/data/com.velralio.smartprint/lib";
        String libPath = AppInfoUtil.getNativeLibraryDir();
        // GetPJL and the start and end commands need the native converter initialised; the finally
        // block frees it whatever the outcome.
        PdlConverter.init(iniDir,libPath);

        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            File dopfile=new File(jobPdf);
            fos = new FileOutputStream(dopfile);
            logger.info("write start.");
            //写pjl头
            fos.write(PdlConverter.GetStartCommand().getBytes());
            PrintPreviewSetting mPrintPreviewSetting = new PrintPreviewSetting();
            /*
             * colour
             */
            int ePJL_COLOR = mPrintPreviewSetting.getPrintColor();
            // The first GetPJL argument selects the PJL item, the second carries a numeric value
            // and the third a string value or null; the block comments above each call name the
            // item.
            fos.write(PdlConverter.GetPJL(0, ePJL_COLOR, null).getBytes());
            logger.info("ePJL_COLOR : " + ePJL_COLOR);

            /*
             * Number of copies
             */
            int ePJL_QTY = mPrintPreviewSetting.getCopies();
            fos.write(PdlConverter.GetPJL(2, ePJL_QTY, null).getBytes());
            logger.info("ePJL_QTY : " + ePJL_QTY);

            /*
             * both sides or one side
             */
            int ePJL_Duplex=0;//单面
            int ePJL_DUPLEX_BINDING=0;
            ePJL_Duplex=mPrintPreviewSetting.getDuplex();
            // Simplex writes the duplex item with 0 and a binding of 0 right here; duplex writes 1
            // and leaves the binding to the layout block below, which sees the value after the
            // orientation swap.
            if(ePJL_Duplex==0){
                fos.write(PdlConverter.GetPJL(3, 0, null).getBytes());
                fos.write(PdlConverter.GetPJL(4, ePJL_DUPLEX_BINDING, null).getBytes());
                logger.info("ePJL_DUPLEX : " + 0);
            }else{
                fos.write(PdlConverter.GetPJL(3, 1, null).getBytes());
                logger.info("ePJL_DUPLEX : " + 1);
            }

            /* Duplex */
            int currPage = Integer.parseInt(mPrintPreviewSetting.getFromForPage());
            int orientation = pdfInfo.getOrientation(currPage);
            // For a start page with orientation 0, the duplex values 1 and 2 swap, so the binding
            // is worked out as if the page were turned; 0 stays 0. Example: a duplex setting of 1
            // becomes 2.
            if (orientation == 0) {
                if (ePJL_Duplex == 1) {
                    ePJL_Duplex = 2; // 上下装订
                } else if (ePJL_Duplex == 2) {
                    ePJL_Duplex = 1; // 左右装订
                }
            }

            /* nup */
            int ePJL_NUP = 0;
            //判断Layout设置是否为单面
            if (mPrintPreviewSetting.getLayout() == 0) {
                ePJL_NUP = 1;
                fos.write(PdlConverter.GetPJL(5,
                        ePJL_NUP, null).getBytes());
                logger.info("ePJL_NUP : " + ePJL_NUP);
                if (ePJL_Duplex == 1 ) {
                    ePJL_DUPLEX_BINDING = 0;
                    fos.write(PdlConverter.GetPJL(4,
                            ePJL_DUPLEX_BINDING, null).getBytes());
                    logger.info("PJL_BINDING : " + ePJL_DUPLEX_BINDING);
                } else if (ePJL_Duplex == 2) {
                    ePJL_DUPLEX_BINDING = 2;
                    fos.write(PdlConverter.GetPJL(4,
                            ePJL_DUPLEX_BINDING, null).getBytes());
                    logger.info("PJL_BINDING : " + ePJL_DUPLEX_BINDING);
                }
            } else {
                ePJL_NUP = 2;
                fos.write(PdlConverter.GetPJL(5,
                        ePJL_NUP, null).getBytes());
                if (ePJL_Duplex == 1 ) {
                    ePJL_DUPLEX_BINDING = 2;
                    fos.write(PdlConverter.GetPJL(4,
                            ePJL_DUPLEX_BINDING, null).getBytes());
                    logger.info("PJL_BINDING : " + ePJL_DUPLEX_BINDING);
                } else if (ePJL_Duplex == 2) {
                    ePJL_DUPLEX_BINDING = 0;
                    fos.write(PdlConverter.GetPJL(4,
                            ePJL_DUPLEX_BINDING, null).getBytes());
                    logger.info("PJL_BINDING : " + ePJL_DUPLEX_BINDING);
                }
                logger.info("ePJL_NUP : " + ePJL_NUP);
            }

            /* tray */
            int ePJL_TRAY = mPrintPreviewSetting.getTray();
            fos.write(PdlConverter.GetPJL(8, ePJL_TRAY, null).getBytes());
            logger.info("ePJL_TRAY : " + ePJL_TRAY);


            /* jobType */
            int ePJL_JOBTYPE = mPrintPreviewSetting.getJobType();
            fos.write(PdlConverter.GetPJL(9, ePJL_JOBTYPE, null).getBytes());
            logger.info("ePJL_JOBTYPE : " + ePJL_JOBTYPE);


            HomeSetting mHomeSetting = new HomeSetting();

            /* user name */
            String userName = mHomeSetting.getUser() ;
            // An empty user name writes no item at all.
            if (!TextUtils.isEmpty(userName)) {
                fos.write(PdlConverter.GetPJL(11, 0, userName).getBytes());
            }

            /* password */
            if (ePJL_JOBTYPE == 1) {
                String password = mHomeSetting.getPassword();
                if (!TextUtils.isEmpty(password)) {
                    fos.write(PdlConverter.GetPJL(10, 0, password).getBytes());
                }
            }


			/* print pages */
            String toPage = mPrintPreviewSetting.getToForPage();
            // A missing end page means up to page 1000; with a start page of "3" the range sent is
            // "3-1000".
            if (toPage == null || "".equals(toPage)) {
                toPage = "1000";
            }
            String ePJL_PRINTPAGES = mPrintPreviewSetting.getFromForPage() + "-" + toPage;
            fos.write(PdlConverter.GetPJL(14, 0, ePJL_PRINTPAGES).getBytes());
            logger.info("ePJL_PRINTPAGES : " + ePJL_PRINTPAGES);

            /* FITTOPAGESIZE */
            int ePJL_FITTOPAGESIZE = mPrintPreviewSetting.getPaperSize();
            fos.write(PdlConverter.GetPJL(16, ePJL_FITTOPAGESIZE, null).getBytes());
            logger.info("ePJL_FITTOPAGESIZE : " + ePJL_FITTOPAGESIZE);


            // charset

            PdlInfo.E_CHARSET charset = null;
            // The charset enum's ordinal goes into the charset item, and its toString() is used as
            // the Java encoding name for the host, printer, job name and PDF password strings that
            // follow.
            if (LocaleUtil.isLanguageJapanese()) {
                charset = PdlInfo.E_CHARSET.eCHAR_CODE_SJIS;
            } else {
                charset = PdlInfo.E_CHARSET.eCHAR_CODE_EUSTD;
            }
            int charVal = charset.ordinal();
            fos.write(PdlConverter.GetPJL(17, charVal, null).getBytes());
            logger.info("charset : " + charset);

            String charsetName = charset.toString();
            /* host name */
            String hostName = decideHostName();
            // An UnsupportedEncodingException here falls through to the IOException catch, and the
            // method returns "".
            fos.write(PdlConverter.GetPJL(18, 0, hostName).getBytes(charsetName));

            /* host login name  */
            String hostLoginName = decideHostLoginName();
            fos.write(PdlConverter.GetPJL(19, 0, hostLoginName).getBytes(charsetName));

            /* host printer name  */
            String hostPrinterName = deviceInfo.name;
            fos.write(PdlConverter.GetPJL(20, 0, hostPrinterName).getBytes(charsetName));

            // job name
            File dataPdf = new File(files[0]);
            String jobName = dataPdf.getName();
            // Only the job name has its own fallback: with an unsupported encoding it is rewritten
            // in the platform default encoding and the header continues.
            try {
                fos.write(PdlConverter.GetPJL(21, 0, jobName).getBytes(charsetName));
            } catch (UnsupportedEncodingException e) {
                logger.warn("createFile()", e);
                e.printStackTrace();
                fos.write(PdlConverter.GetPJL(21, 0, jobName).getBytes());
            }

            // user infor
            if (mHomeSetting.getAuther()) {
                String authUserName = mHomeSetting.getLoginName() ;
                String authPassword = PdlConverter.encryptPassword(mHomeSetting.getLoginPassword(), authUserName, "");
                if (!TextUtils.isEmpty(authUserName)) {
                    fos.write(PdlConverter.GetPJL(12, 0, authUserName).getBytes());
                }
                // The check is on the raw login password, so an empty password writes no password
                // item even though an encrypted value was computed.
                if (!TextUtils.isEmpty(mHomeSetting.getLoginPassword())) {
                    fos.write(PdlConverter.GetPJL(13, 0, authPassword).getBytes());
                }
                fos.write(PdlConverter.GetPJL(22, charVal, null).getBytes());
                fos.write(PdlConverter.GetPJL(23, charVal, null).getBytes());
                fos.write(PdlConverter.GetPJL(24, 2, null).getBytes());
                fos.write(PdlConverter.GetPJL(25, 0, null).getBytes());
            } else {
                String userCode = mHomeSetting.getUserCode();
                if (!TextUtils.isEmpty(userCode)) {
                    fos.write(PdlConverter.GetPJL(26, 0, userCode).getBytes());
                }
            }


            fos.write(PdlConverter.GetPJL(28, 0, null).getBytes());
            fos.write(PdlConverter.GetPJL(29, 0, null).getBytes());

            //加上订书钉设置

            int staple = 0;
            staple = mPrintPreviewSetting.getStaple();
            logger.info("staple = " + staple);
            fos.write(PdlConverter.GetPJL(31, staple, null).getBytes());
            //加密文档时，发送pdf密码
            if (pdfInfo.getPassword() != null) {
                fos.write(PdlConverter.GetPJL(32, 0, pdfInfo.getPassword()).getBytes(charsetName));

            }

            //加上产品ID

            fos.write(PdlConverter.GetPJL(34, PdlInfo.E_SMARTDEVICE_APL_PRODUCT_ID.SDP.getValue(), null).getBytes());

            // Logged as the enter-language item; it is the last item written before the raw PDF
            // bytes.
            fos.write(PdlConverter.GetPJL(15, 2, null).getBytes());
            logger.info("ePJL_ENTER_LANGUAGE : " + 2);

            byte[] buffer = new byte[4096];
            int count = -1;

            logger.info("write file start.");
            fis = new FileInputStream(dataPdf);
            // A cancel stops the copy between chunks, but the end command is still written and the
            // path returned; printPdfDirect checks isJobCancel again before sending.
            while ((count = fis.read(buffer)) != -1){
                if (isJobCancel) {
                    logger.error("break.");
                    break;
                }
                fos.write(buffer, 0, count);
                fos.flush();
            }
            logger.info("write file end.");

            //PJL尾
            fos.write(PdlConverter.GetEndCommand().getBytes());


            fos.flush();

            fos.close();
            fis.close();
            logger.info("write end.");

        } catch (FileNotFoundException e) {
            logger.warn("createFile()", e);
            e.printStackTrace();
            jobPdf = "";
        } catch (UnknownHostException e) {
            logger.warn("createFile()", e);
            e.printStackTrace();
            jobPdf = "";
        } catch (IOException e) {
            logger.warn("createFile()", e);
            e.printStackTrace();
            jobPdf = "";
        } finally {
            // The streams are closed again here so that a failure partway through still releases
            // them; closing an already closed stream has no effect.
            PdlConverter.free();
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                logger.warn("createFile()", e);
            }
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                logger.warn("createFile()", e);
            }
            logger.info("create pdf end.");
        }

        logger.trace("createFile() - end");
        return jobPdf;
    }

    /**
     * Sends the spool file from createFile. A failed file gives stop(1), and a cancel before
     * sending gives finish(). Otherwise SMB writes the file to the queue share, and any other
     * protocol hands it to PdlConverter.gloriaPdfSend, where 0 means success.
     */
    private void printPdfDirect() {
        logger.trace("printPdfDirect() - start");
        // PdlConverter初始化
        String iniDir="/data/data/com.velralio.smartprint/lib";
        String libPath = AppInfoUtil.getNativeLibraryDir();
        PdlConverter.init(iniDir, libPath);

        String destPath = createFile();
        if (!TextUtils.isEmpty(destPath)) {
            if (!isJobCancel) {
                endCancel();
                // The SMB steps run as init, connect, createFile, putFile. Teardown runs in
                // reverse (delete on a write failure, closeHandle, disconnect, release), covering
                // the steps that had succeeded.
                if (DeviceInfo.SMB == gloriaInfo.getPrintProtocol()) {
                    mCifsManager = new CifsManager();
                    //cifsnq初始化
                    if (!mCifsManager.init()) {
                        stop(1);
                        logger.error("libcifsnq init error");
                        return;
                    }
                    // connect returns -1 or -2 on failure, which map to stop codes 3 and 1; any
                    // other value is taken as connected.
                    int connectValue = mCifsManager.connect(gloriaInfo.getDomainName(), gloriaInfo.getIp(), gloriaInfo.getQueueName(), gloriaInfo.getUserName(), gloriaInfo.getUserPassword());
                    //cifsnq接続
                    if (-1 == connectValue) {
                        //cifsnq開放
                        mCifsManager.release();
                        //スプールの停止
                        stop(3);
                        logger.error("connect error");
                        return;
                    }
                    if (-2 == connectValue) {
                        //cifsnq開放
                        mCifsManager.release();
                        //スプールの停止
                        stop(1);
                        logger.error("connect error");
                        return;
                    }
                    // The remote file is named after the local spool file, so it keeps the same
                    // uuid-based name.
                    File dataPdf = new File(destPath);
                    String fileName = dataPdf.getName();
                    //cifsnq ファイル作成
                    if (0 == mCifsManager.createFile(fileName)) {
                        //cifsnq切断
                        mCifsManager.disconnect();
                        //cifsnq開放
                        mCifsManager.release();
                        //スプールの停止
                        stop(1);
                        logger.error("createFile error");
                        return;
                    }
                    //cifsnq ファイル書込み
                    if (!mCifsManager.putFile(destPath)) {
                        //cifsnq ファイル削除
                        mCifsManager.deleteFile(fileName);
                        //cifsnq ファイルclose
                        mCifsManager.closeHandle();
                        //cifsnq切断
                        mCifsManager.disconnect();
                        //cifsnq開放
                        mCifsManager.release();
                        //スプールの停止
                        stop(1);
                        logger.error("putFile error");
                        return;
                    }
                    //cifsnq ファイルclose
                    mCifsManager.closeHandle();
                    //cifsnq切断
                    mCifsManager.disconnect();
                    //cifsnq開放
                    mCifsManager.release();
                    finish();

                } else {
                    //PDF发送处理
                    if (PdlConverter.gloriaPdfSend(destPath, gloriaInfo) == 0) {
                        finish();
                    } else {
                        stop(1);
                    }
                }

            } else {
                finish();
            }
        } else {
            stop(1);
        }

        // Runs after finish() or stop(); the early returns above rely on stop() freeing the
        // converter instead.
        PdlConverter.free();
        logger.trace("printPdfDirect() - end");
    }

    /**
     * Gathers the same print settings that createFile writes as PJL into a PdlInfo for the JPEG
     * conversion path. Duplex is mapped without the orientation swap: 0 gives duplex 0 with no
     * binding, 1 gives duplex 1 with binding 0, and any other value gives duplex 1 with binding 2.
     * The start-page orientation is stored instead, with 1 kept and anything else stored as 0.
     */
    private PdlInfo initPdlInfo() {
        logger.trace("initPdlInfo(PdlInfo) - start");
        PrintPreviewSetting mPrintPreviewSetting = new PrintPreviewSetting();
        PdlInfo pdlInfo = new PdlInfo();
        int staple = 0;
        staple = mPrintPreviewSetting.getStaple();
        pdlInfo.setStaple(staple);
        logger.info("staple : " + staple);
        int paperSize = mPrintPreviewSetting.getPaperSize();
        pdlInfo.setPaperSize(paperSize);
        logger.info("paperSize : " + paperSize);
        int jobType = mPrintPreviewSetting.getJobType();
        pdlInfo.setJobType(jobType);
        logger.info("jobType : " + jobType);
        int color = mPrintPreviewSetting.getPrintColor();
        pdlInfo.setColor(color);
        logger.info("color : " + color);
        if (mPrintPreviewSetting.getLayout() == 0) {
            pdlInfo.setNup(1);
            logger.info("Nup : " + 1);
        } else {
            pdlInfo.setNup(2);
            logger.info("Nup : " + 2);

        }

        int tray = mPrintPreviewSetting.getTray();
        pdlInfo.setTray(tray);
        logger.info("tray : " + tray);
        int copies = mPrintPreviewSetting.getCopies();
        pdlInfo.setCopies(copies);
        logger.info("copies : " + copies);
        // The start page must be numeric, as in createFile.
        int currPage = Integer.parseInt(mPrintPreviewSetting.getFromForPage());
        pdlInfo.setStartPage(currPage);
        // As in createFile, an empty end page is taken as "1000".
        String toPageSetting = mPrintPreviewSetting.getToForPage();
        if (toPageSetting == null || "".equals(toPageSetting)) {
            toPageSetting = "1000";
        }
        // parseInt also throws here if a non-empty end page is not numeric.
        int toPage = Integer.parseInt(toPageSetting);
        pdlInfo.setEndPage(toPage);
        int orientation = pdfInfo.getOrientation(currPage);
        if (1 == orientation) {
            pdlInfo.setOrientation(1);
            logger.info("Orientation : " + 1);
        } else {// 横置
            pdlInfo.setOrientation(0);
            logger.info("Orientation : " + 0);
        }

        if (mPrintPreviewSetting.getDuplex() == 0) {
            pdlInfo.setDuplex(0);
            logger.info("Duplex : " + 0);

        } else {
            pdlInfo.setDuplex(1);
            logger.info("Duplex : " + 1);
            // binding
            if (mPrintPreviewSetting.getDuplex() == 1) {
                pdlInfo.setBinding(0);
                logger.info("Binding : " + 0);
            } else {
                pdlInfo.setBinding(2);
                logger.info("Binding : " + 2);
            }

        }

        HomeSetting mHomeSetting = new HomeSetting();
        // Unlike createFile, the user name is stored even when it is empty.
        pdlInfo.setUserName(mHomeSetting.getUser());
        if (mPrintPreviewSetting.getJobType() == 1) {
            pdlInfo.setPassword(mHomeSetting.getPassword());
        }

        File dataPdf = new File(files[0]);
        String localPdf = dataPdf.getName();
        pdlInfo.setJobName(localPdf);
        PdlInfo.E_CHARSET charset = null;
        if (LocaleUtil.isLanguageJapanese()) {
            charset = PdlInfo.E_CHARSET.eCHAR_CODE_SJIS;
        } else {
            charset = PdlInfo.E_CHARSET.eCHAR_CODE_EUSTD;
        }
        pdlInfo.setHostCharset(charset);
        pdlInfo.setHostName(decideHostName());
        pdlInfo.setHostLoginName(decideHostLoginName());
        pdlInfo.setHostPrinterName(deviceInfo.name);

        // Makes the same authentication choice as createFile: login name, encrypted password and
        // charsets when authentication is on, otherwise only the user code.
        if (mHomeSetting.getAuther()) {
            pdlInfo.setAuthUserName(mHomeSetting.getLoginName());
            pdlInfo.setAuthUserNameCharset(charset);
            String pwd = PdlConverter.encryptPassword(
                    mHomeSetting.getLoginPassword(),
                    mHomeSetting.getLoginName(), "");
            pdlInfo.setAuthPassword(pwd);
            pdlInfo.setAuthPasswordCharset(charset);
            pdlInfo.setAuthEncryptSetting(2);
            pdlInfo.setAuthEncryptMethod(0);
        } else {
            pdlInfo.setUserCode(mHomeSetting.getUserCode());
        }

        logger.trace("initPdlInfo(PdlInfo) - end");
        return pdlInfo;

    }

    /**
     * Renders the page range from initPdlInfo to JPEG files in jpegDirPath, then starts the native
     * conversion with this object as callback. For SMB the share connection is opened first and
     * stays open for PrintTask. For other protocols startConvertAndLprSend both converts and
     * sends, reporting through onConverted.
     */
    private void printRpcs(Context mContext) {
        logger.trace("printRpcs(Context) - start");
        PdlInfo pdlInfo = initPdlInfo();

        File pdfFile = new File(files[0]);
        String pdfFilePath = pdfFile.getPath();
        int currPage = pdlInfo.getStartPage();
        int toPage = pdlInfo.getEndPage();

        mPdfConvertWrap = new PDFConvertWrap(pdfFilePath, mContext);
        jpegFiles = mPdfConvertWrap.convertPdfToJpg(jpegDirPath,
                currPage, toPage, pdfInfo);
        // A null array from convertPdfToJpg means rendering failed; the job stops with code 1
        // before the converter is initialised.
        if (jpegFiles == null) {
            stop(1);
            logger.error("convertPdfToJpg error");
        } else {
            String iniDir="/data/data/com.velralio.smartprint/lib";
            String libPath = AppInfoUtil.getNativeLibraryDir();
            PdlConverter.init(iniDir, libPath);

            // Must be registered before either convert call, since results and completion arrive
            // only through onConverted.
            PdlConverter.setCallback(this);
            // 转换
            if (DeviceInfo.SMB == gloriaInfo.getPrintProtocol()) {
                mCifsManager = new CifsManager();
                //cifsnq初始化
                if (!mCifsManager.init()) {
                    stop(1);
                    logger.error("libcifsnq init error");
                    return;
                }
                int connectValue = mCifsManager.connect(gloriaInfo.getDomainName(), gloriaInfo.getIp(), gloriaInfo.getQueueName(), gloriaInfo.getUserName(), gloriaInfo.getUserPassword());
                //cifsnq接続
                if (-1 == connectValue) {
                    //cifsnq開放
                    mCifsManager.release();
                    //スプールの停止
                    stop(3);
                    logger.error("connect error");
                    return;
                }
                if (-2 == connectValue) {
                    //cifsnq開放
                    mCifsManager.release();
                    //スプールの停止
                    stop(1);
                    logger.error("connect error");
                    return;
                }

                // A cancel seen after connecting closes the connection, frees the converter and
                // finishes without converting.
                if (isJobCancel) {
                    //cifsnq切断
                    mCifsManager.disconnect();
                    //cifsnq開放
                    mCifsManager.release();
                    PdlConverter.free();
                    finish();
                } else {
                    // Each result the converter reports reaches onConverted, which queues it for
                    // PrintTask.
                    startConvert(0, jpegFiles, prnDirPath, getUuid(),
                            privateDirPath, workingDirPath, pdlInfo);
                }

            } else {
                if (isJobCancel) {
                    PdlConverter.free();
                    finish();
                } else {
                    startConvertAndLprSend(0, jpegFiles, prnDirPath, getUuid(),
                            privateDirPath, workingDirPath, pdlInfo, gloriaInfo);
                }
            }
            logger.trace("printRpcs(Context) - end");
        }

    }

    /**
     * {@inheritDoc}
     *
     * @see ConvertListener#onConverted(ConvertResult)
     */
    @Override
    public void onConverted(ConvertResult result) {
        logger.trace("onConverted(ConvertResult) - start");
        if (DeviceInfo.SMB == gloriaInfo.getPrintProtocol()) {
            // convertグローバル変数待ち状態へ
            synchronized (waitLock) {

                prnNum++;
                if (isJobCancel) {
                    // The converter is told to cancel on every callback after a cancel. Only when
                    // prnNum has just reached 1, before any PrintTask exists, is the job torn down
                    // here; later cancelled callbacks fall through and are handled as results.
                    PdlConverter.setIsCancle(1);
                    if (prnNum == 1) {
                        mCifsManager.disconnect();
                        mCifsManager.release();
                        stop(1);
                        isJobCancelDone = true;

                        // 直接返回
                        return;
                    }
                }
                int resultCode = result.getErrorCode();
                logger.info("resultCode :" + resultCode);
                if (resultCode != ConvertResult.CODE_SUCCESS && ConvertResult.CODE_PRINT_CANCLE != resultCode) {
                    logger.info("convert failed, stop the task!");
                    // With nothing queued, PrintTask has not started, so this thread closes the
                    // connection. Otherwise convertFailed lets PrintTask send what is queued, then
                    // delete the remote file and close the connection.
                    if (convertResults.isEmpty()) {
                        mCifsManager.disconnect();
                        mCifsManager.release();
                    } else {
                        convertFailed = true;
                    }
                    stop(1);
                } else {
                    convertResults.add(result);
                    // the first converted result starts the sending thread
                    if (convertResults.size() == 1) {
                        // PrintTask receives the first result's code; if that code is
                        // CODE_PRINT_CANCLE, no data is sent and the task only closes the handle
                        // and connection and finishes.
                        new Thread(new PrintTask(resultCode)).start();
                    }
                }
            }
        } else {
            int resultCode = result.getErrorCode();
            logger.info("resultCode :" + resultCode);
            // On this path the converter sends the data itself, so this code means the whole job
            // was sent.
            if (ConvertResult.CODE_GLORIA_SEND_SUCCESS == resultCode) {
                endCancel();
                PdlConverter.free();
                finish();
            } else if (ConvertResult.CODE_PRINT_CANCLE == resultCode) {
                PdlConverter.free();
                finish();
            } else if (resultCode != ConvertResult.CODE_SUCCESS && ConvertResult.CODE_GLORIA_SENDONE_OK != resultCode) {
                logger.info("convert failed, stop the task!");
                stop(1);
            }
        }
        logger.trace("onConverted(ConvertResult) - end");
    }


    /**
     * Appends converted files to one remote SMB file in queue order, on its own thread started by
     * onConverted.
     */
    class PrintTask implements Runnable {
        String methodName = "PrintTask";
        /**
         * Code of the first result, fixed when the task is created; a cancel code here skips
         * sending entirely.
         */
        private int resultState;

        public PrintTask(int resultSt) {
            resultState = resultSt;
        }

        @Override
        public void run() {
            logger.trace("run() - start");
            // The remote file takes its name from the first result's prn file; every queued file,
            // that one included, is written into this single open file.
            String prnPath = convertResults.get(0).getPrnPath();
            File dataPrnFile = new File(prnPath);
            String prnFileName = dataPrnFile.getName();
            // A non-zero return from createFile means the remote file is open.
            if (0 != mCifsManager.createFile(prnFileName)) {
                int i = 0;
                // waits until each converted result is available, then sends it
                while (i != jpegFiles.length && ConvertResult.CODE_PRINT_CANCLE != resultState) {
                    // convertFailed with every queued result already sent means nothing more will
                    // come, so the partial remote file is deleted and the connection closed;
                    // onConverted has already called stop(1).
                    if (convertFailed && i >= convertResults.size()) {
                        mCifsManager.deleteFile(prnFileName);
                        mCifsManager.closeHandle();
                        mCifsManager.disconnect();
                        mCifsManager.release();
                        return;
                    }
                    if (i < convertResults.size()) {
                        prnPath = convertResults.get(i).getPrnPath();
                        if (!mCifsManager.putFile(prnPath)) {
                            //cifsnq ファイル削除
                            mCifsManager.deleteFile(prnFileName);
                            //cifsnq ファイルclose
                            mCifsManager.closeHandle();
                            //cifsnq切断
                            mCifsManager.disconnect();
                            //cifsnq開放
                            mCifsManager.release();
                            //スプールの停止
                            stop(1);
                            logger.error("putFile error");
                            return;
                        }
                        int convertResult = convertResults.get(i).getErrorCode();
                        // A cancelled result is still written, then the remote file is deleted and
                        // the loop ends, leading to the normal close and finish below.
                        if(ConvertResult.CODE_PRINT_CANCLE == convertResult){
                            //ファイル削除
                            mCifsManager.deleteFile(prnFileName);
                            break;
                        }
                        i++;
                        logger.info("the last file was sent : " + i);
                    }

                }
                //cifsnq ファイルclose
                mCifsManager.closeHandle();
                //cifsnq切断
                mCifsManager.disconnect();
                //cifsnq開放
                mCifsManager.release();
                // Reached after all pages are sent or after a cancel; on the SMB conversion path
                // the converter is freed here once sending is over.
                PdlConverter.free();
                finish();
                logger.trace("run() - end");
            } else {
                //cifsnq切断
                mCifsManager.disconnect();
                //cifsnq開放
                mCifsManager.release();
                //スプールの停止
                stop(1);
                logger.error("createFile error");
            }
        }

    }

    /**
     * Only an exact 2 counts; every other PDL value sends the job through printRpcs.
     */
    private boolean isAvailablePdfDirect() {
        return 2 == deviceInfo.getPdl(true);
    }


}
