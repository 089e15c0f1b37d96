/*
 * Builds the PdlInfo for image jobs sent to a printer controller: initPdlInfo copies one
 * ControllerEasyPrintSetting into a new PdlInfo covering staple, paper, colour, layout, tray,
 * copies, orientation, duplex binding, credentials, host data and job name. Orientation comes from
 * the setting rather than from page content, and the job name depends on the print source reported
 * by PrintManager. getLocalPort reads the inherited socket, and stop always passes reason 2 to the
 * superclass.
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
 * @brief コントローラー接続印刷ジョブクラス
 */
public class ControllerEasyPrintJob extends PhotoPrintJob implements IControllerEasyJob {
	private final static Logger logger = LoggerFactory.getLogger(ControllerEasyPrintJob.class);

	/**
	 * Source of every option read by initPdlInfo; values are read at call time.
	 */
	private ControllerEasyPrintSetting controllerPrintSetting ;

	public ControllerEasyPrintJob(JobMonitor monitor, String[] files, DeviceInfo deviceInfo, ControllerEasyPrintSetting controllerPrintSetting) {
		super(monitor, files, deviceInfo);
		this.controllerPrintSetting = controllerPrintSetting;
	}

	/**
	 * コントローラー接続用の印刷設定情報を設定する
	 */
	@Override
	protected PdlInfo initPdlInfo(){
		logger.trace("initPdlInfo(PdlInfo) - start");

		PdlInfo pdlInfo = new PdlInfo();

		// ステープル
		int staple = controllerPrintSetting.getStaple();
		pdlInfo.setStaple(staple);
		logger.info("staple : "+ staple);

		setImageBanding(pdlInfo);

		// 用紙サイズ
		int paperSize = controllerPrintSetting.getPaperSize();
		setPaperSize(pdlInfo, paperSize);

		// OEMカラープロファイル
		setOemColorProfile(pdlInfo);

		// ジョブタイプ
		int jobType = controllerPrintSetting.getJobType();
		setJobType(pdlInfo, jobType);

		// PrintColor
		int color = controllerPrintSetting.getPrintColor();
		setColor(pdlInfo, color);

		// Nup
		if(controllerPrintSetting.getLayout() == 0){
			pdlInfo.setNup(1);
			logger.info("Nup : 1");
		}else{
			pdlInfo.setNup(2);
			logger.info("Nup : 2");
		}

		// Tray
		int tray = controllerPrintSetting.getTray();
		setTray(pdlInfo, tray);

		// Copies
		pdlInfo.setCopies(controllerPrintSetting.getCopies());
		logger.info("Copies : " + controllerPrintSetting.getCopies());

		//Orientation
		if(controllerPrintSetting.getOrientation() == 0){
			// Stored value is the inverse of the setting: setting 0 becomes 1 and any other
			// setting becomes 0.
			pdlInfo.setOrientation(1);
			logger.info("Orientation : 1");
		}else{
			pdlInfo.setOrientation(0);
			logger.info("Orientation : 0");
		}

		//Duplex
		logger.info("Duplex : " + controllerPrintSetting.getDuplex());
		if( DeviceInfo.PCL6 == this.deviceInfo.pdl ){
			if(controllerPrintSetting.getDuplex() == 0){
				pdlInfo.setDuplex(0);
			} else {
				pdlInfo.setDuplex(1);
				// Tests the setting, not the stored value: setting 0 (stored as 1) maps duplex 1
				// to binding 0 and 2 to binding 2, and any other setting swaps them.
				if( 0 == controllerPrintSetting.getOrientation() ){
					if(controllerPrintSetting.getDuplex() == 1){
						pdlInfo.setBinding(0);
					}else{
						pdlInfo.setBinding(2);
					}
				} else {
					if(controllerPrintSetting.getDuplex() == 1){
						pdlInfo.setBinding(2);
					}else{
						pdlInfo.setBinding(0);
					}
				}
			}
		} else {	// その他の場合
			// Other PDLs ignore orientation: duplex 1 gives binding 0 and duplex 2 gives binding
			// 2.
			if(controllerPrintSetting.getDuplex() == 0){
				pdlInfo.setDuplex(0);
			} else {
				pdlInfo.setDuplex(1);
				if(controllerPrintSetting.getDuplex() == 1){
					pdlInfo.setBinding(0);
				}else{
					pdlInfo.setBinding(2);
				}
			}
		}

		// ユーザー名
		pdlInfo.setUserName(controllerPrintSetting.getUsername());

		// パスワード
		if(controllerPrintSetting.getJobType() == 1){
			pdlInfo.setPassword(controllerPrintSetting.getPassword());
		}

		// ジョブ名
		File file = new File(files[0]);
		// The job type picks the name: 2 uses the first file's name, 0 the clipboard title
		// resource, 1 getWebpageJobName(), and any other value a fixed name. files[0] is read
		// before this check, so files needs at least one entry whatever the type.
		int type = PrintManager.getInstance().getPrintJobType();
		if(type == 2) {
			pdlInfo.setJobName(file.getName());
		}else if(type == 0) {
			pdlInfo.setJobName(MyApplication.getInstance().getString(R.string.CLIPBOARD_TITLE));
		}else if(type == 1) {
			// ホームページを印刷の時
			pdlInfo.setJobName(getWebpageJobName());
		}else{
			pdlInfo.setJobName("SmartDevicePrint");
		}

		// 文字コード
		PdlInfo.E_CHARSET charset = LocaleUtil.isLanguageJapanese() ? PdlInfo.E_CHARSET.eCHAR_CODE_SJIS : PdlInfo.E_CHARSET.eCHAR_CODE_EUSTD;

		// ホスト情報
		pdlInfo.setHostCharset(charset);
		// Host name is set straight from decideHostName; unlike the PDF job there is no model-name
		// or OEM user-code step.
		pdlInfo.setHostName(decideHostName());
		pdlInfo.setHostLoginName(decideHostLoginName());
		pdlInfo.setHostPrinterName(deviceInfo.name);

		// 認証設定
		if (controllerPrintSetting.isAuthorize()) {		// ログインユーザー指定
			pdlInfo.setAuthUserName(controllerPrintSetting.getLoginUsername());
			pdlInfo.setAuthUserNameCharset(charset);
			// The login password is encrypted with the login name and an empty third argument,
			// even when it is empty.
			String pwd = PdlConverter.encryptPassword(controllerPrintSetting.getLoginPassword(), controllerPrintSetting.getLoginUsername(), "");
			pdlInfo.setAuthPassword(pwd);
			pdlInfo.setAuthPasswordCharset(charset);
			pdlInfo.setAuthEncryptSetting(2);
			pdlInfo.setAuthEncryptMethod(0);
		// 認証無効
		} else {
			pdlInfo.setUserCode(controllerPrintSetting.getUserCode());
		}

		// SDC設定
		pdlInfo.setProductID(PdlInfo.E_SMARTDEVICE_APL_PRODUCT_ID.SDC);

		// OEMコントローラー利用
		// 接続プリンターのモデル名から判断
		if(DeviceInfo.PCL6 == this.deviceInfo.pdl){
			// OEM controller type is set only for PCL6 devices whose name OemPrinterUtil
			// recognises.
			if( OemPrinterUtil.isOemPrinter( deviceInfo.name ) ){
				pdlInfo.setControllerType(PdlInfo.E_CTL_TYPE.OEM);
			}
		}

		logger.trace("initPdlInfo(PdlInfo) - end");
		return pdlInfo;
	}

	/**
	 * @return ローカルポート番号.ソケットが無い場合は-1を返す.
	 */
	@Override
	public int getLocalPort() {
		logger.trace("getLocalPort() - start");

		int localPort;
		// Returns -1 whenever the inherited mSocket is null.
		if(this.mSocket != null){
			localPort = this.mSocket.getLocalPort();
			logger.trace("getLocalPort() - end");
		}else{
			localPort = -1;
			logger.trace("getLocalPort() - end");
		}
		return localPort;
	}

	/**
	 * @brief 印刷ジョブを中止
	 */
	@Override
	public void stop(int reason) {
		logger.trace("stop(int) - start");

		// The caller's reason is ignored; the superclass always receives 2.
		super.stop(2);

		logger.trace("stop(int) - end");
	}

}
