/*
 * Builds the PDL settings for an OEM Rinmei print job from a ControllerEasyPrintSetting. It maps
 * each user choice onto PdlInfo codes (staple, paper, job type, colour, layout, tray, copies,
 * orientation, duplex binding). It then adds the job name, host charset, and either authentication
 * data or a user code. getLocalPort reports the local port of the inherited mSocket.
 */
package com.velralio.smartprint.print;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;
import com.velralio.smartprint.setting.ControllerEasyPrintSetting;
import com.velralio.smartprint.util.LocaleUtil;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * OEM View Rinmeiにより印刷を行うクラスです。
 * </pre>
 */
public class ControllerEasyOemRinmeiPrintJob extends OemRinmeiPrintJob implements IControllerEasyJob {

    /** ロガー */
    private static final Logger logger = LoggerFactory.getLogger(ControllerEasyOemRinmeiPrintJob.class);
    
    /**
     * ControllerEasyの印刷設定情報<br>
     */
    private ControllerEasyPrintSetting controllerPrintSetting = null;
    
    /**
     * コンストラクタ 
     * @param jobMonitor ジョブモニタ
     * @param files 拡張子を含むフルファイルパスのリスト
     * @param deviceInfo プリンタ
     * @param controllerEasyPrintSetting ControllerEasyの印刷設定情報
     */
    public ControllerEasyOemRinmeiPrintJob(JobMonitor jobMonitor,
            String[] files,
            DeviceInfo deviceInfo,
            ControllerEasyPrintSetting controllerEasyPrintSetting) {
        super(jobMonitor, files, deviceInfo);
        controllerPrintSetting = controllerEasyPrintSetting;
    }
    
