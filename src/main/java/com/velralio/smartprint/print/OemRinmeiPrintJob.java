/*
 * Prints to a printer by writing converted files straight to a raw TCP socket on port 9100.
 * start() checks the network, cancellation and local folders, builds a PdlInfo from the preview
 * and home settings, may collate the files, opens the socket and starts the native conversion. The
 * converter reports each result through onConverted, which starts one PrintTask thread per
 * accepted file. Each task joins the previous thread, then writes its file to the shared stream
 * while holding waitLock. The task that reaches the end condition frees the converter, closes the
 * socket and ends the job with stop or finish.
 */
package com.velralio.smartprint.print;

import android.content.Context;
import android.content.SharedPreferences;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;
import com.velralio.smartprint.setting.HomeSetting;
import com.velralio.smartprint.setting.PrintPreviewSetting;
import com.velralio.smartprint.util.AppInfoUtil;
import com.velralio.smartprint.util.LocaleUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OemRinmeiPrintJob extends PrintJob implements ConvertListener{
	
	//Log
	private static final Logger logger = LoggerFactory.getLogger(OemRinmeiPrintJob.class);

	
	/**
	 * Opened by initSocket before conversion starts and closed by stopSocket, which both stop()
	 * and the final PrintTask call.
	 */
	protected Socket mSocket = null;
	
	/**
	 * Copy of the "isPrnSaved" preference; when true, stop and finish keep the local job
	 * directories. It stays false on any exit taken before start reads it, so those exits always
	 * delete the directories.
	 */
	boolean flag = false;
	
	//get and set the homeScreen settings
	private SharedPreferences settingPrefs;
	
	/**
	 * Running byte total over every file written to the socket, updated only inside the locked
	 * send loop.
	 */
	private long readed = 0;
	
	/**
	 * Zero-length array used only as a monitor: onConverted and PrintTask.run both lock it, so
	 * prnNum, sent, lastPrintThread and the stream writes never change concurrently.
	 */
	private byte[] waitLock = new byte[0];
	
	
	// 送信ファイルパス
	private ArrayList<String> prnPaths = null;

	/**
	 * Counts PrintTasks that entered the locked section, including ones whose send failed, so a
	 * failed file still counts toward the job end.
	 */
	private int sent = 0;

	/**
	 * Set when a PrintTask fails to read or send its file, so the job ends with an error.
	 */
	private boolean sendFailed = false;

	/**
	 * Most recently started send thread; the next PrintTask joins it. Null until the first file is
	 * accepted.
	 */
	private Thread lastPrintThread = null;
	
	private OutputStream mOutputStream = null;

	public OemRinmeiPrintJob(JobMonitor jobMonitor, String[] filePathes,
			DeviceInfo info) {
		super(jobMonitor, filePathes, info);
		prnPaths = new ArrayList<String>();
	}

	@Override
	public void start() {
		logger.trace("start() - start");
		super.start();
		
	    // Network and socket failures end with stop(0); directory, conversion and cancel failures
	    // use stop(1).
	    if (!checkNetwork()) {
	    	// ネットワークに接続が無い場合
	    	stop(0);    
	    	logger.trace("start() - end");
			return;
	    }
	    
		// ジョブキャンセル
		if (isJobCancel) {
			finish();
			logger.trace("start() - end");
			return;
		}
		
		//創建本地任務文件夾
		if(!createLocalDirectories()){
			stop(1);
			logger.trace("start() - end");
			return;
		}
		
		//get the settings
		settingPrefs = MyApplication.getInstance().getSharedPreferences("homePrefs", Context.MODE_PRIVATE);   
		flag = settingPrefs.getBoolean("isPrnSaved", false);		
		
		// ジョブキャンセル（失敗）
		if (isJobCancel) {
			finish();
			logger.trace("start() - end");
			return;
		}

		// PDLインフォの取得
		PdlInfo pdlInfo = initPdlInfo();
		
		// ジョブ拡張処理（部揃え）
		if (Collate.isCollate(mOemModelSpec, deviceInfo.pdl)) {
			logger.info("do collate");
			pdlInfo.setJobPageCnt(files.length);
			files = Collate.collate(pdlInfo.getCopies(), files);
			pdlInfo.setCopies(1);
		}
		
		// PDLコンバーターの初期化
		// これでJNI層が準備される
		PdlConverter.init("/data/data/com.velralio.smartprint/lib", AppInfoUtil.getNativeLibraryDir());
		PdlConverter.setCallback(this); 
		logger.info("pdl :" + deviceInfo.pdl);

		
		// ソケットの作成
		try {
			// The socket must be open before conversion, because the first onConverted callback
			// starts a PrintTask that writes to mOutputStream right away.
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

		// ジョブキャンセル（失敗）
		if (isJobCancel) {
	    	PdlConverter.free();
			stop(1);
		} else {

			// プリント（変換→送信）実行
			// 非同期プリント実行中のキャンセルあり
			startConvert(deviceInfo.pdl, files, prnDirPath, getUuid(), privateDirPath, workingDirPath, pdlInfo);
			// 成否の判断はコールバックで実施する
		}
		logger.trace("start() - end");
	}
	
	@Override
	public void stop(int errorCode) {	
		logger.trace("stop(int) - start");
		super.stop(errorCode);
		
        try {
			stopSocket();
		} catch (IOException e) {
			logger.warn("stop(int)", e);
			e.printStackTrace();
		}
        
		PdlConverter.free();

		if(!flag){
			//remove the local job directory and files
			deleteLocalDirectories();
		}
		logger.trace("stop(int) - end");
	}
	
	@Override
	public void finish() {
		logger.trace("finish() - start");
		// PdlConverter.free()は呼ばない
		
		super.finish();

		if(!flag){
			//remove the local job directory and files
			deleteLocalDirectories();
		}		
		logger.trace("finish() - end");
	}
	
	@Override
	public void onConverted(ConvertResult result) {	
		logger.trace("onConverted(ConvertResult) - start");
		logger.info("prnNum = " + prnNum);
		
		synchronized (waitLock) {
			prnNum++;
			// On cancel, the native side is told to stop converting. Only the first callback ends
			// the job and sets isJobCancelDone; later callbacks fall through and are handled by
			// result code.
			if (isJobCancel) {
				PdlConverter.setIsCancle(1);
				if (prnNum == 1) {
					stop(1);
					isJobCancelDone = true;
					return;
				}
			}
			int resultCode = result.getErrorCode();     
			logger.info("resultCode :" + resultCode);
			// A cancelled-print result is treated like success, so its file is still queued and
			// sent. Any other non-success code stops the job with error 1.
			if (resultCode != ConvertResult.CODE_SUCCESS && ConvertResult.CODE_PRINT_CANCLE != resultCode) {
				// 変換に失敗した場合はその時点でジョブを終了させる
				logger.info("convert failed, stop the task!");
				stop(1);
			} else {
				String prnPath = result.getPrnPath();
				prnPaths.add(prnPath);
				// One thread per file. Each first waits for the previous file's thread to end and
				// then for the lock, so files are sent in conversion order.
				PrintTask task = new PrintTask(prnPath,resultCode);
				task.previous = lastPrintThread;
				lastPrintThread = new Thread(task);
				lastPrintThread.start();
			}	
		}
		
		logger.trace("onConverted(ConvertResult) - end");
	}
	
	
	/**
	 * 中間ファイルを送る
	 *
	 */
	class PrintTask implements Runnable{
		String methodName = "PrintTask";
		private String path;
		private int resultState;
		/**
		 * Send thread of the previously converted file; null for the first file.
		 */
		Thread previous = null;
		
		public PrintTask(String path,int resultState){
            this.path = path; 
            this.resultState = resultState;
		}
		

		@Override
		public void run() {
			logger.trace("run() - start");
			// If the wait is interrupted, the flag is restored and the file is sent anyway, so
			// ordering is no longer guaranteed.
			if (previous != null) {
				try {
					previous.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			synchronized (waitLock) {
				sent++;
				FileInputStream is = null;
				try {
					is = new FileInputStream(path);
					byte[] buf = new byte[4096];
					int len = 0;
					// Copies the file in 4096-byte chunks onto the one shared socket stream and
					// flushes once after the whole file.
					while ((len = is.read(buf)) != -1) {
						readed = readed + len;
						mOutputStream.write(buf, 0, len);
					}
					mOutputStream.flush();
					is.close();
				} catch (FileNotFoundException e) {
					// Only missing files and I/O errors set sendFailed. UnknownHostException is
					// caught before the general IOException handler and, like other exceptions, is
					// only logged.
					sendFailed = true;
					logger.warn("run()", e);
					e.printStackTrace();
				} catch (UnknownHostException e) {
					logger.warn("run()", e);
					e.printStackTrace();
				} catch (IOException e) {    
					sendFailed = true;
					logger.warn("run()", e);
					e.printStackTrace(); 
				} catch (Exception e) {
					logger.warn("run()", e);
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							logger.warn("run()", e);
						}
					}
					logger.info("sent : " + sent + ", files.length : " + files.length+ ", resultState : " + resultState);
					// Ends the job when the send count reaches files.length, which is the collated
					// length, or when resultState is 5. Example: with 3 files, tasks 1 and 2 only
					// send; task 3 frees the converter, closes the socket and calls finish, or
					// stop(1) if any send failed.
					if (sent == files.length||5==resultState) {
						logger.info("the last file was sent : " + sent);
						logger.info("should recycle the lib.");
						
						// JNI層の破棄
						// ここでコンバーターを破棄する
						PdlConverter.free();
						try {
							stopSocket();
						} catch (IOException e) {
							logger.warn("run()", e);
							e.printStackTrace();
						}
						if (sendFailed) {
							stop(1);
						} else {
							finish();
						}
					}
				}
			}
			logger.trace("run() - end");
		}
	}
	
	//個別設定(アプリケーション独自の設定項目)をpdlInfoに設定する
	protected PdlInfo initPdlInfo() {
		// Builds a new PdlInfo on each call from the preview and home settings. start() may
		// overwrite its page count and copies afterwards when collating.
		logger.trace("initPdlInfo(PdlInfo) - start");

		//PdlInfoのインスタンスを作成
		PdlInfo pdlInfo = new PdlInfo();
		
		//印刷プレビュー画面のインスタンスを作成
		PrintPreviewSetting previewSetting = new PrintPreviewSetting();	

		//staple
		int staple = previewSetting.getStaple();
		
		pdlInfo.setStaple(staple);
		logger.info("staple : " + staple);

		// イメージバンディング設定
		setImageBanding(pdlInfo);

		//用紙サイズ 
		int paperSize = previewSetting.getPaperSize();
		setPaperSize(pdlInfo, paperSize);
		
		//ジョブタイプ
		int jobType = previewSetting.getJobType();
		setJobType(pdlInfo, jobType);

		//カラー設定
		int color = previewSetting.getPrintColor();
		pdlInfo.setColor(color);
		logger.info("pdlInfo.color : " + pdlInfo.getColor());

		// 1UP/2UP
		if (previewSetting.getLayout() == 0) {
			pdlInfo.setNup(1);
		} else {
			pdlInfo.setNup(2);
		}

		//トレイ設定
		int tray = previewSetting.getTray();
		logger.info("tray : " + tray);
		// Tray value 3 is sent as 4; every other value passes through unchanged.
		if (tray == 3) {
			pdlInfo.setTray(4);
		} else {
			pdlInfo.setTray(tray);
		}

		//コピー枚数設定
		pdlInfo.setCopies(previewSetting.getCopies());
		logger.info("Copies : " + previewSetting.getCopies());
		
		//印刷の向き
		if (previewSetting.getOrientation() == 0) {
			pdlInfo.setOrientation(1);
			logger.info("Orientation : 1");
		} else {
			pdlInfo.setOrientation(0);
			logger.info("Orientation : 0");
		}

		//両面印刷設定
		logger.info("pdl : " + deviceInfo.pdl);
		logger.info("Duplex : " +  previewSetting.getDuplex());
		// Duplex 0 turns duplex off. For PCL6 the binding depends on orientation: with orientation
		// 0, duplex 1 gives binding 0 and other values give 2; any other orientation swaps these.
		// Other PDLs ignore orientation: duplex 1 gives 0, else 2.
		if (deviceInfo.pdl == DeviceInfo.PCL6) {
			if (previewSetting.getDuplex() == 0) {
				pdlInfo.setDuplex(0);
			} else {
				pdlInfo.setDuplex(1);
				if (previewSetting.getOrientation() == 0) {
					if (previewSetting.getDuplex() == 1) {
						pdlInfo.setBinding(0);
					} else {
						pdlInfo.setBinding(2);
					}
				} else {
					if (previewSetting.getDuplex() == 1) {
						pdlInfo.setBinding(2);
					} else {
						pdlInfo.setBinding(0);
					}
				}
			}
		} else {
			if (previewSetting.getDuplex() == 0) {
				pdlInfo.setDuplex(0);
			} else {
				pdlInfo.setDuplex(1);
				if (previewSetting.getDuplex() == 1) {
					pdlInfo.setBinding(0);
				} else {
					pdlInfo.setBinding(2);
				}
			}
		}
		
		// ユーザーコード
		setOemUserCode(pdlInfo);

		// ユーザ名（ユーザーID）
		HomeSetting mHomeSetting = new HomeSetting();
		pdlInfo.setUserName(mHomeSetting.getUser());
		
		// パスワード
		if (previewSetting.getJobType() == 1) {
			pdlInfo.setPassword(mHomeSetting.getPassword());
		}

		// ジョブ名
		File file = new File(files[0]);
		int jobTypes = PrintManager.getInstance().getPrintJobType();
		if (jobTypes == 2) {
			pdlInfo.setJobName(file.getName());
		} else if (jobTypes == 0) {
			pdlInfo.setJobName(MyApplication.getInstance().getString(R.string.CLIPBOARD_TITLE));
		} else if (jobTypes == 1) {
			pdlInfo.setJobName(getWebpageJobName());
		} else {
			pdlInfo.setJobName("SmartDevicePrint");
		}
		
		// 入力文字コード
		PdlInfo.E_CHARSET charset;
		// The same charset is used for the host fields and, when authentication is on, for the
		// login name and password.
		if (LocaleUtil.isLanguageJapanese()) {
			charset = PdlInfo.E_CHARSET.eCHAR_CODE_SJIS;
		} else {
			charset = PdlInfo.E_CHARSET.eCHAR_CODE_EUSTD;
		}
		pdlInfo.setHostCharset(charset);

		// リモートホスト名
		pdlInfo.setHostName(null);

		// リモートホストのユーザ名
		pdlInfo.setHostLoginName(decideHostLoginName());

		// プリンター名
		pdlInfo.setHostPrinterName(deviceInfo.name);
		
		// 認証
		if (mHomeSetting.getAuther()) {
			// ユーザー名
			pdlInfo.setAuthUserName(mHomeSetting.getLoginName());
			
			// ユーザー名入力文字コード
			pdlInfo.setAuthUserNameCharset(charset);
			
			// パスワード (暗号化必要)
			String pwd = PdlConverter.encryptPassword(mHomeSetting.getLoginPassword(), mHomeSetting.getLoginName(), "");
			pdlInfo.setAuthPassword(pwd);

			// パスワード入力文字コード
			pdlInfo.setAuthPasswordCharset(charset);

			// 暗号化設定
			pdlInfo.setAuthEncryptSetting(2);

			// 暗号化方式
			pdlInfo.setAuthEncryptMethod(0);
		} else {
			// ユーザーコード
			pdlInfo.setUserCode(mHomeSetting.getUserCode());
		}

		// プリンターのコントローラータイプ
		pdlInfo.setControllerType(PdlInfo.E_CTL_TYPE.OEM);
		
		logger.trace("initPdlInfo(PdlInfo) - end");
		return pdlInfo;
	}
	/**
     * ソケットを設置する
     * 
     * @throws UnknownHostException
     * @throws IOException
     */
    private void initSocket() throws UnknownHostException, IOException {
    	logger.trace("initSocket() - start");
    	// Connects to the printer's raw port 9100 with a 30-second read timeout and keep-alive.
    	// The output stream is cached for every PrintTask.
    	mSocket = new Socket(ip, 9100);  
    	mSocket.setSoTimeout(30000);
    	mSocket.setKeepAlive(true);
    	mOutputStream = mSocket.getOutputStream();
    	logger.trace("initSocket() - end");
    }
    
    //ソケットを停止する
    private void stopSocket() throws IOException {
    	logger.trace("stopSocket() - start");
         // The null checks let stopSocket run even when initSocket never ran or failed before
         // assigning these fields.
         if (mOutputStream != null) {
             mOutputStream.close();
         }
         if (mSocket != null) {
             mSocket.close();
         }
     	logger.trace("stopSocket() - end");
     }
}
