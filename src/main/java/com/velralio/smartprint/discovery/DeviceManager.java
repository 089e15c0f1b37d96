/*
 * Process-wide singleton that runs one printer discovery at a time and turns discoverer results
 * into Android Handler messages. start records the type, creates a discoverer through
 * AbstractDiscoverer, attaches a new SdpDiscoveryListener and runs the discovery on a new thread.
 * stop runs cancel on another new thread and drops the listener. The listener picks a message code
 * from the result, the detail text and the current type. setHandler must be called before a
 * discoverer reports, since mHandler is used without a null check.
 */
package com.velralio.smartprint.discovery;

import android.os.Handler;

import com.velralio.smartprint.print.DeviceInfo;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * リソースの管理を行うクラス。
 * リソースの識別情報の管理を行う。
 */
public class DeviceManager {
	
	/**
	 * Type values given to start and kept in type; onAnalysed uses them to choose the message
	 * code.
	 */
	public static final int DIRECT_DISCOVERY = 1;
	public static final int BONJOUR_DISCOVERY = 2;
	public static final int DIRECT_SERVRE_DISCOVERY = 3;  
	
	private static final Logger logger = LoggerFactory.getLogger(DeviceManager.class);

	/** 自身オブジェクト */
	private static DeviceManager instance;
	static {
		instance = new DeviceManager();
	}
	private DeviceManager(){}
    private boolean isDiscovering = false;
	
    private DiscoveryListener mListener; 
    
    private Discoverer mDiscoverer;
    
    private Handler mHandler;
    
    /**
     * Read when results arrive, so a start call made meanwhile changes how an earlier discovery's
     * result is routed.
     */
    private int   type;
    
    /**
	 * DeviceManagerを取得する。
	 * @return DeviceManager
	 */
	public static DeviceManager getInstance() {
		return instance;
	}
	
