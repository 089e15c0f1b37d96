/*
 * Runs a print job that another app requests through an intent with action
 * "remote_controller_easy_print", then finishes with a result code for that caller. onCreate reads
 * the PDF flag and posts printIntentData. printIntentData copies the bundle extras into a
 * ControllerEasyPrintSetting. It then either builds a DeviceInfo directly from a QR-read PDL list
 * or starts direct discovery of the given IP, whose reply arrives in deviceHandle. Both paths end
 * in printFile, which holds a screen wake lock and hands the job to PrintManager; progress comes
 * back through printHandler. Most exits go through setResultFailed, which attaches the job's local
 * port and releases the wake lock.
 */
package com.velralio.smartprint.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.velralio.smartprint.R;
import com.velralio.smartprint.discovery.DeviceManager;
import com.velralio.smartprint.print.DeviceInfo;
import com.velralio.smartprint.print.IControllerEasyJob;
import com.velralio.smartprint.print.JobAttributes;
import com.velralio.smartprint.print.PrintJob;
import com.velralio.smartprint.print.PrintManager;
import com.velralio.smartprint.setting.ControllerEasyPrintSetting;
import com.velralio.smartprint.util.DataManager;
import com.velralio.smartprint.util.PdfFileUtil;
import com.velralio.smartprint.widget.PdfInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity for controller easy print
 */
@SuppressLint("NewApi")
public class ControllerPrintActivity extends Activity {

    private static final Logger logger = LoggerFactory
            .getLogger(ControllerPrintActivity.class);
    /**
     * Request code.
     */
    public static final int REQUESTCODE = 400;

    /**
     * The RESULT_CODE_* values are passed to setResult as the activity's result code, so the
     * caller sees them in place of the standard OK or cancelled codes.
     */
    private final int RESULT_CODE_WIFI_ERR = 1;

    private final int RESULT_CODE_CONTROLLER_ERR = 2;

    private final int RESULT_CODE_PING_ERR = 3;

    private final int RESULT_CODE_MFP_SEARCH_ERR = 4;

    private static final int NOT_SUPPORT = 0;

    private static final int SUPPORT = 1;

    /**
     * The QR_FORMAT_* values are matched against the integers in the "property_param_pdllist"
     * extra by the isSupport* checks.
     */
    private static final int QR_FORMAT_PDF_DIRECT = 0;

    private static final int QR_FORMAT_RPCS = 1;

    private static final int QR_FORMAT_PCL6 = 2;

    private static final int QR_FORMAT_RPCSR = 3;

    /**
     * Passed to PrintManager.setPrintJobType in printFile, so it must be set before a device is
     * found.
     */
    public int printJobType = 2;

    /**
     * Filled from the "file_path_array" extra; printFile turns it into the job's file array.
     */
    private List<String> pathList;

    private PrintJob mPrintJob;

    private PrintManager mPrintManager;

    private ControllerEasyPrintSetting controllerPrintSetting;

    private PowerManager manager;

    private PowerManager.WakeLock wakeLock;

    /**
     * Cancel button.
     */
    private Button cancelButton;

    /**
     * Stays null unless the intent marks the data as PDF; printFile passes it into JobAttributes
     * either way.
     */
    PdfInfo mPdfInfo = null;

    /**
     * Set in onCreate before printIntentData runs, so both the settings and printHandler's case 3
     * see the final value.
     */
    private boolean isPdf = false;

