/*
 * Sends a PDF print job to a printer over a raw socket on port 9100, in one of two ways chosen in
 * start() by the printer's PDL value. When that value is 2, printPdfDirect opens one socket per
 * input file and streams a start command, a PJL header built by getPjl from the saved print and
 * home settings, the raw file bytes and an end command. Otherwise printOtherPdl renders the chosen
 * page range of the first file to JPEGs, opens one shared socket and starts a native conversion
 * whose per-page results arrive through onConverted. The first queued result starts a PrintTask
 * thread that copies each converted file to the shared socket in arrival order, while onConverted
 * keeps appending results under waitLock. The paths end in finish() or stop(), which delete the
 * local working directories unless the saved-output preference is set.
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
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own ConvertListener: printOtherPdl registers this object with
 * PdlConverter.setCallback, so converter results come back through onConverted.
 */
public class PdfDirectPrintJob extends PrintJob implements ConvertListener {
    private final static Logger logger = LoggerFactory.getLogger(PdfDirectPrintJob.class);
    protected Socket mSocket = null;
    /**
     * Read from the isPrnSaved preference in start(); when true, stop() and finish() leave the
     * local directories, and so the converted files, on disk.
     */
    boolean prnSaved = false;
    /**
     * Zero-length array used only as the monitor that serialises onConverted callbacks, so the
     * prnNum count and the first-result check stay consistent.
     */
    private byte[] waitLock = new byte[0];
    /**
     * Results of successful or cancelled conversions in callback order; PrintTask reads it by
     * index without taking waitLock, relying on Vector's own synchronised methods.
     */
    private Vector<ConvertResult> convertResults = null;
    /**
     * Set by printOtherPdl to the JPEG list, collated when collating applies; its length is the
     * number of results PrintTask waits for.
     */
    private String[] jpegFiles = null;
    private PDFConvertWrap mPdfConvertWrap = null;
    /**
     * Output stream of the shared socket opened by initSocket, written only by PrintTask and
     * closed by stopSocket.
     */
    private OutputStream mOutputStream = null;
    /**
     * Running total of bytes copied to the printer by PrintTask across all converted files; it is
     * only ever added to.
     */
    private long readBytes = 0;
    private SharedPreferences homePrefs;
    private PdfInfo pdfInfo;
    /**
     * Set when a conversion or a send fails, so PrintTask stops the job instead of finishing it.
     */
    private volatile boolean jobFailed = false;


    public PdfDirectPrintJob(JobMonitor jobMonitor, String[] files, DeviceInfo deviceInfo, PdfInfo pdfInfo) {
        super(jobMonitor, files, deviceInfo);
        this.pdfInfo = pdfInfo;
        convertResults = new Vector<>();
    }

    @Override
    public void start() {
        logger.trace("start() - start");
        super.start();

        // Error code 0 is passed for failed network checks and failed connections; every other
        // stop call in this file passes 1.
        if (!checkNetwork()) {
            stop(0);
            logger.trace("start() - end");
            return;
        }

        // A job cancelled before any work starts ends through finish(), not stop().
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

        // The preference is read before either path runs because both end in stop() or finish(),
        // which consult prnSaved.
        Context c = MyApplication.getInstance();
        homePrefs = c.getSharedPreferences("homePrefs", Context.MODE_PRIVATE);
        prnSaved = homePrefs.getBoolean("isPrnSaved", false);

        // A PDL value of 2 means the printer is sent the PDF bytes themselves; any other value
        // sends rendered pages through the native converter.
        if (isAvailablePdfDirect()) {
            printPdfDirect();
        } else {
            printOtherPdl(c);
            logger.trace("start() - end");
        }
    }

    @Override
    public void stop(int errorCode) {
        logger.trace("stop(int) - start");
        super.stop(errorCode);

        // stop() always frees the native converter while finish() does not, so PrintTask,
        // printPdfDirect and the cancel branch of printOtherPdl free it themselves before
        // finishing.
        PdlConverter.free();
        if (!prnSaved) {
            deleteLocalDirectories();
        }
        logger.trace("stop(int) - end");
    }

    @Override
    public void finish() {
        logger.trace("finish() - start");
        super.finish();
        if (!prnSaved) {
            deleteLocalDirectories();
        }
        logger.trace("finish() - end");
    }


