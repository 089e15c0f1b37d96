/*
 * Runs one photo print job. start() checks the network and the cancel flag, prepares local
 * directories, builds a PdlInfo from the print-preview and home settings, opens a raw TCP socket
 * to the printer and starts the native converter. The converter reports each converted file
 * through onConverted, which queues results in convertResults. The first accepted result starts a
 * PrintTask thread that writes the queued files to the socket in order. PrintTask then frees the
 * converter, closes the socket and calls finish(). waitLock serialises the callback's bookkeeping
 * against the sender's failure stop.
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 写真印刷ジョブ.
 */
public class PhotoPrintJob extends PrintJob implements ConvertListener {

	/**
	 * Logging.
	 */
	private static final Logger logger = LoggerFactory.getLogger(PhotoPrintJob.class);

	/**
	 * Holds the "homePrefs" preferences and is assigned in start(); only the "isPrnSaved" value is
	 * read from it.
	 */
	private SharedPreferences settingPrefs;
	
	/**
	 * 通信ソケット.
	 */
	protected Socket mSocket = null;
	
	// true の場合はローカルのキャッシュを削除しない
	boolean flag = false;
	
    // ジョブ全体に送ったバイト長
 	private long readed = 0;
 	/**
 	 * Zero-length array used only as a monitor, shared by onConverted and the PrintTask failure
 	 * path.
 	 */
 	private byte[] waitLock = new byte[0];
 	
 	/**
 	 * Appended by the converter callback thread and read by the PrintTask thread; a Vector keeps
 	 * those get/add/size calls synchronised.
 	 */
 	private Vector<ConvertResult> convertResults = null;
 	
 	/**
 	 * Index of the next result in convertResults to send; the sender loop ends when it equals
 	 * files.length, which counts files after any collation.
 	 */
 	private int sent = 0;
	
 	/**
 	 * Set by initSocket; stays null if the socket never opened, which stopSocket checks for.
 	 */
 	private OutputStream mOutputStream = null;
	
	/**
	 * constructor
	 * 
	 * @param monitor JobMonitor
	 * @param files ファイルパス配列
	 * @param deviceInfo DeviceInfo
	 */
	public PhotoPrintJob(JobMonitor monitor, String[] files, DeviceInfo deviceInfo) {
		super(monitor, files, deviceInfo);
		
		convertResults = new Vector<ConvertResult>();
	}

	@Override
	public void start() {
		logger.trace("start() - start");

		// 基底クラスの処理
		super.start();
		
		// ネットワークがつながっているかチェック
	    if (!this.checkNetwork()) {
	    	// Nothing has been allocated yet, so stop only needs to run the base handling, socket
	    	// checks and cache cleanup.
	    	this.stop(0);
		    
	    	logger.trace("start() - end");
		    return;
		}

		// ジョブキャンセルチェック
	    if (this.isJobCancel) {
	    	// A cancel before any work calls finish instead of stop, so no error result is
	    	// reported.
	    	this.finish();
	    	
	    	logger.trace("start() - end");
	    	return;
	    }
		
		// ローカルディレクトリ作成
		if (!this.createLocalDirectories()) {
			// flag is still false here, so stop deletes whatever directories were created.
			this.stop(1);
			
			logger.trace("start() - end");
			return;
		}
		
	    settingPrefs = MyApplication.getInstance().getSharedPreferences("homePrefs", 0);
	    // When true, stop and finish keep the local directories with the converted output.
	    flag = settingPrefs.getBoolean("isPrnSaved", false);
	    
		// ジョブキャンセルチェック
		if (this.isJobCancel) {
	    	this.finish();
	    	
	    	logger.trace("start() - end");
	    	return;
	    }
		
	    // PDL情報初期化
	    PdlInfo pdlInfo = this.initPdlInfo();
	    
	    // collate
		if (Collate.isCollate(this.mOemModelSpec, deviceInfo.pdl)) {
			// Collation expands the file list to cover the copies and resets copies to 1, so the
			// printer does not multiply the pages a second time.
			logger.info("do collate");
			pdlInfo.setJobPageCnt(this.files.length);
			this.files = Collate.collate(pdlInfo.getCopies(), this.files);
			pdlInfo.setCopies(1);
		}
		
		// PdlConverter初期化
		PdlConverter.init("/data/data/com.velralio.smartprint/lib", AppInfoUtil.getNativeLibraryDir());
		// Registers this job so the converter delivers each result to onConverted.
		PdlConverter.setCallback(this);
		
	    logger.info("pdl :" + deviceInfo.pdl);
	    
		// 通信ソケットの確立
	    try {
			// The socket opens after the converter is initialised, so each failure path below must
			// free the converter before stopping.
			this.initSocket();
		} catch (UnknownHostException e) {
			logger.warn("start()", e);
			PdlConverter.free();
			this.stop(0);
			
			e.printStackTrace();
			return;
		} catch (IOException e) {
			logger.warn("start()", e);
			PdlConverter.free();
			this.stop(0);
			
			e.printStackTrace();
			return;
		}
		
	    // ジョブキャンセルチェック
	    if (this.isJobCancel) {			    	
	    	// Cancelled after the socket opened: stop(1) closes the socket, so freeing here only
	    	// releases the converter.
	    	PdlConverter.free();
	    	this.stop(1);
	    } else {
	    	// 変換開始
	    	this.startConvert(deviceInfo.pdl, this.files, this.prnDirPath, this.getUuid(),
	    			this.privateDirPath, this.workingDirPath, pdlInfo);
	    }
	    
	    logger.trace("start() - end");
	}

