/*
 * Starts and cancels a network scan. scan() reads the options saved in the "scanPrefsTemp"
 * preferences and HomeSetting, checks that the scanner can be reached and supports the needed
 * features over SNMP, and works out the scan area and horizontal offsets in dots. It then
 * initializes the native library through ScanJni and sends the scan request with ScanJni's
 * callback names; results reach the shared Handler through those callbacks. cancel() uses the
 * handle saved by scan(), which stays 0 until scan() has initialized the library.
 */
package com.velralio.smartprint.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.velralio.smartprint.cnst.Const;
import com.velralio.smartprint.discovery.SnmpUtil;
import com.velralio.smartprint.setting.HomeSetting;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanJob implements IScanJob {
	/**
	 * These strings must match ScanJni's method names, because the native library calls back by
	 * name.
	 */
	private final String pagefuncName = "ScanPageCallBack";
	private final String errfuncName = "ErrorHandlerCallBack";
	private final String jobendfuncName = "JobEndCallBack";

	private static final Logger logger = LoggerFactory.getLogger(ScanJob.class);

	/**
	 * Set in scan() and read by cancel().
	 */
	private long jobHandle;
	private ScanJni scanJni;
	private SharedPreferences preferences;
	private Handler mHandler;

	/**
	 * The same Handler receives messages from this class and from ScanJni.
	 */
	public ScanJob(Context context, Handler handle) {
		scanJni = new ScanJni(handle);
		mHandler = handle;
		preferences = context.getSharedPreferences("scanPrefsTemp",
				Context.MODE_PRIVATE);
	}

	/**
	 * Pings only when HomeSetting.getForcedRegist() is true, with a 2000 ms timeout; otherwise it
	 * returns true without contacting the scanner. An unknown host or an I/O failure returns
	 * false.
	 */
	public boolean checkNetwork(String ip) {

		logger.trace("checkNetwork(String) - start");

		try {
			HomeSetting setting = new HomeSetting();
			if (setting.getForcedRegist()) {
				InetAddress iAddress = InetAddress.getByName(ip);
				boolean returnboolean = iAddress.isReachable(2000);
				logger.trace("checkNetwork(String) - end");
				return returnboolean;
			} else {
				logger.info("do not ping");
				return true; // if do not ping,return true to scan.
			}
		} catch (UnknownHostException e) {
			logger.warn("checkNetwork(String)", e);
			e.printStackTrace();
		} catch (IOException e) {
			logger.warn("checkNetwork(String)", e);
			e.printStackTrace();
		}

		logger.trace("checkNetwork(String) - end");
		return false;
	}

	@Override
	public void scan() {
		logger.trace("scan() - start");

		String ip = preferences.getString("scannerIpAddress", "");

		// On failure only HANDLE_SCAN_NETWORK_ERROR is posted; no start message follows.
		if (!checkNetwork(ip)) {
			mHandler.sendEmptyMessage(HANDLE_SCAN_NETWORK_ERROR);
			logger.trace("scan() - end");
			return;
		}
		// Start is posted before the feature check, so an unsupported scanner is then reported as
		// HANDLE_SCAN_END_ERROR with ERROR_1_9220.
		mHandler.sendEmptyMessage(HANDLE_SCAN_START);

		if (!SnmpUtil.isScanRemoteTwainSupported(ip)) {
			mHandler.sendMessage(Message.obtain(mHandler, HANDLE_SCAN_END_ERROR,
					Integer.valueOf(ERROR_1_9220)));
			logger.trace("scan() - end");
			return;
		}

		int mibAheadMode = 0; // READ_AHEAD未対応

		if (SnmpUtil.isScanReadAheadSupported(ip)) {
			mibAheadMode = 1;
		}

		// getInt turns a missing or non-numeric value into 0; only scanColor has a non-empty
		// default, "2".
		int scancolor = getInt(preferences.getString(
				"scanColor", "2"));
		int scanresolution = getInt(preferences.getString(
				"scanResolutionDpi", ""));
		int scanpaperface = getInt(preferences.getString(
				"scanPaperFace", ""));
		int scanpaperlocation = getInt(preferences.getString(
				"scanPaperLocation", ""));
		int scanpaperposition = getInt(preferences.getString(
				"scanPaperPosition", ""));
		int scanfiletype = getInt(preferences.getString(
				"scanFileType", ""));
		int scanreadsize = getInt(preferences.getString(
				"scanReadSize", ""));
		int scanorientation = getInt(preferences.getString(
				"scanReadLocation", ""));

		// Mixed size gives 2 and non-mixed gives 1; both make the area below come from the stored
		// maximums. Any other size gives 0 and uses ScanUtil's paper tables.
		int lOriginalType = 0;
		if (scanreadsize == ScanUtil.SCAN_READSIZE_MIXED) {
			lOriginalType = 2;
		} else if (scanreadsize == ScanUtil.SCAN_READSIZE_NO_MIXED) {
			lOriginalType = 1;
		}

		logger.info("scan : properties[scanColor:" + scancolor
				+ ", scanResolution:" + scanresolution + ", scanPaperFace:"
				+ scanpaperface + ", scanPaperLocation:" + scanpaperlocation
				+ ", scanPaperPosition:" + scanpaperposition
				+ ", scanFileType:" + scanfiletype + ", scanReadSize:"
				+ scanreadsize + ", scanOrientation:" + scanorientation + "]");

		String UserID = "";
		String UserAccount = "";
		String UserPassword = "";

		// 2 means login name and password, 1 means user code only, 0 means no authentication; the
		// strings that do not apply stay empty.
		int lAuthflg = 0;
		// These fixed values are passed as the lCodeSet and lAuthMode arguments.
		int lSendCodeSet = 2;
		int nego = 2;

		// 認証設定
		int lPositionHorizonFace = 0;
		int lPositionHorizonBack = 0;
		int lSurfaceXPositiondot = 0;
		int lBackXPositiondot = 0;
		HomeSetting setting = new HomeSetting();
		Boolean auther = setting.getAuther();
		if (auther) {
			UserID = setting.getLoginName();
			UserPassword = setting.getLoginPassword();
			lAuthflg = 2;
		} else {
			UserAccount = setting.getUserCode();
			if (TextUtils.isEmpty(UserAccount)) {
				lAuthflg = 0;
			} else {
				lAuthflg = 1;
			}
		}

		String mibHorizonFace = "scannerHorizonFace";
		String mibHorizonBack = "scannerHorizonBack";

		// 取得mib属性
		lPositionHorizonFace = preferences.getInt(mibHorizonFace, -1);
		// -1 is used when a value was never stored; a value that matches no switch case below
		// leaves its offset at 0.
		lPositionHorizonBack = preferences.getInt(mibHorizonBack, -1);

		// 機器最大幅高さ
		int mibMaxWidth = 0;
		// Chosen by color mode, source and single or two-sided feeding; any other combination
		// keeps 0, and a missing stored key gives -1.
		int mibMaxHeight = 0;
		if (scancolor == ScanUtil.SCAN_COLOR_BW) {
			// 白黒の場合
			if (scanpaperposition == ScanUtil.SCAN_PAPERPOSITION_GLASS) {
				// プラテンの場合
				mibMaxWidth = preferences.getInt(
						"scannerTblMaxWidthPlat", -1);
				mibMaxHeight = preferences.getInt(
						"scannerTblMaxHeightPlat", -1);
			} else if (scanpaperposition == ScanUtil.SCAN_PAPERPOSITION_ADF) {
				// ADFの場合
				if (scanpaperface == ScanUtil.SCAN_PAPERFACE_SLIDE) {
					// 片面の場合
					mibMaxWidth = preferences.getInt(
							"scannerTblMaxWidthAdf", -1);
					mibMaxHeight = preferences.getInt(
							"scannerTblMaxHeightAdf", -1);
				} else if (scanpaperface == ScanUtil.SCAN_PAPERFACE_TWOSIDE_LR
						|| scanpaperface == ScanUtil.SCAN_PAPERFACE_TWOSIDE_TD) {
					// 両面の場合
					mibMaxWidth = preferences.getInt(
							"scannerTblMaxWidthAdfDup", -1);
					mibMaxHeight = preferences.getInt(
							"scannerTblMaxHeightAdfDup", -1);
				}
			}
		} else if (scancolor == ScanUtil.SCAN_COLOR_COLOR) {
			// カラーの場合
			if (scanpaperposition == ScanUtil.SCAN_PAPERPOSITION_GLASS) {
				// プラテンの場合
				mibMaxWidth = preferences.getInt(
						"scannerTblMaxWidthColorPlat", -1);
				mibMaxHeight = preferences.getInt(
						"scannerTblMaxHeightColorPlat", -1);
			} else if (scanpaperposition == ScanUtil.SCAN_PAPERPOSITION_ADF) {
				// ADFの場合
				if (scanpaperface == ScanUtil.SCAN_PAPERFACE_SLIDE) {
					// 片面の場合
					mibMaxWidth = preferences.getInt(
							"scannerTblMaxWidthColorAdf", -1);
					mibMaxHeight = preferences.getInt(
							"scannerTblMaxHeightColorAdf", -1);
				} else if (scanpaperface == ScanUtil.SCAN_PAPERFACE_TWOSIDE_LR
						|| scanpaperface == ScanUtil.SCAN_PAPERFACE_TWOSIDE_TD) {
					// 両面の場合
					mibMaxWidth = preferences.getInt(
							"scannerTblMaxWidthColorAdfDup", -1);
					mibMaxHeight = preferences.getInt(
							"scannerTblMaxHeightColorAdfDup", -1);
				}
			}
		}

		int height = 0;
		int width = 0;

		if ((lOriginalType == 1) || (lOriginalType == 2)) {
			lSurfaceXPositiondot = 0;
			lBackXPositiondot = 0;
			// mibMaxHeight/1000 is integer division, so the remainder is dropped, and *10/254
			// divides by 25.4 mm per inch. With 297000 at 300 dpi: 297*300*10/254 = 3507.87,
			// rounded up to 3508 dots.
			height = (int) Math.ceil(mibMaxHeight / 1000 * scanresolution * 10.0F
					/ 254.0F);
			width = (int) Math.ceil(mibMaxWidth / 1000 * scanresolution * 10.0F / 254.0F);
		} else {
			height = ScanUtil
					.getHeightDot(scanpaperlocation, scanreadsize,
							scanresolution);
			width = ScanUtil.getWidthDot(scanpaperlocation, scanreadsize,
					scanresolution);

			// プラテンの場合
			if (scanpaperposition == ScanUtil.SCAN_PAPERPOSITION_GLASS) {
				lSurfaceXPositiondot = 0;
				lBackXPositiondot = 0;
			} else {
				// Centre uses half of the gap between the maximum width and the paper width, right
				// uses the whole gap, and left uses none; a negative gap is clamped to 0. The back
				// side follows the same rule.
				switch (lPositionHorizonFace) {
				case Const.SCAN_TBL_HORIZON_CENTER:
					lSurfaceXPositiondot = getPositionDot(mibMaxWidth,
							scanresolution, ScanUtil.getWidthMM(
									scanpaperlocation, scanreadsize)) / 2;
					lSurfaceXPositiondot = lSurfaceXPositiondot < 0 ? 0
							: lSurfaceXPositiondot;
					break;
				case Const.SCAN_TBL_HORIZON_RIGHT:
					lSurfaceXPositiondot = getPositionDot(mibMaxWidth,
							scanresolution,
							ScanUtil.getWidthMM(scanpaperlocation, scanreadsize));
					lSurfaceXPositiondot = lSurfaceXPositiondot < 0 ? 0
							: lSurfaceXPositiondot;
					break;
				case Const.SCAN_TBL_HORIZON_LEFT:
					lSurfaceXPositiondot = 0;
					break;
				default:
					break;
				}

				switch (lPositionHorizonBack) {
				case Const.SCAN_TBL_HORIZON_CENTER:
					lBackXPositiondot = getPositionDot(mibMaxWidth,
							scanresolution, ScanUtil.getWidthMM(
									scanpaperlocation, scanreadsize)) / 2;
					lBackXPositiondot = lBackXPositiondot < 0 ? 0
							: lBackXPositiondot;
					break;
				case Const.SCAN_TBL_HORIZON_RIGHT:
					lBackXPositiondot = getPositionDot(mibMaxWidth,
							scanresolution,
							ScanUtil.getWidthMM(scanpaperlocation, scanreadsize));
					lBackXPositiondot = lBackXPositiondot < 0 ? 0
							: lBackXPositiondot;
					break;
				case Const.SCAN_TBL_HORIZON_LEFT:
					lBackXPositiondot = 0;
					break;
				default:
					break;
				}
			}
		}

		logger.info("scan : mib properties[mibPositionHorizonFace:"
				+ lPositionHorizonFace + ", mibPositionHorizonBack:"
				+ lPositionHorizonBack + ", mibMaxWidth:" + mibMaxWidth
				+ ", mibAheadMode:" + mibAheadMode + ", lSurfaceXPositiondot:"
				+ lSurfaceXPositiondot + ", lBackXPositiondot:"
				+ lBackXPositiondot + ", height:" + height + ", width:" + width
				+ ", mixMode:" + lOriginalType + "]");

		// Must be set before the scan so that ErrorHandlerCallBack can query SNMP at this address.
		scanJni.setIpAddress(ip);

		jobHandle = scanJni.RScanLibInitialize(ip);

		logger.info("RScanLibInitialize jobHandle=" + jobHandle);

		// The native library saves page images here, and JobEndCallBack later passes this same
		// directory to PDFConvert.
		String targetFolder = Const.SCAN_DATA_PATH_TEMP + "/";
		File folder = new File(targetFolder);
		if (!folder.exists()) {
			folder.mkdirs();
		}

		scanJni.RScanLibScan(jobHandle, targetFolder, scancolor, scanresolution,
				scanpaperposition, scanpaperface,
				height, width, lSurfaceXPositiondot, lBackXPositiondot,
				mibAheadMode, lOriginalType, lAuthflg, lSendCodeSet, nego,
				UserAccount, UserID, UserPassword, pagefuncName, errfuncName,
				jobendfuncName);

		// Results are posted by the ScanJni callbacks, not by this method.
		logger.info("RScanLibScan end");

		logger.trace("scan() - end");
	}

	/**
	 * Returns the gap between the device width (divided by 1000 to match widthMM) and the paper
	 * width, converted to dots and truncated. For 216000, 300 dpi and 210 mm: (216-210)*300/25.4 =
	 * 70.87, giving 70.
	 */
	private int getPositionDot(int mibMaxWidth, int scanresolution, int widthMM) {
		logger.trace("getPositionDot(int, int, int) - start");

		int returnint = (int) (((mibMaxWidth / 1000) - widthMM)
				* scanresolution / 25.4);
		logger.trace("getPositionDot(int, int, int) - end");
		return returnint;
	}

	@Override
	public void cancel() {
		logger.trace("cancel() - start");
		logger.info("jobHandle=" + jobHandle);
		mHandler.sendEmptyMessage(HANDLE_SCAN_CANCEL);
		scanJni.setCancel(true);
		scanJni.RScanLibCancel(jobHandle);
		logger.trace("cancel() - end");
	}

	/**
	 * Returns 0 for null, empty or non-numeric text, so "" becomes 0 and "300" becomes 300.
	 */
	private int getInt(String value) {
		logger.trace("getInt(String) - start");

		try {
			int returnint = Integer.parseInt(value);
			logger.trace("getInt(String) - end");
			return returnint;
		} catch (NumberFormatException e) {
			logger.warn("getInt(String)", e);
			logger.trace("getInt(String) - end");
			return 0;
		}

	}

}
