/*
 * Turns one ControllerEasyPrintSetting plus the PDF's page data into printer job settings, in two
 * forms: a stream of header command lines and a filled PdlInfo. getPjl writes one
 * PdlConverter.GetPJL line per setting in a fixed order and ends with the language-entry line.
 * initPdlInfo builds a new PdlInfo from the same settings. Both choose duplex binding from the
 * orientation of the first page in the print range, so a change to one mapping must be matched in
 * the other. getLocalPort reports the port of the inherited mSocket.
 */
package com.velralio.smartprint.print;

import android.text.TextUtils;

import com.velralio.smartprint.setting.ControllerEasyPrintSetting;
import com.velralio.smartprint.util.LocaleUtil;
import com.velralio.smartprint.widget.PdfInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @brief コントローラー接続印刷ジョブ（PDF）クラス
 */
public class ControllerEasyPdfPrintJob extends PdfDirectPrintJob implements IControllerEasyJob{
	private final static Logger logger = LoggerFactory.getLogger(ControllerEasyPdfPrintJob.class);

	private Socket socket;
	/**
	 * Source of every option read by getPjl and initPdlInfo; values are read at call time, so
	 * later changes to this object reach the job.
	 */
	private ControllerEasyPrintSetting controllerPrintSetting;
	/**
	 * The same PdfInfo given to the superclass constructor; used here to look up the orientation
	 * of the first page to print.
	 */
	private PdfInfo pdfInfo;

	public ControllerEasyPdfPrintJob(JobMonitor monitor, String[] files, DeviceInfo deviceInfo, PdfInfo pdfInfo, ControllerEasyPrintSetting controllerPrintSetting) {
		super(monitor, files, deviceInfo, pdfInfo);
		this.controllerPrintSetting = controllerPrintSetting;
		this.pdfInfo = pdfInfo;
	}