	public Handler getHandler() {
		return mHandler;
	}

	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}

	/**
     * プリンター解析スレットの生成。
     */
	private Runnable startDiscover = new Runnable() {
		
		@Override
		public void run() {
			logger.trace("$Runnable.run() - start");

			if (mDiscoverer != null) {
				mDiscoverer.discoverer();
			}

			logger.trace("$Runnable.run() - end");
		}
	};

	/**
     * プリンター解析停止スレットの生成。
     */
	private Runnable stopDiscover = new Runnable() {
			
		@Override
		public void run() {
			logger.trace("$Runnable.run() - start");

			// The discoverer is cleared here on the background thread, so mDiscoverer stays set
			// until this runnable has run.
			if (mDiscoverer != null) {
				mDiscoverer.cancel();
				mDiscoverer = null;
			}

			logger.trace("$Runnable.run() - end");
		}
	};
	
	/**
     * 情報解析の開始します。
     * 
     */
	public void start(int type, String ip) {
		logger.trace("start(int, String) - start");

		this.type = type; 
		isDiscovering = true;
		// The discoverer and its listener are set up before the thread starts, so the background
		// run already has a listener.
		mDiscoverer = AbstractDiscoverer.createDiscoverer(type,ip);
		mListener = new SdpDiscoveryListener();
		mDiscoverer.setDiscoveryListener(mListener);

		// IPアドレスからの解析
		execute(startDiscover);

		logger.trace("start(int, String) - end");
	}
	
	/**
     * 情報解析の開始します。
     * 
     */
	public void start(int type, String ip, String queueName, String domainName, String userName, String userPassword) {
		logger.trace("start(int, String) - start");

		this.type = type; 
		isDiscovering = true;
		mDiscoverer = AbstractDiscoverer.createDiscoverer(type,ip, queueName,domainName, userName, userPassword);
		mListener = new SdpDiscoveryListener();
		mDiscoverer.setDiscoveryListener(mListener);

		// IPアドレスからの解析
		execute(startDiscover);

		logger.trace("start(int, String) - end");
	}

	/**
     * 情報解析の停止します。
     * 
     */
	public void stop() {
		logger.trace("stop() - start");

		isDiscovering = false;
		if (mDiscoverer != null) {
			execute(stopDiscover);
		}
		// The listener is dropped at once while cancellation still runs on its own thread.
		mListener = null;

		logger.trace("stop() - end");
	}
	
	/**
	 * 別スレットの解析処理を実施
	 * @param r Runnable
	 */
	private void execute(Runnable r) {
		logger.trace("execute(Runnable) - start");

		// Each call starts a new unpooled thread, so start and stop return at once and their work
		// may overlap.
		Thread t = new Thread(r);
		t.start();

		logger.trace("execute(Runnable) - end");
	}

	/**
	 * 機器解析用インターフェース。
	 */
	public interface DiscoveryListener {
		/**
		 * 機器解析成功
		 */
		static final int SUCCESS = 0;
		/**
		 * 機器解析失敗
		 */
		static final int FAILED = 1;
		/**
		 * 機器と接続できない
		 */
		static final int DISCONNECTED = 2;
		/**
		 * 詳細の原因  
		 */
		static final String PRINT_SERVER_ERROR = "printer server error";
		static final String CREDENTIALS_ERROR = "credentials error";
		static final String MOUNT_ERROR = "mount error";

		/**
		 * 機器検出時に呼び出す。
		 * @param result int
		 */
		void onDiscovered(int result);

		/**
		 * 機器解析時に呼び出す。
		 * @param result int
		 * @param infos ArrayList<DeviceInfo>
		 * @param detail String (エラー内容を分別する)
		 */
		void onAnalysed(int result, ArrayList<DeviceInfo> infos, String detail);

		/**
		 * 機器解析キャンセル時に呼び出す。
		 */
		void onCancelled();
	}
	
	/**
	 * 機器解析実行内部クラス。
	 */
	class SdpDiscoveryListener implements DiscoveryListener {
		
		@Override
		public void onDiscovered(int result) {
			logger.trace("onDiscovered(int) - start");

			logger.info("result : " + result);
			// SUCCESS sends nothing here; the device list arrives later through onAnalysed.
			if (result == DiscoveryListener.FAILED) {
				mHandler.sendEmptyMessage(6);
			} else if (result == DiscoveryListener.DISCONNECTED) {
				mHandler.sendEmptyMessage(4);
			}

			logger.trace("onDiscovered(int) - end");
		}

		@Override
		public void onAnalysed(int result, ArrayList<DeviceInfo> infos, String detail) {
			logger.trace("onAnalysed(int, ArrayList<DeviceInfo>, String) - start");

			logger.info("result : " + result + ", type : " + type);
			if (result == DiscoveryListener.FAILED) {
				// For server discovery the detail picks a specific failure code, and any other
				// detail, an empty one included, falls to the generic code; detail must not be
				// null on this path.
				if (type == DeviceManager.DIRECT_SERVRE_DISCOVERY) {
					if(detail.equals(DiscoveryListener.PRINT_SERVER_ERROR)){
						mHandler.sendEmptyMessage(11);
					} else if (detail.equals(DiscoveryListener.CREDENTIALS_ERROR)){
						mHandler.sendEmptyMessage(9);
					} else if (detail.equals(DiscoveryListener.MOUNT_ERROR)){
						mHandler.sendEmptyMessage(10);
					}else{
						mHandler.sendEmptyMessage(8);
					}
				}else{
					mHandler.sendEmptyMessage(6);
				}
			} else {
				// The device list travels as the message object, and the code tells which
				// discovery type produced it; types other than the two named here use the third
				// code.
				if (type == DIRECT_DISCOVERY) {
					mHandler.obtainMessage(3, infos).sendToTarget();
				} else if(type == DIRECT_SERVRE_DISCOVERY) {
					mHandler.obtainMessage(2, infos).sendToTarget();
				}else {
					mHandler.obtainMessage(1, infos).sendToTarget();
				}
			}

			logger.trace("onAnalysed(int, ArrayList<DeviceInfo>, String) - end");
		}
		
		@Override
		public void onCancelled() {
			logger.trace("onCancelled() - start");

			logger.trace("onCancelled() - end");
		}
	}
}