    /**
     * <pre>
     * PDL情報を設定します。
     * </pre>
     * @return PDL情報管理クラス
     */
    @Override
    protected PdlInfo initPdlInfo() {
        logger.trace("initPdlInfo(PdlInfo) - start");

        PdlInfo pdlInfo = new PdlInfo();

        int tmpInt = controllerPrintSetting.getStaple();
        pdlInfo.setStaple(tmpInt);
        logger.info("staple : " + tmpInt);

        //イメージバンド
        setImageBanding(pdlInfo);

        //用紙サイズ
        tmpInt = controllerPrintSetting.getPaperSize();
        setPaperSize(pdlInfo, tmpInt);

        //プリントモード
        tmpInt = controllerPrintSetting.getJobType();
        setJobType(pdlInfo, tmpInt);

        //モノクロカラー
        tmpInt = controllerPrintSetting.getPrintColor();
        pdlInfo.setColor(tmpInt);
        logger.info("pdlInfo.color : " + pdlInfo.getColor());

        //面付
        if (controllerPrintSetting.getLayout() == 0) {
            // Layout 0 means one page per sheet. Any other layout value gives 2-up.
            pdlInfo.setNup(1);
        } else {
            pdlInfo.setNup(2);
        }

        //給紙段
        //3 は 4 に変換して設定する。
        tmpInt = controllerPrintSetting.getTray();
        logger.info("tray : " + tmpInt);
        // A setting tray value of 3 is sent as tray 4. All other values pass through unchanged.
        if (tmpInt == 3) {
            pdlInfo.setTray(4);
        } else {
            pdlInfo.setTray(tmpInt);
        }

        //Copy
        pdlInfo.setCopies(controllerPrintSetting.getCopies());
        logger.info("Copies : " + controllerPrintSetting.getCopies());

        //Orientation
        if (controllerPrintSetting.getOrientation() == 0) {
            // The orientation code is inverted: a setting of 0 is sent as 1, and any other value
            // is sent as 0.
            pdlInfo.setOrientation(1);
            logger.info("Orientation : 1");
        } else {
            pdlInfo.setOrientation(0);
            logger.info("Orientation : 0");
        }

        //Duplex
        logger.info("pdl : " + deviceInfo.pdl);
        logger.info("Duplex : " + controllerPrintSetting.getDuplex());
        // With PCL6, the binding depends on orientation. In portrait, duplex 1 gives binding 0 and
        // any other nonzero value gives 2. In landscape the mapping is swapped, so duplex 1 gives
        // 2. Other PDLs ignore orientation, so duplex 1 gives 0 and other nonzero values give 2.
        if (deviceInfo.pdl == DeviceInfo.PCL6) {
            if (controllerPrintSetting.getDuplex() == 0) {
                pdlInfo.setDuplex(0);
            } else {
                pdlInfo.setDuplex(1);
                if (controllerPrintSetting.getOrientation() == 0) {
                    if (controllerPrintSetting.getDuplex() == 1) {
                        pdlInfo.setBinding(0);
                    } else {
                        //TrueのShort
                        pdlInfo.setBinding(2);
                    }
                } else {
                    //Landscape
                    if (controllerPrintSetting.getDuplex() == 1) {
                        pdlInfo.setBinding(2);
                    } else {
                        //TrueのShort
                        pdlInfo.setBinding(0);
                    }
                }
            }
        } else {
            if (controllerPrintSetting.getDuplex() == 0) {
                pdlInfo.setDuplex(0);
            } else {
                pdlInfo.setDuplex(1);
                if (controllerPrintSetting.getDuplex() == 1) {
                    pdlInfo.setBinding(0);
                } else {
                    //TrueのShort
                    pdlInfo.setBinding(2);
                }
            }
        }

        //ユーザーコード
        setOemUserCode(pdlInfo);

        //ユーザー名
        pdlInfo.setUserName(controllerPrintSetting.getUsername());

        //パスワード
        if (controllerPrintSetting.getJobType() == 1) {
            pdlInfo.setPassword(controllerPrintSetting.getPassword());
        }

        //ジョブ名
        File file = new File(files[0]);
        int printJobType = PrintManager.getInstance().getPrintJobType();
        // The job name comes from the print job type. Type 2 uses the first file's name, 0 uses
        // the clipboard title string, 1 uses the web page name, and any other type uses a fixed
        // name.
        if (printJobType == 2) {
            pdlInfo.setJobName(file.getName());
        } else if (printJobType == 0) {
            pdlInfo.setJobName(MyApplication.getInstance().getString(R.string.CLIPBOARD_TITLE));
        } else if (printJobType == 1) {
            pdlInfo.setJobName(getWebpageJobName());
        } else {
            pdlInfo.setJobName("SmartDevicePrint");
        } 
        
        // ホスト関連情報設定
        PdlInfo.E_CHARSET encoding;
        // Host and authentication strings use Shift_JIS when the language is Japanese. Otherwise
        // they use the EUSTD charset.
        if (LocaleUtil.isLanguageJapanese()) {
            encoding = PdlInfo.E_CHARSET.eCHAR_CODE_SJIS;
        } else {
            encoding = PdlInfo.E_CHARSET.eCHAR_CODE_EUSTD;
        }
        pdlInfo.setHostCharset(encoding);
        pdlInfo.setHostName(null);
        pdlInfo.setHostLoginName(decideHostLoginName());
        pdlInfo.setHostPrinterName(deviceInfo.name);

        // 認証情報設定
        if(controllerPrintSetting.isAuthorize()) {
            pdlInfo.setAuthUserName(controllerPrintSetting.getLoginUsername());
            pdlInfo.setAuthUserNameCharset(encoding);
            String loginPassword = controllerPrintSetting.getLoginPassword();
            String encryptKey = controllerPrintSetting.getLoginUsername();
            String password = PdlConverter.encryptPassword(loginPassword, encryptKey, "");
            pdlInfo.setAuthPassword(password);
            pdlInfo.setAuthPasswordCharset(encoding);
            pdlInfo.setAuthEncryptSetting(2);
            pdlInfo.setAuthEncryptMethod(0);
        } else {
            // ユーザーコードを設定
            pdlInfo.setUserCode(controllerPrintSetting.getUserCode());
        }

        //スマートデバイスプリントAPLプロダクトID（Product ID）識別子
        pdlInfo.setProductID(PdlInfo.E_SMARTDEVICE_APL_PRODUCT_ID.SDC);

        //コントローラタイプ
        pdlInfo.setControllerType(PdlInfo.E_CTL_TYPE.OEM);

        logger.trace("initPdlInfo(PdlInfo) - end");

        return pdlInfo;
    }

    /**
     * 印刷データの送信に使用しているローカルTCPポートを取得します。<br>
     * @return ローカルポート番号 / ソケットが無い場合は-1
     */
    @Override
    public int getLocalPort() {
        logger.trace("getLocalPort() - start");

        // The result stays -1 when the inherited mSocket is null.
        int result = -1;
        if (mSocket != null) {
            result = mSocket.getLocalPort();
            logger.trace("getLocalPort() - end");
        } else {
            logger.trace("getLocalPort() - end");
        }

        return result;
    }
}