    @Override
    public void onConverted(ConvertResult result) {
        logger.trace("onConverted(ConvertResult) - start");

        logger.info("prnNum = " + prnNum);
        synchronized (waitLock) {
            // prnNum counts callbacks, cancelled and failed ones included; after this increment, 1
            // means this is the first result of the job.
            prnNum++;
            // Once the job is cancelled the converter is told to cancel; only the first callback
            // tears the job down here, and later ones fall through and are handled as ordinary
            // results.
            if (isJobCancel) {
                PdlConverter.setIsCancle(1);
                if (1 == prnNum) {
                    // No PrintTask exists yet on the first callback, so the socket must be closed
                    // here.
                    closeSocketQuietly();
                    stop(1);
                    isJobCancelDone = true;
                    return;
                }
            }
            int resultCode = result.getErrorCode();
            logger.info("resultCode :" + resultCode);
            // Cancelled results are queued like successes so that PrintTask stops when it reaches
            // one in order.
            if (ConvertResult.CODE_SUCCESS == resultCode || ConvertResult.CODE_PRINT_CANCLE == resultCode) {
                convertResults.add(result);
                // Only the first queued result starts the sender thread; later results are just
                // appended and picked up by its loop. Example: three successful pages give one
                // PrintTask and three adds.
                if (1 == convertResults.size()) {
                    new Thread(new PrintTask(resultCode)).start();
                }
            } else {
                // fail convert print, stop task
                logger.info("convert failed, stop the task!");
                // With nothing queued no PrintTask is running, so the job is torn down here;
                // otherwise jobFailed makes the running PrintTask leave its loop, close the socket
                // and call stop(1).
                if (convertResults.isEmpty()) {
                    closeSocketQuietly();
                    stop(1);
                } else {
                    jobFailed = true;
                }
            }
        }

        logger.trace("onConverted(ConvertResult) - end");
    }

    /**
     * Sends converted files in callback order over the shared socket, then frees the converter,
     * closes the socket and finishes the job, or stops it if a conversion or send failed. Started
     * with state 5, it sends nothing.
     */
    class PrintTask implements Runnable {
        String methodName = "PrintTask";
        /**
         * Result code of the first queued result; it is only compared against CODE_PRINT_CANCLE.
         */
        private int resultState = 0;

        public PrintTask(int state) {
            resultState = state;
        }

        @Override
        public void run() {
            logger.trace("run() - start");

            // sent is the index of the next result to copy, so results go out strictly in the
            // order onConverted added them.
            int sent = 0;
            // Ends once as many results are sent as jpegFiles has entries, or on a failure, so
            // every JPEG must yield exactly one callback.
            while (sent != jpegFiles.length && ConvertResult.CODE_PRINT_CANCLE != resultState && !jobFailed) {
                // When result number sent has not arrived yet, the else branch loops again at
                // once, re-checking until onConverted appends it or jobFailed, which is volatile,
                // becomes true.
                if (sent < convertResults.size()) {
                    FileInputStream fc = null;
                    try {
                        String filePath = convertResults.get(sent).getPrnPath();
                        fc = new FileInputStream(filePath);
                        byte[] buffer = new byte[4096];
                        int bytes_read;
                        while ((bytes_read = fc.read(buffer)) != -1) {
                            readBytes = readBytes + bytes_read;
                            mOutputStream.write(buffer, 0, bytes_read);
                        }
                        // Flushed once per file, so each converted file is pushed to the socket
                        // before the next one is opened.
                        mOutputStream.flush();

                    } catch (FileNotFoundException e) {
                        logger.warn("run()", e);
                        jobFailed = true;
                        e.printStackTrace();
                    } catch (UnknownHostException e) {
                        logger.warn("run()", e);
                        jobFailed = true;
                        e.printStackTrace();
                    } catch (IOException e) {
                        logger.warn("run()", e);
                        jobFailed = true;
                        e.printStackTrace();
                    } catch (Exception e) {
                        logger.warn("run()", e);
                        jobFailed = true;
                        e.printStackTrace();
                    } finally {
                        logger.info("sent : " + sent + ", files.length : " + jpegFiles.length + ", resultState : " + resultState);
                        if (fc != null) {
                            try {
                                fc.close();
                            } catch (IOException e) {
                                logger.warn("run()", e);
                                e.printStackTrace();
                            }
                        }
                    }

                    // Checked after copying, so the loop tries to send a cancelled result's file
                    // before breaking on it.
                    int resultCode = convertResults.get(sent).getErrorCode();
                    if (ConvertResult.CODE_PRINT_CANCLE == resultCode) {
                        logger.info("resultCode = CODE_PRINT_CANCLE");
                        break;
                    }

                    sent++;
                    logger.info("the last file was sent : " + sent);
                } else {
                    continue;
                }
            }

            logger.info("should recycle the lib.");
            // Freed here, after all sending, because finish() below does not free the converter.
            PdlConverter.free();

            try {
                // Close failures are only logged so the job still reaches finish() or stop().
                stopSocket();
            } catch (IOException e) {
                logger.warn("run()", e);
                e.printStackTrace();
            }

            if (jobFailed) {
                stop(1);
            } else {
                finish();
            }

            logger.trace("run() - end");
        }
    }