	/**
	 * Writes the lines into os in a fixed order and returns os itself; numeric settings go through
	 * the value argument and string settings through the text argument, with 0 or null in the
	 * unused one.
	 */
	@Override
	protected OutputStream getPjl(OutputStream os) throws IOException {

		// カラー/モノクロ
		int color = controllerPrintSetting.getPrintColor();
		os.write(PdlConverter.GetPJL(0, color, null).getBytes());
		logger.info("ePJL_COLOR : " + color);

		// 部数
		int qty = controllerPrintSetting.getCopies();
		os.write(PdlConverter.GetPJL(2, qty, null).getBytes());
		logger.info("ePJL_QTY : " + qty);

		// 両面
		int duplex = controllerPrintSetting.getDuplex();
		// For simplex, binding 0 is also written here, because the layout block below writes a
		// binding line only for duplex 1 and 2.
		if(duplex == 0) {  //片面
			os.write(PdlConverter.GetPJL(3, 0, null).getBytes());
			os.write(PdlConverter.GetPJL(4, 0, null).getBytes());
			logger.info("ePJL_DUPLEX : 0");
		}else {
			// Both duplex settings 1 and 2 are sent as duplex 1; the bound edge is chosen further
			// down.
			os.write(PdlConverter.GetPJL(3, 1, null).getBytes());
			logger.info("ePJL_DUPLEX : 1");
		}

		// 開始ページの向きにより長辺/短辺を入れ替え
		if(pdfInfo.getOrientation(controllerPrintSetting.getFromForPage()) == 0) {
				// Only the local value used to pick binding is swapped, since the duplex line is
				// already written. Example: setting 1 with start-page orientation 0 becomes 2, so
				// 1-in-1 sends binding 2.
				if(duplex == 1){duplex = 2;}
				else if(duplex == 2){duplex = 1;}
		}

		// レイアウト・綴じ
		if (controllerPrintSetting.getLayout() == 0) {// 0:1in1 1:2in1
			// layout1in1
			os.write(PdlConverter.GetPJL(5, 1, null).getBytes());
			logger.info("ePJL_NUP : 1");

			if(duplex == 1) {
				os.write(PdlConverter.GetPJL(4, 0, null).getBytes());
				logger.info("PJL_BINDING : 0");
			}else if(duplex == 2) {
				os.write(PdlConverter.GetPJL(4, 2, null).getBytes());
				logger.info("PJL_BINDING : 2");
			}
		} else {
			// layout2in1
			os.write(PdlConverter.GetPJL(5, 2, null).getBytes());

			// The 2-in-1 mapping is the reverse of 1-in-1: duplex 1 gives binding 2 and duplex 2
			// gives binding 0.
			if(duplex == 1) {
				os.write(PdlConverter.GetPJL(4, 2, null).getBytes());
				logger.info("PJL_BINDING : 2");
			}else if(duplex == 2){
				os.write(PdlConverter.GetPJL(4, 0, null).getBytes());
				logger.info("PJL_BINDING : 0");
			}
			logger.info("ePJL_NUP : 2");
		}

		// トレイ
		int tray = controllerPrintSetting.getTray();
		os.write(PdlConverter.GetPJL(8, tray, null).getBytes());
		logger.info("ePJL_TRAY : " + tray);

		// JobType
		int jobType = controllerPrintSetting.getJobType();
		os.write(PdlConverter.GetPJL(9, jobType, null).getBytes());
		logger.info("ePJL_JOBTYPE : " + jobType);

		// ユーザー名
		String user = controllerPrintSetting.getUsername();
		if (!TextUtils.isEmpty(user)) {
			// No user line is written when the name is null or empty.
			os.write(PdlConverter.GetPJL(11, 0, user).getBytes());
		}

		// パスワード
		if (jobType == 1) {
			// The job password is sent only for job type 1 and only when non-empty; for other job
			// types it is ignored.
			String password = controllerPrintSetting.getPassword();
			if (!TextUtils.isEmpty(password)) {
				os.write(PdlConverter.GetPJL(10, 0, password).getBytes());
			}
		}

		// ページ指定
		String printPages = controllerPrintSetting.getFromForPage() + "-" + controllerPrintSetting.getToForPage();
		// From and to pages are joined by a dash, e.g. from 3 and to 7 give "3-7".
		os.write(PdlConverter.GetPJL(14, 0, printPages).getBytes());
		logger.info("ePJL_PRINTPAGES : " + printPages);

		// FitToPage設定
		int paperSize = controllerPrintSetting.getPaperSize();
		// The selected paper size is also the value sent as the fit-to-page size.
		os.write(PdlConverter.GetPJL(16, paperSize, null).getBytes());
		logger.info("ePJL_FITTOPAGESIZE : " + paperSize);

		// 文字コード
		PdlInfo.E_CHARSET charset;
		// Japanese locale picks Shift_JIS and any other locale the EUSTD set; the enum's ordinal
		// is the value sent, and its name is the Java encoding used for the host and PDF strings
		// below.
		if (LocaleUtil.isLanguageJapanese()) {
			charset = PdlInfo.E_CHARSET.eCHAR_CODE_SJIS;
		} else
			charset = PdlInfo.E_CHARSET.eCHAR_CODE_EUSTD;
		int ordinal = charset.ordinal();
		String charset_name = charset.toString();

		os.write(PdlConverter.GetPJL(17, ordinal, null).getBytes());
		logger.info("charset : " + charset);

		// ホスト情報
		File file = new File(files[0]);
		// files must hold at least one entry; only the first one's name is used, as the job name.
		String hostPrinterName = deviceInfo.name;
		String jobName = file.getName();
		// Host name, login name, printer name and job name are encoded with the charset name; if
		// Java does not know that encoding, the catch writes them with the platform default
		// encoding.
		try {
			os.write(PdlConverter.GetPJL(18, 0, decideHostName()).getBytes(charset_name));
			os.write(PdlConverter.GetPJL(19, 0, decideHostLoginName()).getBytes(charset_name));
			os.write(PdlConverter.GetPJL(20, 0, hostPrinterName).getBytes(charset_name));
			os.write(PdlConverter.GetPJL(21, 0, jobName).getBytes(charset_name));
		} catch (UnsupportedEncodingException e) {
			logger.warn("start()", e);
			e.printStackTrace();

			os.write(PdlConverter.GetPJL(18, 0, decideHostName()).getBytes());
			os.write(PdlConverter.GetPJL(19, 0, decideHostLoginName()).getBytes());
			os.write(PdlConverter.GetPJL(20, 0, hostPrinterName).getBytes());
			os.write(PdlConverter.GetPJL(21, 0, jobName).getBytes());
		}

		// 認証
		if (controllerPrintSetting.isAuthorize()) {	// ログインユーザー情報を指定
			String loginName = controllerPrintSetting.getLoginUsername();
			// The password is encrypted with the login name and an empty third argument; the
			// encrypted value is sent only when the plain login password is non-empty, checked on
			// the next lines.
			String loginPass = PdlConverter.encryptPassword(controllerPrintSetting.getLoginPassword(), loginName, "");
			if (!TextUtils.isEmpty(loginName)) {
				os.write(PdlConverter.GetPJL(12, 0, loginName).getBytes());
			}
			if (!TextUtils.isEmpty(controllerPrintSetting.getLoginPassword())) {
				os.write(PdlConverter.GetPJL(13, 0, loginPass).getBytes());
			}
			// These four lines, two with the charset ordinal and two with fixed values, are
			// written whenever authorisation is on, even with no login name.
			os.write(PdlConverter.GetPJL(22, ordinal, null).getBytes());
			os.write(PdlConverter.GetPJL(23, ordinal, null).getBytes());
			os.write(PdlConverter.GetPJL(24, 2, null).getBytes());
			os.write(PdlConverter.GetPJL(25, 0, null).getBytes());
		} else {	// 認証無効
			// Without authorisation the user code takes the place of login data and is sent only
			// when non-empty.
			String userCode = controllerPrintSetting.getUserCode();
			if (!TextUtils.isEmpty(userCode)) {
				os.write( PdlConverter.GetPJL( 26, 0, userCode ).getBytes() );
			}
		}

		os.write(PdlConverter.GetPJL(28, 0, null).getBytes());
		os.write(PdlConverter.GetPJL(29, 0, null).getBytes());

		int staple = controllerPrintSetting.getStaple(); // ステープル情報
		logger.info("staple = " + staple);
		os.write(PdlConverter.GetPJL(31, staple, null).getBytes());

		// PDF情報
		if (pdfInfo.getPassword() != null) {
			// Written only when the PDF has a password, encoded with the same charset name as the
			// host strings.
			os.write(PdlConverter.GetPJL(32 , 0, pdfInfo.getPassword()).getBytes(charset_name));
		}

		// SDCアプリ種別
		os.write(PdlConverter.GetPJL(34, PdlInfo.E_SMARTDEVICE_APL_PRODUCT_ID.SDC.getValue(), null).getBytes());

		// Written last, after every other setting; it is logged as the language-entry command.
		os.write(PdlConverter.GetPJL(15, 2, null).getBytes());
		logger.info("ePJL_ENTER_LANGUAGE : 2");

		return os;
	}