	@Override
	public void stop(int resultCode) {
		logger.trace("stop(int) - start");

	    super.stop(resultCode);
	    
	    // 通信ソケットの破棄
	    try {
			this.stopSocket();
		} catch (IOException e) {
			logger.warn("stop(int)", e);
			e.printStackTrace();
		}
	    
	    PdlConverter.free();
	    
	    // - ローカルのキャッシュを削除
	    if (!flag) {
	    	this.deleteLocalDirectories();
	    }
	    
	    logger.trace("stop(int) - end");
	}

	@Override
	public void finish() {
		logger.trace("finish() - start");
		
	    super.finish();
	    
	    // - ローカルのキャッシュを削除
	    if (!flag) {
	    	this.deleteLocalDirectories();
	    }
	    
	    logger.trace("finish() - end");
	}

	@Override
	public void onConverted(ConvertResult result) {
		logger.trace("onConverted(ConvertResult) - start");

		logger.info("prnNum = " + prnNum);
		
		// prnNum counts callbacks; holding waitLock keeps the count, the queue and any stop
		// consistent with the sender thread.
		synchronized (this.waitLock) {
			prnNum++;
				
			if (this.isJobCancel) {					
		    	PdlConverter.setIsCancle(1);
			    	
		    	// Only the first callback after a cancel stops the job and sets isJobCancelDone;
		    	// later callbacks go on to the result handling below.
		    	if (prnNum == 1) {
				    this.stop(1);
				    
				    isJobCancelDone = true;
				    return ;
		    	}
		    }
			
			int resultCode = result.getErrorCode();
			logger.info("resultCode :" + resultCode);
			
			// A cancel-coded result is still queued so the sender can reach it and end the loop.
			if (resultCode == ConvertResult.CODE_SUCCESS || resultCode == ConvertResult.CODE_PRINT_CANCLE) {
				this.convertResults.add(result);
				
				// 1つ目の変換結果を受け取ったら、送信スレッドを起動する
				if (this.convertResults.size() == 1) {
					// The thread starts once, when the queue goes from empty to one entry, and it
					// receives the first result's code.
					new Thread(new PrintTask(resultCode)).start();
				}
			} else {
				// 変換失敗したら、ジョブを終了する
				logger.info("convert failed, stop the task!");
				// Any other error code ends the whole job, including results already queued.
				this.stop(1);
			}
		}
		
		logger.trace("onConverted(ConvertResult) - end");
	}
	