    private void printPdfDirect() {
        logger.trace("printPdfDirect() - start");

        // The converter is initialised on this path too, since the start and end commands and the
        // PJL header strings come from PdlConverter.
        PdlConverter.init("/data/data/com.velralio.smartprint/lib", AppInfoUtil.getNativeLibraryDir());
        // Each file gets its own connection with its own start command, header and end command; an
        // exception on any file stops the whole job and skips the remaining files.
        for (int i = 0; i < files.length; i++) {
            OutputStream os = null;
            FileInputStream fis = null;
            Socket socket = null;
            try {
                // Unlike initSocket, no read timeout is set on this connection.
                socket = new Socket(ip, 9100);
                // Kept as the job's socket, so the controller job can report its local port.
                mSocket = socket;
                os = socket.getOutputStream();
            } catch (UnknownHostException e) {
                logger.warn("start()", e);
                PdlConverter.free();
                stop(0);
                e.printStackTrace();
                return;
            } catch (IOException e) {
                logger.warn("start()", e);
                PdlConverter.free();
                stop(0);
                e.printStackTrace();
                return;
            }

            try {
                File file = new File(files[i]);

                fis = new FileInputStream(file);
                logger.info("write start.");
                // Written in order: start command, PJL header, the raw file bytes, then the end
                // command.
                os.write(PdlConverter.GetStartCommand().getBytes());

                // pjl
                getPjl(os);

                byte[] bytes = new byte[4096];
                int len;
                logger.info("write file start.");
                while ((len = fis.read(bytes)) != -1) {
                    // Cancelling mid-file only stops copying; the end command is still written,
                    // endCancel() runs and the connection is closed normally.
                    if (isJobCancel) {
                        logger.error("cancle break.");
                        break;
                    }

                    os.write(bytes, 0, len);
                    os.flush();
                }
                logger.info("write file end.");
                os.write(PdlConverter.GetEndCommand().getBytes());
                endCancel();

                os.flush();
                os.close();
                fis.close();
                socket.close();
                logger.info("write end.");
            } catch (Exception e) {
                logger.error("write fail.", e);

                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e1) {
                        logger.warn("start()", e1);
                    }
                }

                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e1) {
                        logger.warn("start()", e1);
                    }
                }

                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e1) {
                        logger.warn("start()", e1);
                    }
                }
                stop(1);

                logger.trace("printPdfDirect() - end");
                return;
            }
        }

        // Reached only when every file was written without an exception, including files cut short
        // by a cancel.
        PdlConverter.free();
        finish();
        logger.trace("printPdfDirect() - end");
    }

    /**
     * Writes the PJL header into os, one PdlConverter.GetPJL string per setting with a numeric ID
     * selecting the entry, and returns the same stream; values come from PrintPreviewSetting and
     * HomeSetting.
     */
    protected OutputStream getPjl(OutputStream os) throws IOException {
        PrintPreviewSetting mPrintSetting = new PrintPreviewSetting();
        int color = mPrintSetting.getPrintColor();
        os.write(PdlConverter.GetPJL(0, color, null).getBytes());
        logger.info("ePJL_COLOR : " + color);

        int qty = mPrintSetting.getCopies();
        os.write(PdlConverter.GetPJL(2, qty, null).getBytes());
        logger.info("ePJL_QTY : " + qty);

        int duplex = mPrintSetting.getDuplex();
        // Duplex off writes entry 3 as 0 and binding entry 4 as 0; duplex on writes only entry 3
        // as 1, and its binding is chosen below from orientation and layout.
        if (0 == duplex) {
            os.write(PdlConverter.GetPJL(3, 0L, null).getBytes());
            os.write(PdlConverter.GetPJL(4, 0L, null).getBytes());
            logger.info("ePJL_DUPLEX : 0");
        } else {
            os.write(PdlConverter.GetPJL(3, 1L, null).getBytes());
            logger.info("ePJL_DUPLEX : 1");
        }

        // Orientation is taken from the first page to be printed only, so that page decides the
        // binding for the whole job; a non-numeric start page throws NumberFormatException.
        int strPage = Integer.parseInt(mPrintSetting.getFromForPage());
        if (0 == pdfInfo.getOrientation(strPage)) {

            // swap the two duplex directions for this orientation
            if (1 == duplex) {
                duplex = 2;
            } else if (2 == duplex) {
                duplex = 1;
            }
        }

        // Layout 0 sends N-up 1 and maps duplex 1 to binding 0 and 2 to 2; any other layout sends
        // N-up 2 with the mapping reversed. Example: duplex 1 on an orientation-0 page becomes 2,
        // so layout 0 gives binding 2 and layout 1 gives binding 0. Duplex 0 writes no binding
        // here.
        if (0 == mPrintSetting.getLayout()) {
            os.write(PdlConverter.GetPJL(5, 1L, null).getBytes());
            logger.info("ePJL_NUP : 1");

            if (1 == duplex) {
                os.write(PdlConverter.GetPJL(4, 0L, null).getBytes());
                logger.info("PJL_BINDING : 0");
            } else if (2 == duplex) {
                os.write(PdlConverter.GetPJL(4, 2L, null).getBytes());
                logger.info("PJL_BINDING : 2");
            }
        } else {
            os.write(PdlConverter.GetPJL(5, 2L, null).getBytes());

            if (1 == duplex) {
                os.write(PdlConverter.GetPJL(4, 2L, null).getBytes());
                logger.info("PJL_BINDING : 2");
            } else if (2 == duplex) {
                os.write(PdlConverter.GetPJL(4, 0L, null).getBytes());
                logger.info("PJL_BINDING : 0");
            }

            logger.info("ePJL_NUP : 2");
        }

        int tray = mPrintSetting.getTray();
        os.write(PdlConverter.GetPJL(8, tray, null).getBytes());
        logger.info("ePJL_TRAY : " + tray);

        int jobType = mPrintSetting.getJobType();
        os.write(PdlConverter.GetPJL(9, jobType, null).getBytes());
        logger.info("ePJL_JOBTYPE : " + jobType);

        HomeSetting mHomeSetting = new HomeSetting();
        String userName = mHomeSetting.getUser();
        if (!TextUtils.isEmpty(userName)) {
            os.write(PdlConverter.GetPJL(11, 0L, userName).getBytes());
        }

        if (1 == jobType) {
            String pwd = mHomeSetting.getPassword();
            if (!TextUtils.isEmpty(pwd)) {
                os.write(PdlConverter.GetPJL(10, 0L, pwd).getBytes());
            }
        }

        // An empty or null end page becomes 1000, so starting at page 3 with no end sends the
        // range 3-1000.
        String endPage = mPrintSetting.getToForPage();
        if (endPage == null || "".equals(endPage)) {
            endPage = "1000";
        }
        String pages = mPrintSetting.getFromForPage() + "-" + endPage;
        os.write(PdlConverter.GetPJL(14, 0L, pages).getBytes());
        logger.info("ePJL_PRINTPAGES : " + pages);

        int pageSize = mPrintSetting.getPaperSize();
        os.write(PdlConverter.GetPJL(16, pageSize, null).getBytes());
        logger.info("ePJL_FITTOPAGESIZE : " + pageSize);

        // A Japanese locale uses the SJIS value and others EUSTD; the ordinal goes in entry 17 and
        // the enum's name is used as the Java charset name for the string entries.
        PdlInfo.E_CHARSET charset;
        if (LocaleUtil.isLanguageJapanese()) {
            charset = PdlInfo.E_CHARSET.eCHAR_CODE_SJIS;
        } else {
            charset = PdlInfo.E_CHARSET.eCHAR_CODE_EUSTD;
        }
        int charsetType = charset.ordinal();
        String charsetName = charset.toString();
        os.write(PdlConverter.GetPJL(17, charsetType, null).getBytes());
        logger.info("charset : " + charset);

        File file = new File(files[0]);
        String hostPrinterName = deviceInfo.name;
        String jobName = file.getName();
        // All four entries use the same charset name, so an unknown name fails at the first one
        // before anything is written, and the fallback then writes all four in the platform
        // default encoding.
        try {
            os.write(PdlConverter.GetPJL(18, 0L, decideHostName()).getBytes(charsetName));
            os.write(PdlConverter.GetPJL(19, 0L, decideHostLoginName()).getBytes(charsetName));
            os.write(PdlConverter.GetPJL(20, 0L, hostPrinterName).getBytes(charsetName));
            os.write(PdlConverter.GetPJL(21, 0L, jobName).getBytes(charsetName));
        } catch (UnsupportedEncodingException e) {
            logger.warn("start()", e);
            e.printStackTrace();

            os.write(PdlConverter.GetPJL(18, 0L, decideHostName()).getBytes());
            os.write(PdlConverter.GetPJL(19, 0L, decideHostLoginName()).getBytes());
            os.write(PdlConverter.GetPJL(20, 0L, hostPrinterName).getBytes());
            os.write(PdlConverter.GetPJL(21, 0L, jobName).getBytes());
        }

        // With authentication on, the login name and the encrypted login password are sent with
        // entries 22 to 25; otherwise only the user code is sent, and only when it is non-empty.
        if (mHomeSetting.getAuther()) {
            String loginName = mHomeSetting.getLoginName();
            String loginpwd = mHomeSetting.getLoginPassword();
            String hostName = "";
            // Encrypted from the login password and login name, with the same host name argument
            // initPdlInfo passes.
            String encryptpwd = PdlConverter.encryptPassword(loginpwd, loginName, hostName);
            if (!TextUtils.isEmpty(loginName)) {
                os.write(PdlConverter.GetPJL(12, 0L, loginName).getBytes());
            }

            if (!TextUtils.isEmpty(mHomeSetting.getLoginPassword())) {
                os.write(PdlConverter.GetPJL(13, 0L, encryptpwd).getBytes());
            }

            os.write(PdlConverter.GetPJL(22, charsetType, null).getBytes());
            os.write(PdlConverter.GetPJL(23, charsetType, null).getBytes());
            os.write(PdlConverter.GetPJL(24, 2L, null).getBytes());
            os.write(PdlConverter.GetPJL(25, 0L, null).getBytes());
        } else {
            String userCode = mHomeSetting.getUserCode();
            if (!TextUtils.isEmpty(userCode)) {
                os.write(PdlConverter.GetPJL(26, 0L, userCode).getBytes());
            }
        }

        os.write(PdlConverter.GetPJL(28, 0L, null).getBytes());
        os.write(PdlConverter.GetPJL(29, 0L, null).getBytes());

        int staple = mPrintSetting.getStaple();
        logger.info("staple = " + staple);
        os.write(PdlConverter.GetPJL(31, staple, null).getBytes());

        // The PDF's own password, when present, is sent in the host charset.
        if (pdfInfo.getPassword() != null) {
            os.write(PdlConverter.GetPJL(32, 0L, pdfInfo.getPassword()).getBytes(charsetName));
        }

        os.write(PdlConverter.GetPJL(34, PdlInfo.E_SMARTDEVICE_APL_PRODUCT_ID.SDP.getValue(), null).getBytes());

        // Written last, just before printPdfDirect streams the PDF bytes.
        os.write(PdlConverter.GetPJL(15, 2L, null).getBytes());
        logger.info("ePJL_ENTER_LANGUAGE : 2");

        return os;
    }

    /**
     * Steps run in a fixed order: build PdlInfo, render pages to JPEG, collate, register this job
     * as converter callback, open the shared socket, then start conversion, so jpegFiles and the
     * socket exist before any onConverted call can start PrintTask.
     */
    private void printOtherPdl(Context c) {
        logger.trace("printOtherPdl(Context) - start");

        PdlInfo pdlInfo = initPdlInfo();

        File pdfFile = new File(files[0]);
        String pdfPath = pdfFile.getPath();

        int startPageIndex = pdlInfo.getStartPage();
        int endPageIndex = pdlInfo.getEndPage();

        mPdfConvertWrap = new PDFConvertWrap(pdfPath, c);
        // Renders only the page range from initPdlInfo; a null list means rendering failed and the
        // job stops with code 1.
        jpegFiles = mPdfConvertWrap.convertPdfToJpg(jpegDirPath, startPageIndex, endPageIndex, pdfInfo);
        if (null == jpegFiles) {
            stop(1);
            logger.error("convertPdfToJpg error");
            return;
        }

        // When collating, the uncollated page count is kept in jobPageCnt before jpegFiles is
        // replaced, and copies drops to 1 because the copy count was already passed to
        // Collate.collate; PrintTask then waits for one result per entry of the collated list.
        if (Collate.isCollate(mOemModelSpec, deviceInfo.pdl)) {
            logger.info("do collate");
            pdlInfo.setJobPageCnt(jpegFiles.length);
            jpegFiles = Collate.collate(pdlInfo.getCopies(), jpegFiles);
            pdlInfo.setCopies(1);
        }

        PdlConverter.init("/data/data/com.velralio.smartprint/lib", AppInfoUtil.getNativeLibraryDir());
        PdlConverter.setCallback(this);

        logger.info("pdl :" + deviceInfo.pdl);
        try {
            initSocket();
        } catch (UnknownHostException e) {
            logger.warn("start()", e);
            PdlConverter.free();
            stop(0);
            e.printStackTrace();
            return;
        } catch (IOException e) {
            logger.warn("start()", e);
            PdlConverter.free();
            stop(0);
            e.printStackTrace();
            return;
        }

        // A cancel that arrives while rendering or connecting ends the job here, before conversion
        // starts.
        if (isJobCancel) {
            PdlConverter.free();
            closeSocketQuietly();
            finish();
            return;
        }

        startConvert(deviceInfo.pdl, jpegFiles, prnDirPath, getUuid(), privateDirPath, workingDirPath, pdlInfo);

        logger.trace("printOtherPdl(Context) - end");
    }

    /**
     * Builds the converter's job description from the same settings getPjl sends, as PdlInfo
     * fields; the set helpers called here fill banding, paper size, colour profile, job type,
     * colour, tray, user code and host name.
     */
    protected PdlInfo initPdlInfo() {
        logger.trace("initPdlInfo(PdlInfo) - start");

        PrintPreviewSetting mPrintSetting = new PrintPreviewSetting();
        PdlInfo pdlInfo = new PdlInfo();

        if (1 == deviceInfo.pdl) {
            pdlInfo.setModelName(deviceInfo.name);
        }

        int staple = mPrintSetting.getStaple();
        pdlInfo.setStaple(staple);
        logger.info("staple : " + staple);

        setImageBanding(pdlInfo);

        int pageSize = mPrintSetting.getPaperSize();
        setPaperSize(pdlInfo, pageSize);

        setOemColorProfile(pdlInfo);

        int jobType = mPrintSetting.getJobType();
        setJobType(pdlInfo, jobType);

        int color = mPrintSetting.getPrintColor();
        setColor(pdlInfo, color);

        if (0 == mPrintSetting.getLayout()) {
            pdlInfo.setNup(1);
            logger.info("Nup : 1");
        } else {
            pdlInfo.setNup(2);
            logger.info("Nup : 2");
        }

        int tray = mPrintSetting.getTray();
        setTray(pdlInfo, tray);

        pdlInfo.setCopies(mPrintSetting.getCopies());
        logger.info("Copies : " + mPrintSetting.getCopies());

        // Parsed as an int, so a non-numeric start page throws NumberFormatException out of this
        // method.
        int startPageIndex = Integer.parseInt(mPrintSetting.getFromForPage());

        pdlInfo.setStartPage(startPageIndex);
        // As in getPjl, an empty end page is taken as "1000".
        String toPage = mPrintSetting.getToForPage();
        if (toPage == null || "".equals(toPage)) {
            toPage = "1000";
        }
        pdlInfo.setEndPage(Integer.parseInt(toPage));

        // Any orientation other than 1 is stored as 0.
        int ori = pdfInfo.getOrientation(startPageIndex);
        if (1 == ori) {
            pdlInfo.setOrientation(1);
            logger.info("Orientation : 1");
        } else {
            pdlInfo.setOrientation(0);
            logger.info("Orientation : 0");
        }

        logger.info("Duplex : " + mPrintSetting.getDuplex());
        // For PDL values other than 3 and 4, duplex 1 gives binding 0 and any other non-zero
        // duplex gives 2 whatever the orientation. For 3 and 4 that holds only at orientation 1;
        // at any other orientation the bindings swap. Example: PDL 3, orientation 0, duplex 1
        // gives binding 2.
        if (deviceInfo.pdl != 3 && deviceInfo.pdl != 4) {
            if (0 == mPrintSetting.getDuplex()) {
                pdlInfo.setDuplex(0);
            } else {
                pdlInfo.setDuplex(1);
                if (1 == mPrintSetting.getDuplex()) {
                    pdlInfo.setBinding(0);
                } else {
                    pdlInfo.setBinding(2);
                }
            }
        } else {
            if (0 == mPrintSetting.getDuplex()) {
                pdlInfo.setDuplex(0);
            } else {
                pdlInfo.setDuplex(1);

                if (1 == ori) {
                    if (1 == mPrintSetting.getDuplex()) {
                        pdlInfo.setBinding(0);
                    } else {
                        pdlInfo.setBinding(2);
                    }
                } else {
                    if (1 == mPrintSetting.getDuplex()) {
                        pdlInfo.setBinding(2);
                    } else {
                        pdlInfo.setBinding(0);
                    }
                }
            }
        }
        setOemUserCode(pdlInfo);

        HomeSetting mHomeSetting = new HomeSetting();
        pdlInfo.setUserName(mHomeSetting.getUser());
        // The job password is set only for job type 1, matching getPjl.
        if (mPrintSetting.getJobType() == 1) {
            pdlInfo.setPassword(mHomeSetting.getPassword());
        }

        File pdfFile = new File(files[0]);
        pdlInfo.setJobName(pdfFile.getName());

        PdlInfo.E_CHARSET charset;
        if (LocaleUtil.isLanguageJapanese()) {
            charset = PdlInfo.E_CHARSET.eCHAR_CODE_SJIS;
        } else {
            charset = PdlInfo.E_CHARSET.eCHAR_CODE_EUSTD;
        }
        pdlInfo.setHostCharset(charset);
        setHostName(pdlInfo);

        pdlInfo.setHostLoginName(decideHostLoginName());
        pdlInfo.setHostPrinterName(deviceInfo.name);

        // Authentication fields and the user code are exclusive, as in getPjl; the fixed values 2
        // and 0 match what getPjl writes for entries 24 and 25.
        if (mHomeSetting.getAuther()) {
            pdlInfo.setAuthUserName(mHomeSetting.getLoginName());
            pdlInfo.setAuthUserNameCharset(charset);
            String pwd = PdlConverter.encryptPassword(mHomeSetting.getLoginPassword(), mHomeSetting.getLoginName(), "");
            pdlInfo.setAuthPassword(pwd);
            pdlInfo.setAuthPasswordCharset(charset);
            pdlInfo.setAuthEncryptSetting(2);
            pdlInfo.setAuthEncryptMethod(0);
        } else {
            pdlInfo.setUserCode(mHomeSetting.getUserCode());
        }

        // The OEM controller type is set only for PCL6 printers whose name OemPrinterUtil
        // recognises.
        if (deviceInfo.pdl == DeviceInfo.PCL6) {
            if (OemPrinterUtil.isOemPrinter(deviceInfo.name)) {
                pdlInfo.setControllerType(PdlInfo.E_CTL_TYPE.OEM);
            }
        }

        logger.trace("initPdlInfo(PdlInfo) - end");
        return pdlInfo;
    }

    /**
     * Opens the single socket used for the whole converted job; it must be open before
     * startConvert, because PrintTask writes to mOutputStream without a null check.
     */
    private void initSocket() throws UnknownHostException, IOException {
        logger.trace("initSocket() - start");

        mSocket = new Socket(ip, 9100);
        // 超时时间设为无限大
        mSocket.setSoTimeout(0);
        mOutputStream = mSocket.getOutputStream();

        logger.trace("initSocket() - end");
    }

    /**
     * Closes the stream and then the socket, skipping either one that was never opened.
     */
    private void stopSocket() throws IOException {
        logger.trace("stopSocket() - start");
        if (mOutputStream != null) {
            mOutputStream.close();
        }
        if (mSocket != null) {
            mSocket.close();
        }
        logger.trace("stopSocket() - end");
    }

    /**
     * Used on teardown paths where a close failure must not keep stop() or finish() from running.
     */
    private void closeSocketQuietly() {
        try {
            stopSocket();
        } catch (IOException e) {
            logger.warn("closeSocketQuietly()", e);
        }
    }

    /**
     * The value compared here comes from getPdl(true), while the rest of this class reads
     * deviceInfo.pdl directly.
     */
    private boolean isAvailablePdfDirect() {
        return 2 == deviceInfo.getPdl(true);
    }
}
