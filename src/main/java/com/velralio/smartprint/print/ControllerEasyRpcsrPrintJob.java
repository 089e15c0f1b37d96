/*
 * Builds the printer job settings (PdlInfo) for an RPCS R print job from a
 * ControllerEasyPrintSetting handed in at construction, and reports the local port of the job's
 * socket. The base job receives the monitor, file list and device, while initPdlInfo reads each
 * option from the stored setting and converts it into PdlInfo values. Some values come from
 * outside the setting: the job name from the PrintManager singleton's job type, and the character
 * set from the device locale.
 */
package com.velralio.smartprint.print;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;
import com.velralio.smartprint.setting.ControllerEasyPrintSetting;
import com.velralio.smartprint.util.LocaleUtil;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControllerEasyRpcsrPrintJob extends RpcsrPrintJob implements IControllerEasyJob {
    private static final Logger logger = LoggerFactory.getLogger(ControllerEasyRpcsrPrintJob.class);
    /** コントローライージ設定 */
    private ControllerEasyPrintSetting controllerPrintSetting;

    /**
     * コンストラクタ
     *
     * @param monitor
     *            ジョブ完了通知を受けるJobMonitor
     * @param files
     *            印刷コンテンツ
     * @param deviceInfo
     *            印刷先デバイス情報
     * @param controllerPrintSetting
     *            コントローライージ印刷設定
     */
    public ControllerEasyRpcsrPrintJob(JobMonitor monitor, String[] files, DeviceInfo deviceInfo, ControllerEasyPrintSetting controllerPrintSetting) {
        super(monitor, files, deviceInfo);
        // Kept for initPdlInfo, which reads every job option from this object.
        this.controllerPrintSetting = controllerPrintSetting;
    }

    /**
     * <p>
     * 印刷設定を読み込み <code>PdlInfo</code> 初期化します。
     * </p>
     *
     * @return 初期化済みの <code>PdlInfo</code>
     */
    @Override
    protected PdlInfo initPdlInfo() {
        logger.trace("initPdlInfo(PdlInfo) - start");

        PdlInfo pdlInfo = new PdlInfo();
        // The device name is used twice: here as the model name and later as the host printer
        // name.
        pdlInfo.setModelName(deviceInfo.name);

        int staple = controllerPrintSetting.getStaple();
        pdlInfo.setStaple(staple);
        logger.info("staple : " + staple);
        pdlInfo.setJobType(controllerPrintSetting.getJobType());
        int color = controllerPrintSetting.getPrintColor();
        pdlInfo.setColor(color);
        logger.info("JobType : " + pdlInfo.getJobType());
        logger.info("Color : " + pdlInfo.getColor());
        // Only layout 0 gives 1-up; any other layout value, such as 1 or 3, gives Nup 2.
        if (controllerPrintSetting.getLayout() == 0) {
            pdlInfo.setNup(1);
        } else {
            pdlInfo.setNup(2);
        }
        logger.info("Nup : " + pdlInfo.getNup());
        pdlInfo.setTray(controllerPrintSetting.getTray());
        logger.info("Tray : " + pdlInfo.getTray());

        pdlInfo.setPaperSize(controllerPrintSetting.getPaperSize());
        logger.info("PaperSize : " + pdlInfo.getPaperSize());

        // This writes the inherited copies field, not a PdlInfo property, so calling initPdlInfo
        // also sets the job's copy count.
        copies = controllerPrintSetting.getCopies();
        logger.info("copies : " + copies);

        // The mapping is inverted: setting orientation 0 becomes PdlInfo orientation 1, and any
        // other value becomes 0.
        if (controllerPrintSetting.getOrientation() == 0) {
            pdlInfo.setOrientation(1);
            logger.info("Orientation : 1");
        } else {
            pdlInfo.setOrientation(0);
            logger.info("Orientation : 0");
        }

        // Duplex 0 leaves binding unset. Duplex 1 gives duplex 1 with binding 0. Any other value,
        // such as 2, gives duplex 1 with binding 2.
        if (controllerPrintSetting.getDuplex() == 0) {
            pdlInfo.setDuplex(0);
        } else {
            pdlInfo.setDuplex(1);
            if (controllerPrintSetting.getDuplex() == 1) {
                pdlInfo.setBinding(0);
            } else {
                pdlInfo.setBinding(2);
            }
        }
        logger.info("Duplex : " + pdlInfo.getDuplex());
        pdlInfo.setUserName(controllerPrintSetting.getUsername());
        // The setting's password is copied only when the job type is 1; for other types PdlInfo
        // keeps whatever password it starts with.
        if (controllerPrintSetting.getJobType() == 1) {
            pdlInfo.setPassword(controllerPrintSetting.getPassword());
        }

        // ジョブ名の設定 (2:ファイル 0:クリップボード 1:Webページ)
        File file = new File(files[0]);
        // The job type comes from PrintManager, not from the setting. 2 uses the file name, 0 the
        // clipboard title and 1 the web page name; any other value gets the fixed name.
        int jobType = PrintManager.getInstance().getPrintJobType();
        if (jobType == 2) {
            pdlInfo.setJobName(file.getName());
        } else if (jobType == 0) {
            pdlInfo.setJobName(MyApplication.getInstance().getString(R.string.CLIPBOARD_TITLE));
        } else if (jobType == 1) {
            pdlInfo.setJobName(getWebpageJobName());
        } else {
            pdlInfo.setJobName("SmartDevicePrint");
        }

        // 言語対応
        PdlInfo.E_CHARSET charset;
        // The charset chosen here also applies to the authentication user name and password below.
        if (LocaleUtil.isLanguageJapanese()) {
            charset = PdlInfo.E_CHARSET.eCHAR_CODE_SJIS;
        } else {
            charset = PdlInfo.E_CHARSET.eCHAR_CODE_EUSTD;
        }
        pdlInfo.setHostCharset(charset);
        pdlInfo.setHostName(decideHostName());
        pdlInfo.setHostLoginName(decideHostLoginName());
        pdlInfo.setHostPrinterName(deviceInfo.name);

        // Authentication and user code are exclusive: with authorization on, only the login name
        // and encrypted password are set; otherwise only the user code is set.
        if (controllerPrintSetting.isAuthorize()) {
            pdlInfo.setAuthUserName(controllerPrintSetting.getLoginUsername());
            pdlInfo.setAuthUserNameCharset(charset);
            // The login user name is passed along with the password to
            // PdlConverter.encryptPassword, and the result is stored with encrypt setting 2 and
            // method 0.
            String pwd = PdlConverter.encryptPassword(controllerPrintSetting.getLoginPassword(), controllerPrintSetting.getLoginUsername(), "");
            pdlInfo.setAuthPassword(pwd);
            pdlInfo.setAuthPasswordCharset(charset);
            pdlInfo.setAuthEncryptSetting(2);
            pdlInfo.setAuthEncryptMethod(0);
        } else {
            pdlInfo.setUserCode(controllerPrintSetting.getUserCode());
        }

        pdlInfo.setProductID(PdlInfo.E_SMARTDEVICE_APL_PRODUCT_ID.SDC);

        logger.trace("initPdlInfo(PdlInfo) - end");
        return pdlInfo;
    }

    @Override
    public int getLocalPort() {
        logger.trace("getLocalPort() - start");

        // Returns -1 while no socket exists, so callers can tell that no connection has been made
        // yet.
        if (mSocket != null) {
            logger.trace("getLocalPort() - end");
            return mSocket.getLocalPort();
        } else {
            logger.trace("getLocalPort() - end");
            return -1;
        }
    }
}