	/**
     * PDL情報初期化.
     * 
     * @return PdlInfo
     */
    protected PdlInfo initPdlInfo() {
    	logger.trace("initPdlInfo(PdlInfo) - start");

    	PdlInfo pdlInfo = new PdlInfo();
    	
    	// 印刷プレビューの設定値はここに反映
    	PrintPreviewSetting mPrintPreviewSetting = new PrintPreviewSetting();
    	
    	// ステープルは印刷プレビューの設定に従う
		int staple = mPrintPreviewSetting.getStaple();
		pdlInfo.setStaple(staple);
		logger.info("staple : " + staple);
		
		// 画像バンディングの設定
		setImageBanding(pdlInfo);
		
		// 用紙サイズは印刷プレビューの設定に従う
		int paperSize = mPrintPreviewSetting.getPaperSize();
		setPaperSize(pdlInfo, paperSize);
		
		// OEM Color Profileの設定
		setOemColorProfile(pdlInfo);
		
		// ジョブタイプは印刷プレビューの設定に従う
		int jobType = mPrintPreviewSetting.getJobType();
		setJobType(pdlInfo, jobType);
		
		// カラーは印刷プレビューの設定に従う
		int color = mPrintPreviewSetting.getPrintColor();
		setColor(pdlInfo, color);
		
		// Nupは印刷プレビューの設定に従う
		if (mPrintPreviewSetting.getLayout() == 0) {
			// Layout 0 means one page per sheet; every other layout value maps to 2-up.
			pdlInfo.setNup(1);
			
			logger.info("Nup : 1");
		} else {
			pdlInfo.setNup(2);
			
			logger.info("Nup : 2");
		}
		
		// トレイ設定は印刷プレビューの設定に従う
		int tray = mPrintPreviewSetting.getTray();
		setTray(pdlInfo, tray);
		
		// コピー枚数は印刷プレビューの設定に従う
		pdlInfo.setCopies(mPrintPreviewSetting.getCopies());
		
		logger.info("Copies : " + mPrintPreviewSetting.getCopies());
		
		// 印刷の向きは印刷プレビューの設定に従う
		if (mPrintPreviewSetting.getOrientation() == 0) {
			// The mapping is inverted: preview orientation 0 becomes PdlInfo orientation 1, and
			// any other value becomes 0.
			pdlInfo.setOrientation(1);
			
			logger.info("Orientation : 1");
		} else {
			pdlInfo.setOrientation(0);
			
			logger.info("Orientation : 0");
		}
		
		// 両面設定は印刷プレビューの設定に従う
		logger.info("Duplex : " + mPrintPreviewSetting.getDuplex());
		
		// For PCL6 and DDST the binding depends on both duplex and orientation. For example,
		// orientation 0 with duplex 1 gives binding 0, while orientation 1 with duplex 1 gives
		// binding 2.
		if (deviceInfo.pdl == DeviceInfo.PCL6 || deviceInfo.pdl == DeviceInfo.DDST) {
			// PDLが3/4の場合は、とじ方向が印刷の向きと連動する
			if (mPrintPreviewSetting.getDuplex() == 0) {
				pdlInfo.setDuplex(0);
			} else {
				pdlInfo.setDuplex(1);
				
				if(mPrintPreviewSetting.getOrientation() == 0) {
					if(mPrintPreviewSetting.getDuplex() == 1) {
						pdlInfo.setBinding(0);
					}else{
						pdlInfo.setBinding(2);
					}
				}else{
					if(mPrintPreviewSetting.getDuplex() == 1) {
						pdlInfo.setBinding(2);
					}else{
						pdlInfo.setBinding(0);
					}
				}
			}
		} else {
			// それ以外の場合は、両面の設定のみを行う
			if (mPrintPreviewSetting.getDuplex() == 0) {
				pdlInfo.setDuplex(0);
			} else {
				pdlInfo.setDuplex(1);
				
				// For other PDLs only duplex decides: 1 gives binding 0 and any other non-zero
				// value gives 2.
				if(mPrintPreviewSetting.getDuplex() == 1) {
					pdlInfo.setBinding(0);
				}else{
					pdlInfo.setBinding(2);
				}
			}
		}
    	
    	HomeSetting mHomeSetting = new HomeSetting();
    	// ユーザ名を設定
		pdlInfo.setUserName(mHomeSetting.getUser());
				
		// A password is set only when the job type is 1.
		if (mPrintPreviewSetting.getJobType() == 1) {
			pdlInfo.setPassword(mHomeSetting.getPassword());
		}
		
		// 表記名を設定
		File file = new File(this.files[0]);
		
		// ジョブタイプを取得
		int printJobType = PrintManager.getInstance().getPrintJobType();
		
		// ファイル名をジョブ名にする場合
		if (printJobType == 2) {
			pdlInfo.setJobName(file.getName());
		}
		// クリップボードの場合
		else if (printJobType == 0) {
			pdlInfo.setJobName(MyApplication.getInstance().getString(R.string.CLIPBOARD_TITLE));
        }
		// Webページの場合
		else if (printJobType == 1) {
			pdlInfo.setJobName(this.getWebpageJobName());
		} else {
			pdlInfo.setJobName("SmartDevicePrint");
		}
		
		PdlInfo.E_CHARSET charset = null;
		// The same charset applies to the host, auth user name and auth password fields below.
		if(LocaleUtil.isLanguageJapanese()) {
			charset = PdlInfo.E_CHARSET.eCHAR_CODE_SJIS;
		} else {
			charset = PdlInfo.E_CHARSET.eCHAR_CODE_EUSTD;
		}
		pdlInfo.setHostCharset(charset);
		
		pdlInfo.setHostName(this.decideHostName());
		
		pdlInfo.setHostLoginName(this.decideHostLoginName());
		
		pdlInfo.setHostPrinterName(this.deviceInfo.name);
		
		// With authentication on, the login name and encrypted password are sent and the user code
		// is not; otherwise only the user code is set.
		if (mHomeSetting.getAuther()) {
			pdlInfo.setAuthUserName(mHomeSetting.getLoginName());
			pdlInfo.setAuthUserNameCharset(charset);
			
			String encrypted = PdlConverter.encryptPassword(mHomeSetting.getLoginPassword(),
					mHomeSetting.getLoginName(), "");
			
			pdlInfo.setAuthPassword(encrypted);
			pdlInfo.setAuthPasswordCharset(charset);
			pdlInfo.setAuthEncryptSetting(2);
			pdlInfo.setAuthEncryptMethod(0);
		} else {
			pdlInfo.setUserCode(mHomeSetting.getUserCode());
		}
		
		// OEMプリンタの場合に設定
		if (deviceInfo.pdl == DeviceInfo.PCL6) {
			// The OEM controller type is set only for PCL6 devices whose name OemPrinterUtil
			// recognises.
			if(OemPrinterUtil.isOemPrinter(this.deviceInfo.name)) {
				pdlInfo.setControllerType(PdlInfo.E_CTL_TYPE.OEM);
			}
		}
	
		logger.trace("initPdlInfo(PdlInfo) - end");
		return pdlInfo;
	}
    
