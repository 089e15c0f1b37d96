/*
 * Runs a photo print job. start checks the network and builds local directories, then builds
 * PdlInfo from the preview and home settings and registers this object as the PdlConverter
 * callback. Over SMB, start connects a CifsManager and converts the files. Each result reaches
 * onConverted, which queues it, and the first queued result starts a PrintTask thread that writes
 * every PRN file in order into one remote file. Over other protocols the converter converts and
 * sends itself, and onConverted only ends the job on a final, cancel or error code. onConverted
 * and PrintTask share waitLock, convertResults and convertFailed.
 */
package com.velralio.smartprint.print;

import android.content.SharedPreferences;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;
import com.velralio.smartprint.setting.HomeSetting;
import com.velralio.smartprint.setting.PrintPreviewSetting;
import com.velralio.smartprint.util.AppInfoUtil;
import com.velralio.smartprint.util.LocaleUtil;

import java.io.File;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GloriaPhotoPrintJob extends GloriaPrintJob implements ConvertListener {

	private static final Logger logger = LoggerFactory
			.getLogger(GloriaPhotoPrintJob.class);

	/**
	 * Read from the "isPrnSaved" preference in start. When it is true, stop and finish keep the
	 * local directories.
	 */
	boolean flag = false;

	private SharedPreferences homePrefs;

	/**
	 * Created only on the SMB path, so onConverted's SMB branch and PrintTask depend on the
	 * protocol being SMB.
	 */
	CifsManager mCifsManager = null;

	/**
	 * Empty array used only as the monitor for onConverted's SMB branch, so the prnNum count and
	 * the queueing run one callback at a time.
	 */
	private byte[] waitLock = new byte[0];

	/**
	 * Set when a conversion fails after the PrintTask has started, so the task stops waiting.
	 */
	private volatile boolean convertFailed = false;

	/**
	 * In SMB mode, holds the success and cancel results in arrival order. PrintTask reads it by
	 * index while conversion is still adding to it.
	 */
	private Vector<ConvertResult> convertResults = null;

	public GloriaPhotoPrintJob(JobMonitor monitor, String[] files,
			DeviceInfo deviceInfo) {
		super(monitor, files, deviceInfo);
		this.convertResults = new Vector<ConvertResult>();
	}

	@Override
	public void start() {
		logger.trace("start() - start");
		super.start();

		// The cancel checks sit between the setup steps, so a cancel raised during a step ends the
		// job with finish rather than going on.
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

		homePrefs = MyApplication.getInstance().getSharedPreferences(
				"homePrefs", 0);
		// flag is only read here, so a stop before this point, such as the one at 62, still sees
		// false and deletes the directories.
		flag = homePrefs.getBoolean("isPrnSaved", false);

		if (isJobCancel) {
			finish();
			logger.trace("start() - end");
			return;
		}

		PdlConverter.init("/data/data/com.velralio.smartprint/lib",
				AppInfoUtil.getNativeLibraryDir());
		PdlInfo pdlInfo = initPdlInfo();

		// Every later exit frees the converter, either directly or through stop.
		PdlConverter.setCallback(this);

		logger.info("pdl :" + deviceInfo.pdl);
		if (DeviceInfo.SMB == gloriaInfo.getPrintProtocol()) {
			mCifsManager = new CifsManager();

			if (!mCifsManager.init()) {
				stop(1);
				logger.error("libcifsnq init error");
				return;
			}

			int result = mCifsManager.connect(gloriaInfo.getDomainName(),
					getAddressIp(gloriaInfo.getIp()),
					gloriaInfo.getQueueName(), gloriaInfo.getUserName(),
					gloriaInfo.getUserPassword());
			// -1 stops with reason 3 and -2 with reason 1. Any other value counts as a successful
			// connection. Both failures release the manager before stopping.
			if (-1 == result) {
				mCifsManager.release();
				stop(3);
				logger.error("connect error");
				return;
			} else if (-2 == result) {
				mCifsManager.release();
				stop(1);
				logger.error("connect error");
				return;
			}

			if (isJobCancel) {
				mCifsManager.disconnect();
				mCifsManager.release();
				PdlConverter.free();
				finish();
			} else {
				startConvert(0, files, prnDirPath, getUuid(), privateDirPath,
						workingDirPath, pdlInfo);
			}
		} else {
			if (isJobCancel) {
				PdlConverter.free();
				finish();
			} else {
				// startConvertAndLprSend converts and sends each file in turn, with gloriaInfo
				// carrying the target queue.
				startConvertAndLprSend(0, files, prnDirPath, getUuid(),
						privateDirPath, workingDirPath, pdlInfo, gloriaInfo);
			}
		}
		logger.trace("start() - end");
	}

	@Override
	public void stop(int reason) {
		logger.trace("stop(int) - start");
		super.stop(reason);

		// finish does not free the converter, so every path that ends in finish calls
		// PdlConverter.free first.
		PdlConverter.free();

		if (!flag) {
			deleteLocalDirectories();
		}
		logger.trace("stop(int) - end");
	}

	@Override
	public void finish() {
		logger.trace("finish() - start");
		super.finish();
		
		if (!flag) {
			deleteLocalDirectories();
		}
		logger.trace("finish() - end");
	}

	@Override
	public void onConverted(ConvertResult convertResult) {
		logger.trace("onConverted(ConvertResult) - start");

		if (DeviceInfo.SMB == gloriaInfo.getPrintProtocol()) {
			logger.info("prnNum = " + prnNum);
			synchronized (waitLock) {
				// prnNum counts the SMB callbacks under the lock, so the first callback is known
				// even when callbacks overlap.
				++prnNum;
				if (isJobCancel) {
					PdlConverter.setIsCancle(1);
					// On the first callback PrintTask has not started yet, so this method tears
					// down the connection itself. Later callbacks fall through, and the cancel
					// result is queued for PrintTask.
					if (prnNum == 1) {
						mCifsManager.disconnect();
						mCifsManager.release();
						stop(1);
						isJobCancelDone = true;
						return;
					}
				}

				int resultCode = convertResult.getErrorCode();
				logger.info("resultCode :" + resultCode);
				if ((ConvertResult.CODE_SUCCESS != resultCode) && (ConvertResult.CODE_PRINT_CANCLE != resultCode)) {
					logger.info("convert failed, stop the task!");
					// An empty queue means no PrintTask exists, so the connection is closed here.
					// Otherwise convertFailed makes PrintTask delete the remote file and
					// disconnect.
					if (convertResults.isEmpty()) {
						mCifsManager.disconnect();
						mCifsManager.release();
					} else {
						convertFailed = true;
					}
					stop(1);
				}
				// Converted
				else {
					convertResults.add(convertResult);
					// Only the first queued result starts the sender. PrintTask's loop picks up
					// later ones. If that first code is the cancel code, the loop never runs.
					if (1 == convertResults.size()) {
						new Thread(new PrintTask(resultCode)).start();
					}
				}
			}
		} else {
			int resultCode = convertResult.getErrorCode();
			logger.info("resultCode :" + resultCode);
			// SUCCESS and SENDONE_OK are progress codes and are ignored. The send-success code and
			// the cancel code end the job, and any other code stops it.
			if(ConvertResult.CODE_GLORIA_SEND_SUCCESS == resultCode){
				endCancel();
				PdlConverter.free();
				finish();
			}else if (ConvertResult.CODE_PRINT_CANCLE == resultCode) {
				PdlConverter.free();
				finish();
			} else if ((ConvertResult.CODE_SUCCESS != resultCode) && (ConvertResult.CODE_GLORIA_SENDONE_OK != resultCode)){
				logger.info("convert failed, stop the task!");
				stop(1);
			}
		}
		logger.trace("onConverted(ConvertResult) - end");
	}

	/**
	 * 
	 * pdl Initialization
	 * 
	 * @return the PDL settings for this job
	 */
	protected PdlInfo initPdlInfo() {
		logger.trace("initPdlInfo(PdlInfo) - start");
		PdlInfo mPdlInfo = new PdlInfo();

		PrintPreviewSetting previewSetting = new PrintPreviewSetting();

		// Staple
		int staple = previewSetting.getStaple();

		mPdlInfo.setStaple(staple);

		logger.info("staple : " + staple);

		// PaperSize
		int paperSize = previewSetting.getPaperSize();
		mPdlInfo.setPaperSize(paperSize);
		logger.info("paperSize : " + paperSize);

		// JobType
		int jobType = previewSetting.getJobType();
		mPdlInfo.setJobType(jobType);
		logger.info("jobType : " + jobType);

		// Color
		int color = previewSetting.getPrintColor();
		mPdlInfo.setColor(color);
		logger.info("color : " + color);

		// N-up
		if (0 == previewSetting.getLayout()) {
			mPdlInfo.setNup(1);
			logger.info("Nup : 1");
		} else {
			mPdlInfo.setNup(2);
			logger.info("Nup : 2");
		}

		// Tray
		int tray = previewSetting.getTray();
		mPdlInfo.setTray(tray);
		logger.info("tray : " + tray);

		// Copies
		int copies = previewSetting.getCopies();
		mPdlInfo.setCopies(copies);
		logger.info("copies : " + copies);

		// Orientation
		if (0 == previewSetting.getOrientation()) {
			mPdlInfo.setOrientation(1);
			logger.info("Orientation : 1");
		} else {
			mPdlInfo.setOrientation(0);
			logger.info("Orientation : 0");
		}

		// Duplex
		if (0 == previewSetting.getDuplex()) {
			mPdlInfo.setDuplex(0);
			logger.info("Duplex : 0");
		} else {
			mPdlInfo.setDuplex(1);
			logger.info("Duplex : 1");
			// Binding
			if (1 == previewSetting.getDuplex()) {
				mPdlInfo.setBinding(0);
				logger.info("Binding : 0");
			} else {
				mPdlInfo.setBinding(2);
				logger.info("Binding : 2");
			}
		}

		// user name
		HomeSetting homeSetting = new HomeSetting();
		mPdlInfo.setUserName(homeSetting.getUser());
		if (previewSetting.getJobType() == 1) {
			mPdlInfo.setPassword(homeSetting.getPassword());
		}

		// Job name depends on the kind of print job
		File file = new File(files[0]);
		int printJobType = PrintManager.getInstance().getPrintJobType();
		
		if (printJobType == 2) {
			mPdlInfo.setJobName(file.getName());
		} else if (printJobType == 0) {
			mPdlInfo.setJobName(MyApplication.getInstance()
			.getString(R.string.CLIPBOARD_TITLE));
		} else if (printJobType == 1) {
			mPdlInfo.setJobName(getWebpageJobName());
		} else {
			mPdlInfo.setJobName("SmartDevicePrint");
		}

		// Charset
		if (LocaleUtil.isLanguageJapanese()) {
			mPdlInfo
					.setHostCharset(PdlInfo.E_CHARSET.eCHAR_CODE_SJIS);
		} else {
			mPdlInfo.setHostCharset(PdlInfo.E_CHARSET.eCHAR_CODE_EUSTD);
		}

		mPdlInfo.setHostName(decideHostName());
		mPdlInfo.setHostLoginName(decideHostLoginName());
		mPdlInfo.setHostPrinterName(deviceInfo.name);

		// Auth
		if (homeSetting.getAuther()) {
			mPdlInfo.setAuthUserName(homeSetting.getLoginName());
			
			if (LocaleUtil.isLanguageJapanese()) {
				mPdlInfo.setAuthUserNameCharset(PdlInfo.E_CHARSET.eCHAR_CODE_SJIS);
			} else {
				mPdlInfo.setAuthUserNameCharset(PdlInfo.E_CHARSET.eCHAR_CODE_EUSTD);
			}
			
			String pwd = PdlConverter.encryptPassword(homeSetting.getLoginPassword(), homeSetting.getLoginName(), "");
			mPdlInfo.setAuthPassword(pwd);
			
			if (LocaleUtil.isLanguageJapanese()) {
				mPdlInfo.setAuthPasswordCharset(PdlInfo.E_CHARSET.eCHAR_CODE_SJIS);
			} else {
				mPdlInfo.setAuthPasswordCharset(PdlInfo.E_CHARSET.eCHAR_CODE_EUSTD);
			}
			
			mPdlInfo
					.setAuthEncryptSetting(2);
			mPdlInfo
					.setAuthEncryptMethod(0);

		} else {
			mPdlInfo.setUserCode(homeSetting.getUserCode());
		}

		logger.trace("initPdlInfo(PdlInfo) - end");
		return mPdlInfo;
	}

	/**
	 * convert complete starts send printfile to server
	 * 
	 */
	class PrintTask implements Runnable {
		String methodName = "PrintTask";

		/**
		 * Starts as the first result's code, then takes each sent result's code.
		 */
		private int resultState;

		public PrintTask(int resultState) {
			this.resultState = resultState;
		}

		@Override
		public void run() {

			logger.trace("run() - start");
			// The first result's file name names the one remote file. Each later PRN file is
			// appended to it through putFile.
			String prnFilePath = convertResults.get(0)
					.getPrnPath();

			File file = new File(prnFilePath);
			String fileName = file.getName();

			// A return of 0 from createFile means failure.
			if (0 == mCifsManager.createFile(fileName)) {
				mCifsManager.disconnect();
				mCifsManager.release();
				stop(1);
				logger.error("createFile error");
				return;
			}
			
			int sendFileNum = 0;
			// Wait for each converted file and send it in order
			while (sendFileNum != files.length && ConvertResult.CODE_PRINT_CANCLE != resultState) {
				// Loops until the next result arrives. On convertFailed it cleans up without
				// calling stop, because onConverted has already stopped the job.
				if (sendFileNum >= convertResults.size()) {
					if (convertFailed) {
						mCifsManager.deleteFile(fileName);
						mCifsManager.closeHandle();
						mCifsManager.disconnect();
						mCifsManager.release();
						return;
					}
					continue;
				}
				prnFilePath = convertResults.get(sendFileNum)
						.getPrnPath();
				if (!mCifsManager.putFile(prnFilePath)) {
					mCifsManager.deleteFile(fileName);
					mCifsManager.closeHandle();
					mCifsManager.disconnect();
					mCifsManager.release();
					stop(1);
					logger.error("putFile error");
					return;
				}
				resultState = convertResults.get(sendFileNum)
						.getErrorCode();
				// After a cancel result is sent, the remote file is deleted and the loop breaks to
				// the shared cleanup and finish.
				if (ConvertResult.CODE_PRINT_CANCLE == resultState) {
					mCifsManager.deleteFile(fileName);
					break;
				}
				sendFileNum++;
				logger.info("the last file was sent : " + sendFileNum);
			}
			
			// The shared close path frees the converter before finish, because finish does not
			// free it.
			mCifsManager.closeHandle();
			mCifsManager.disconnect();
			mCifsManager.release();
			PdlConverter.free();

			finish();

			logger.trace("run() - end");
		}
	}
}