    /**
     * Receives job status messages from PrintManager after printFile registers it, and also
     * receives the cancel message posted by the button listener.
     */
    private Handler printHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            logger.trace("$Handler.handleMessage(Message) - start");
            logger.info("Message:" + msg.what);
            switch (msg.what) {
                case 3:
                    if (isPdf) {
                        // For PDF data, case 3 always maps to the ping error. For other data, only
                        // arg1 == 2 does; any other arg1 returns RESULT_CANCELED.
                        setResultFailed(RESULT_CODE_PING_ERR);
                    } else if (msg.arg1 == 2) {
                        setResultFailed(RESULT_CODE_PING_ERR);
                    } else {
                        setResultFailed(Activity.RESULT_CANCELED);
                    }
                    break;
                case 4:
                    // The lock is released and nulled here, so the same check inside
                    // setResultFailed finds null and skips a second release.
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    // Despite the method name, this is the success path: RESULT_OK is returned
                    // together with the local port extra.
                    setResultFailed(Activity.RESULT_OK);
                    break;
                case 7:
                    setResultFailed(RESULT_CODE_PING_ERR);
                    break;
                case 8:
                    // Job cancelled: disable the cancel button
                    if (cancelButton != null) {
                        cancelButton.setEnabled(false);
                    }
                    break;
                default:
                    break;
            }
            logger.trace("$Handler.handleMessage(Message) - end");
        }
    };

    /**
     * Receives the outcome of DeviceManager direct discovery started at the end of
     * printIntentData.
     */
    private Handler deviceHandle = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            logger.trace("$Handler.handleMessage(Message) - start");
            switch (msg.what) {
                //MFPデバイス検索成功
                case PrinterSearchActivity.DIRECT_SEARCH_SUCCESS:
                    logger.info("DIRECT_SEARCH_SUCCESS");

                    ArrayList<DeviceInfo> directSearchInfos = (ArrayList<DeviceInfo>) msg.obj;
                    // Printing starts only when exactly one device is found and there is at least
                    // one path. With zero or several devices, nothing happens here and the
                    // activity stays open.
                    if (directSearchInfos != null && directSearchInfos.size() == 1 && pathList != null && pathList.size() > 0) {
                        printFile(directSearchInfos.get(0));
                    }
                    break;

                //MFPデバイス検索失敗(失敗or０件)
                case PrinterSearchActivity.SEARCH_FAILURE:
                    logger.error("SEARCH_FAILURE");
                    setResultFailed(RESULT_CODE_MFP_SEARCH_ERR);
                    break;
                case PrinterSearchActivity.IP_CONNECTABLE:
                    logger.info("IP_CONNECTABLE");
                    break;
                case PrinterSearchActivity.IP_DISCONNECTABLE:
                    logger.error("IP_DISCONNECTABLE");
                    // An unreachable IP ends the activity with the ping error, the same code
                    // printHandler uses for its own ping-type failures.
                    setResultFailed(RESULT_CODE_PING_ERR);
                    break;
                case PrinterSearchActivity.DIRECT_SERVER_SEARCH_FAILURE:
                    logger.error("DIRECT_SERVER_SEARCH_FAILURE");
                    // Only logged; the activity stays open, so no result is sent on this message.
                    break;
                default:
                    break;
            }
            logger.trace("$Handler.handleMessage(Message) - end");
        }
    };

    private void printFile(DeviceInfo deviceInfo) {
        logger.trace("printFile(DeviceInfo) - start");

        // Acquire WakeLock to keep screen light on during printing.
        wakeLock = manager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ON_AFTER_RELEASE, "WakeLock_key");
        // Without reference counting, one release frees the lock no matter how often acquire ran,
        // so the single release in setResultFailed or case 4 is enough.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();

        // The handler is set on the shared PrintManager before the job is created and started, so
        // status messages from this job reach printHandler.
        mPrintManager = PrintManager.getInstance();
        mPrintManager.setHandler(printHandler);

        mPrintManager.setPrintJobType(printJobType);
        mPrintJob = mPrintManager.createJob(new JobAttributes(
                100, pathList.toArray(new String[0]),
                mPdfInfo, controllerPrintSetting), deviceInfo);
        // Starting the job returns immediately; completion, failure and cancellation arrive later
        // as printHandler messages.
        mPrintManager.startJob(mPrintJob);
        logger.trace("printFile(DeviceInfo) - end");
    }

    public View.OnClickListener ButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.trace("$OnClickListener.onClick(View) - start");

            switch (v.getId()) {
                case R.id.okbutton:
                    if (mPrintJob != null) {
                        // The job is cancelled first, then message 8 is queued to printHandler,
                        // which disables the button on the main thread.
                        mPrintJob.cancel();
                        printHandler.sendEmptyMessage(8);

                    }
                default:
                    break;

            }
            logger.trace("$OnClickListener.onClick(View) - end");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.trace("onCreate(Bundle) - start");
        super.onCreate(savedInstanceState);
        // Stored for printFile, which builds the wake lock from it.
        manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        setContentView(R.layout.activity_controller_print);
        initNfc();
        cancelButton = (Button) findViewById(R.id.okbutton);

        Intent intent = getIntent();
        // The PDF flag is read here rather than in printIntentData, because it also decides
        // whether the cancel button is shown.
        if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("is_pdf_file")) {
            isPdf = true;
            // Set Button invisible if it is PDF data
            cancelButton.setVisibility(View.INVISIBLE);

        } else {

            // Set the button clickable
            cancelButton.setClickable(true);
            cancelButton.setOnClickListener(ButtonClickListener);
        }

        // printIntentData runs on the main thread 100 ms after onCreate returns, not during
        // onCreate itself.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                logger.trace("$Runnable.run() - start");
                printIntentData();
                logger.trace("$Runnable.run() - end");
            }
        }, 100);

        logger.trace("onCreate(Bundle) - end");
    }

    private void setResultFailed(int errCode) {
        logger.trace("setResultFailed(int) - start");
        Intent data = new Intent();
        // The local port is only added once a job exists and implements IControllerEasyJob;
        // earlier failures return an empty intent.
        if (mPrintJob != null && mPrintJob instanceof IControllerEasyJob) {
            int localPort = ((IControllerEasyJob) mPrintJob).getLocalPort();
            data.putExtra("sdp_client_port_no", localPort);
            logger.info("localPort : " + localPort);
        }
        logger.error("errCode : " + errCode);
        // Every outcome routed here, success included, sets the given code and finishes the
        // activity.
        setResult(errCode, data);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        finish();
        logger.trace("setResultFailed(int) - end");
    }

    private void printIntentData() {
        logger.trace("printIntentData() - start");
        Intent intent = getIntent();
        String action = intent.getAction();
        // Any other action does nothing, and the activity stays open with no result set.
        if ("remote_controller_easy_print".equals(action)) {
            if (!DataManager.getInstance().isWifiConneced()) {
                logger.error("Wifi disConneced");
                setResultFailed(RESULT_CODE_WIFI_ERR);
                logger.trace("printIntentData() - end");
                return;
            }
            Bundle mBundle = intent.getExtras();

            if (null == mBundle) {
                logger.error("Controller App doesn't carry parameter");
                setResultFailed(RESULT_CODE_CONTROLLER_ERR);
                logger.trace("printIntentData() - end");
                return;
            }
            Iterator<String> ite = mBundle.keySet().iterator();

            // Only the key names are logged, which shows which extras the caller sent.
            while (ite.hasNext()) {
                String key = ite.next();
                logger.info("Key : " + key);
            }

            if (!mBundle.containsKey("file_path_array")) {
                logger.error("Controller App doesn't carry file path key");
                setResultFailed(RESULT_CODE_CONTROLLER_ERR);
                logger.trace("printIntentData() - end");
                return;
            }
            // Missing int extras below read as 0, missing strings as null and missing booleans as
            // false, following Bundle's defaults.
            pathList = mBundle
                    .getStringArrayList("file_path_array");

            controllerPrintSetting = new ControllerEasyPrintSetting();

            // set color
            int printColor = mBundle.getInt("print_param_color");
            logger.info("printColor : " + printColor);
            controllerPrintSetting.setPrintColor(printColor);

            // set copies
            int copies = mBundle.getInt("print_param_copies");
            logger.info("copies : " + copies);
            controllerPrintSetting.setCopies(copies);

            // set duplex
            int duplex = mBundle.getInt("print_param_duplex");
            logger.info("duplex : " + duplex);
            controllerPrintSetting.setDuplex(duplex);

            // set orientation
            int orientation = mBundle.getInt("print_param_orientation");
            logger.info("orientation : " + orientation);
            controllerPrintSetting.setOrientation(orientation);

            // set paper size
            int paperSize = mBundle.getInt("print_param_paper_size");
            logger.info("paperSize : " + paperSize);
            controllerPrintSetting.setPaperSize(paperSize);

            // set layout, page range and staple
            int pageLayout = mBundle.getInt("print_param_page_layout");
            int staple = mBundle.getInt("print_param_staple");
            // A start and end page of 0 each are passed through unchanged when the range extras
            // are absent.
            int startPage = mBundle.getInt("print_param_set_printed_page_range_start_page");
            int endPage = mBundle.getInt("print_param_set_printed_page_range_end_page");
            controllerPrintSetting.setLayout(pageLayout);
            controllerPrintSetting.setFromForPage(startPage);
            controllerPrintSetting.setToForPage(endPage);
            controllerPrintSetting.setStaple(staple);

            // set job type
            int jobType = mBundle
                    .getInt("print_param_job_type");
            logger.info("jobType : " + jobType);
            controllerPrintSetting.setJobType(jobType);

            // set user name
            String userName = mBundle
                    .getString("print_param_job_type_user");
            controllerPrintSetting.setUsername(userName);

            // set password
            String password = mBundle
                    .getString("print_param_job_type_password");
            controllerPrintSetting.setPassword(password);

            // set authorize
            boolean authorize = mBundle
                    .getBoolean("property_param_authorize");
            logger.info("authorize : " + authorize);
            controllerPrintSetting.setAuthorize(authorize);

            // set login information
            String loginUsername = mBundle.getString("property_param_login_user_name");
            controllerPrintSetting.setLoginUsername(loginUsername);
            String loginPassword = mBundle.getString("property_param_password");
            controllerPrintSetting.setLoginPassword(loginPassword);
            String userCode = mBundle.getString("property_param_user_code");
            controllerPrintSetting.setUserCode(userCode);

            logger.info("isPdf : " + isPdf);
            controllerPrintSetting.setPdf(isPdf);

            if (isPdf) {
                PdfFileUtil pdfFileUtil = PdfFileUtil.getInstance();
                String pdfPassword = null;
                // Without the extra, the password stays null and is still set on both PdfFileUtil
                // and the PDF info.
                if (mBundle.containsKey("property_param_pdf_password")) {
                    pdfPassword = mBundle.getString("property_param_pdf_password");
                }
                pdfFileUtil.setPassword(pdfPassword);
                // Only the first path is inspected, so the PDF info describes pathList.get(0) and
                // needs a non-empty list.
                mPdfInfo = pdfFileUtil.getPdfInfo(pathList.get(0), this);
                mPdfInfo.setPassword(pdfPassword);
            }

            String ipAddr = null;
            if (mBundle.containsKey("ip_address")) {
                ipAddr = mBundle.getString("ip_address");
            }
            // Both a missing key and an empty string end here. The result is set with code 0
            // directly, so no local port is attached and the wake lock is never touched.
            if (TextUtils.isEmpty(ipAddr)) {
                logger.error("ip address is invalid");
                setResult(0);
                finish();
                logger.trace("printIntentData() - end");
                return;
            }

            // QRコードが読まれたかどうか
            boolean isQrRead = mBundle.getBoolean("property_param_is_qrcode_read", false);
            // With a QR read, discovery is skipped and the printer is described entirely from the
            // intent's IP and PDL list.
            if (isQrRead) {
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.ip = ipAddr.toUpperCase();
                ArrayList<Integer> pdlList = mBundle.getIntegerArrayList("property_param_pdllist");
                // decidePrintPdl prefers RPCSR (3), then PCL6 (2), then RPCS (1), returning 1, 3,
                // 0, or -1 when none is present. For example, the list [1, 2] has no 3 but has 2,
                // so pdl becomes 3. The list must be non-null, because every check iterates over
                // it.
                deviceInfo.pdl = decidePrintPdl(pdlList);
                // Each capability flag is stored as 1 when the matching format value appears in
                // the list and 0 otherwise.
                deviceInfo.pdf = isSupportPdfDirect(pdlList) ? 1 : 0;
                deviceInfo.gj = isSupportRpcsr(pdlList) ? 1 : 0;
                deviceInfo.rpcs = isSupportRpcs(pdlList) ? 1 : 0;

                printFile(deviceInfo);
                return;
            }
            DeviceManager mDeviceManager = DeviceManager.getInstance();
            mDeviceManager.setHandler(deviceHandle);
            // The result arrives asynchronously in deviceHandle, which calls printFile on a single
            // match.
            mDeviceManager.start(DeviceManager.DIRECT_DISCOVERY, ipAddr);
        }
        logger.trace("printIntentData() - end");
    }


    @Override
    protected void onResume() {
        logger.trace("onResume() - start");
        super.onResume();

        // nfc
        if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
            // Foreground dispatch is enabled only while this activity is in front and is disabled
            // again in onPause, keeping the two calls paired.
            mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent,
                    mNdefExchangeFilters, null);
        }
        logger.trace("onResume() - end");
    }

    @Override
    protected void onPause() {
        logger.trace("onPause() - start");
        super.onPause();

        if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
        logger.trace("onPause() - end");
    }

    /**
     * nfc
     */
    private NfcAdapter mNfcAdapter;

    private PendingIntent mNfcPendingIntent;

    private IntentFilter[] mNdefExchangeFilters;

    protected void initNfc() {
        logger.trace("initNfc() - start");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
                // FLAG_ACTIVITY_SINGLE_TOP routes the NFC intent to the running instance instead
                // of starting a new copy of this activity.
                mNfcPendingIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

                IntentFilter ndef = new IntentFilter(
                        NfcAdapter.ACTION_NDEF_DISCOVERED);
                try {
                    ndef.addDataType("text/plain");
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    // If the MIME type is rejected, the NDEF filter is still used, just without a
                    // data type.
                    logger.warn("initNfc()", e);
                    e.printStackTrace();
                }
                IntentFilter tag = new IntentFilter(
                        NfcAdapter.ACTION_TAG_DISCOVERED);
                mNdefExchangeFilters = new IntentFilter[]{
                        ndef, tag
                };
            }
        }
        logger.trace("initNfc() - end");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        logger.trace("onKeyDown(int, KeyEvent) - start");
        // The back key returns result code 4 to the caller before the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent resultIntent = new Intent();
            setResult(4, resultIntent);

            super.onKeyDown(keyCode, event);
            logger.trace("onKeyDown(int, KeyEvent) - end");
            return true;
        }
        logger.trace("onKeyDown(int, KeyEvent) - end");
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        logger.trace("dispatchKeyEvent(KeyEvent) - start");
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                    // A back key press is consumed here before normal dispatch, so the default
                    // back handling does not run from an ordinary key press.
                    case KeyEvent.KEYCODE_BACK:
                        logger.trace("dispatchKeyEvent(KeyEvent) - end");
                        return true;
                }
                break;
        }
        boolean boo = super.dispatchKeyEvent(event);
        logger.trace("dispatchKeyEvent(KeyEvent) - end");
        return boo;
    }

    /**
     * Decides the print PDL from the MFP support PDL.<br>
     *
     * @param pdlList MFPデバイス対応ＰＤＬ
     */
    private int decidePrintPdl(ArrayList<Integer> pdlList) {
        //RPCSR > PCL6 > RPCS
        return isSupportRpcsr(pdlList) ? 1
                : isSupportPcl6(pdlList) ? 3
                : isSupportRpcs(pdlList) ? 0
                : -1;
    }

    /**
     * Returns true as soon as one element equals the format value; an empty list returns false.
     * The three checks below work the same way.
     */
    private boolean isSupportPdfDirect(ArrayList<Integer> pdlList) {
        for (Integer pdl : pdlList) {
            if (pdl == QR_FORMAT_PDF_DIRECT) {
                return true;
            }
        }
        return false;
    }

    private boolean isSupportRpcs(ArrayList<Integer> pdlList) {
        for (Integer pdl : pdlList) {
            if (pdl == QR_FORMAT_RPCS) {
                return true;
            }
        }
        return false;
    }

    private boolean isSupportPcl6(ArrayList<Integer> pdlList) {
        for (Integer pdl : pdlList) {
            if (pdl == QR_FORMAT_PCL6) {
                return true;
            }
        }
        return false;

    }

    private boolean isSupportRpcsr(ArrayList<Integer> pdlList) {
        for (Integer pdl : pdlList) {
            if (pdl == QR_FORMAT_RPCSR) {
                return true;
            }
        }
        return false;
    }
}