    /**
	 * Socket初期化.
	 * 
	 * @throws UnknownHostException UnknownHostException
	 * @throws IOException IOException
	 */
    private void initSocket() throws UnknownHostException, IOException {
    	logger.trace("initSocket() - start");
    	
    	// Port 9100 is the raw printing port; the converted files are written to it unchanged.
    	this.mSocket = new Socket(ip, 9100);
    	// A timeout of zero means reads on this socket never time out.
    	this.mSocket.setSoTimeout(0);
    	this.mOutputStream = mSocket.getOutputStream(); 
    	
    	logger.trace("initSocket() - end");
    }
    
    /**
	 * Socket破棄.
	 * 
	 * @throws IOException IOException
	 */
    private void stopSocket() throws IOException {
    	logger.trace("stopSocket() - start");
    	
    	// Both checks are needed because stop can run before initSocket did, for example when the
    	// network check fails.
    	if (mOutputStream != null) {
			mOutputStream.close();
		}
		
		if (mSocket != null) {
			mSocket.close();
		}
		
		logger.trace("stopSocket() - end");
    }
    
    /**
	 * 印刷スレッドクラス.
	 * 
	 */
    class PrintTask implements Runnable {
    	/**
    	 * メソッド名
    	 */
    	String methodName = "PrintTask";