	/**
	 * Builds a new PdlInfo on each call; unlike getPjl, string settings such as user name and user
	 * code are stored even when empty.
	 */
	@Override
	protected PdlInfo initPdlInfo(){
		logger.trace("initPdlInfo(PdlInfo) - start");

		PdlInfo pdlInfo = new PdlInfo();

		// モデル名
		if (1 == deviceInfo.pdl) {
			// Model name is set only when deviceInfo.pdl equals 1.
			pdlInfo.setModelName( deviceInfo.name );
		}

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

		//StartPage
		int startPage = controllerPrintSetting.getFromForPage();
		pdlInfo.setStartPage(startPage);

		//EndPage
		pdlInfo.setEndPage(controllerPrintSetting.getToForPage());

		//Orientation
		int startPageOrientation = pdfInfo.getOrientation(startPage);
		// Only orientation 1 is kept; any other value from getOrientation is stored as 0.
		if(1 == startPageOrientation){
			pdlInfo.setOrientation(1);
			logger.info("Orientation : " + 1);
		}else{
			pdlInfo.setOrientation(0);
			logger.info("Orientation : " + 0);
		}

		//Duplex
		logger.info("Duplex : " + controllerPrintSetting.getDuplex());
		// On PCL6, start-page orientation 1 maps duplex 1 to binding 0 and 2 to binding 2, and
		// orientation 0 swaps them, matching getPjl's 1-in-1 case for orientations 0 and 1.
		if( DeviceInfo.PCL6 == this.deviceInfo.pdl ){
			if(controllerPrintSetting.getDuplex() == 0){
				pdlInfo.setDuplex(0);
			} else {
				pdlInfo.setDuplex(1);
				if( 1 == startPageOrientation ){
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

		setOemUserCode(pdlInfo);

		// ユーザー名
		pdlInfo.setUserName(controllerPrintSetting.getUsername());

		// パスワード
		if(controllerPrintSetting.getJobType() == 1){
			pdlInfo.setPassword(controllerPrintSetting.getPassword());
		}

		// JobName
		File file = new File(files[0]);
		pdlInfo.setJobName(file.getName());

		// 文字コード
		PdlInfo.E_CHARSET charset;
		if( LocaleUtil.isLanguageJapanese() ){
			charset = PdlInfo.E_CHARSET.eCHAR_CODE_SJIS;
		}else{
			charset = PdlInfo.E_CHARSET.eCHAR_CODE_EUSTD;
		}

		// ホスト情報
		pdlInfo.setHostCharset(charset);
		// Host name comes from the superclass helper setHostName, whereas getPjl writes
		// decideHostName() directly.
		setHostName(pdlInfo);
		pdlInfo.setHostLoginName(decideHostLoginName());
		pdlInfo.setHostPrinterName(deviceInfo.name);

		// 認証設定
		if (controllerPrintSetting.isAuthorize()) {		// ログインユーザー指定
			pdlInfo.setAuthUserName(controllerPrintSetting.getLoginUsername());
			pdlInfo.setAuthUserNameCharset(charset);
			// Encrypted even when the login password is empty; the result is stored either way.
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
			// recognises; otherwise PdlInfo keeps its default.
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
		// Uses the inherited mSocket; returns -1 whenever it is null.
		if(mSocket != null){
			localPort = mSocket.getLocalPort();
			logger.trace("getLocalPort() - end");
		}else{
			localPort = -1;
			logger.trace("getLocalPort() - end");
		}
		return localPort;
	}
}