    	/**
    	 * 状態.
    	 */
    	private int resultState;

    	/**
    	 * コンストラクタ.
    	 * 
    	 * @param resultState 状態
    	 */
    	public PrintTask(int resultState) {
    		// This is the code of the first accepted result; if it is the cancel code, no file is
    		// sent.
    		this.resultState = resultState;
    	}

    	@Override
    	public void run() {
    		logger.trace("run() - start");
    		
    		// When sent has caught up with the queued results, the loop repeats at once and polls
    		// until the next result arrives.
    		while (sent != files.length) {
    			// A closed socket means stop has already run, so the thread exits without
    			// repeating the cleanup.
    			if (mSocket.isClosed()) {
    				logger.trace("run() - end");
    				return;
    			}
    			
    			// 状態が5の場合は送信しない
    			if (ConvertResult.CODE_PRINT_CANCLE == this.resultState) {
    				break;
    			}
    			
    			// 未送信の変換結果がある場合
    			if (sent < convertResults.size()) {
    				FileInputStream fis = null;
    				boolean failed = true;
    				
    				try {
						String ppmFileName = convertResults.get(sent).getPrnPath();
						fis = new FileInputStream(ppmFileName);
			            byte[] buf = new byte[4096];
			            int len;
			            
			            // Copies each file in 4096-byte chunks; readed adds up the bytes written
			            // across the whole job.
			            while ((len = fis.read(buf)) != -1) {
			            	readed += len;
			            	mOutputStream.write(buf, 0, len);
			            }
			            
			            mOutputStream.flush();
			            failed = false;
					} catch (FileNotFoundException e) {
						logger.warn("run()", e);
						e.printStackTrace();
					} catch (UnknownHostException e) {
						logger.warn("run()", e);
						e.printStackTrace();
					} catch (IOException e) {
						logger.warn("run()", e);
						e.printStackTrace();
					} catch (Exception e) {
						logger.warn("run()", e);
						e.printStackTrace();
					} finally {
						logger.info("sent : " + sent + ", files.length : " + files.length + ", resultState : " + this.resultState);
						
						if(fis != null) {
							try {
								fis.close();
							} catch (IOException e) {
								logger.warn("run()", e);
								e.printStackTrace();
							}
						}
					}

					// Under waitLock, stop runs only if the socket is still open, so it does not
					// run again after the callback path already stopped the job.
					if (failed) {
						synchronized (waitLock) {
							if (!mSocket.isClosed()) {
								stop(1);
							}
						}
						logger.trace("run() - end");
						return;
					}

					int errorCode = convertResults.get(sent).getErrorCode();
					
					// エラーコードが5の場合は、ループを抜ける
					if (ConvertResult.CODE_PRINT_CANCLE == errorCode) {
						// The cancel-coded file has just been sent, so the loop ends and the
						// normal cleanup follows.
						break;
					}
					
					// sent advances only after the file has been written.
					sent++;
					
					logger.info("the last file was sent : " + sent);
    			}
    		}

    		// - ライブラリのリソースを解放する
    		// - 通信ソケットの破棄
    		// - ジョブを終了する
	    	logger.info("should recycle the lib.");
	    	// Normal completion: the converter is freed and the socket closed here, because finish
	    	// itself does neither.
	    	PdlConverter.free();
	    	
	    	try {
				stopSocket();
			} catch (IOException e) {
				logger.warn("run()", e);
				e.printStackTrace();
			}
	    	
	    	finish();

    		logger.trace("run() - end");
    	}
    }
}
