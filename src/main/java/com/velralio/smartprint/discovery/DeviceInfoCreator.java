/*
 * Builds a DeviceInfo for one printer host from SNMP queries, filling in print-language, address,
 * location, SSID and scanner fields. A caller sets the host, an optional PDL list, an optional
 * SSID and an optional separate thread through Builder, then calls create. create either runs
 * createInternal directly or hands it to a one-thread executor and waits for it. createInternal
 * returns null at the first failed check and otherwise fills the address fields, then the scanner
 * fields.
 */
package com.velralio.smartprint.discovery;

import android.text.TextUtils;

import com.velralio.smartprint.print.DeviceInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * プリンターの機能情報生成を行うクラス。
 */
public class DeviceInfoCreator {
	
	private static final Logger logger = LoggerFactory.getLogger(DeviceInfoCreator.class);

	private static final String IPADDRESS_PATTERN = 
	        "((?:(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d)\\.){3}"
	        + "(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d))";
	
	// ipアドレス
	private String mHost;
	// pdlList
	private List<String> mPdlList;
	// ssid
	private String mSsid;
	// 新規スレッドを起動するか
	private boolean mNewThread;
	
	// コンストラクタ
	private DeviceInfoCreator(String host) {
		mHost = host;
	}
	
	/**
	 * プリンタ―の機能情報を生成する。
	 * 
	 * @return プリンタ―の機能情報
	 */
	public DeviceInfo create() {
		// With newThread set the work runs on another thread, but this call still blocks until it
		// ends; an interruption or an exception thrown inside createInternal yields null.
		return mNewThread ? createAsync(new Callable<DeviceInfo>() {
			@Override
			public DeviceInfo call() throws Exception {
				return createInternal();
			}
		}) : createInternal();
	}
	
	/**
	 * プリンタ―の機能情報を生成する。
	 * 
	 * @return プリンタ―の機能情報
	 */
	private DeviceInfo createInternal() {
		// Each later query depends on the earlier check passing; a null return is what
		// DirectDiscoverer reports as FAILED.
		if (!SnmpUtil.isRicohDevice(mHost)) {
			// Ricoh機ではない
			logger.error("Not ricoh device.");
			return null;
		}
		
		String deviceName = SnmpUtil.getDeviceName(mHost);
		if (TextUtils.isEmpty(deviceName)) {
			logger.error("Device name is empty.");
			return null;
		}
		
		// プリンタ―の機能情報を作成する
		DeviceInfo device = new DeviceInfo();
		if (!addPdlInfo(deviceName, device)) {
			logger.error("No using pdl.");
			return null;
		}
		
		// ip keeps the host as given but upper-cased, while realIp is resolved from the unmodified
		// host and stays null when resolution fails.
		device.ip = mHost.toUpperCase();
		device.realIp = getHostAddress(mHost);
		device.name = deviceName;
		// プリンタの設置場所取得情報
		device.location = SnmpUtil.getDeviceLocal(mHost);
		device.ssid = !TextUtils.isEmpty(mSsid) ? mSsid : "";
		
		addScannerInfo(device);
		
		return device;
	}
	
	/**
	 * PDL情報を追加する。
	 * 
	 * @param deviceName デバイスの表示名
	 * @param device デバイス情報
	 * @return true：対応可能なPDL有り、false：対応可能なPDL無し
	 */
	private boolean addPdlInfo(String deviceName, DeviceInfo device) {
		// With no list set, the PDL string is read over SNMP; with a non-empty list, the first of
		// "rpcsr", "pcl6" and "rpcs" found wins, so ["rpcsr","pcl6"] gives pdl 1 and gj 1; with an
		// empty list, RPCS and PDF are assumed.
		if (mPdlList == null) {
			String pdlList = SnmpUtil.getPdlList(mHost);
			if (TextUtils.isEmpty(pdlList)) {
				// PDL取得失敗
				return false;
			}
			
			// 使用PDL種別
			device.pdl = SnmpUtil.getPdl(pdlList, deviceName);
			if(device.pdl == -1) {
				return false;
			}
			
			device.pdf = SnmpUtil.isSupportPdf(pdlList);
			device.gj = SnmpUtil.isGJDevice(pdlList);
			device.rpcs = SnmpUtil.isSupportRPCS(pdlList) ? 1 : 0;
		} else if (!mPdlList.isEmpty()) {
			if (mPdlList.contains("rpcsr")) {
				device.pdl = 1;
				device.gj = 1;
			} else if (mPdlList.contains("pcl6")) {
				device.pdl = 3;
			} else if (mPdlList.contains("rpcs")) {
				device.pdl = 0;
				device.rpcs = 1;
			}
			
			// PDF is checked apart from the PDL choice, so ["rpcs","pdf"] ends with pdl 0, rpcs 1
			// and pdf 1.
			if (mPdlList.contains("pdf")) {
				device.pdf = 1;
			}
		} else {
			device.pdl = 0;
			device.rpcs = 1;
			device.pdf = 1;
		}
		
		logger.info("PDL List : " + mPdlList);
		logger.info("Using PDL : " + device.pdl);
		
		return true;
	}
	
	/**
	 * スキャナ情報を追加する。
	 * 
	 * @param device デバイス情報
	 */
	private void addScannerInfo(DeviceInfo device) {
		// Scanner fields are written only when support is reported; otherwise they keep the values
		// of a new DeviceInfo.
		ScannerInfo info = ScannerInfo.create(mHost);	
		if (info.isSupported()) {
			device.scan_supported = 1;
			
			device.horizon_face = info.getReadAreaReferPosiAdfFace();
			device.horizon_back = info.getReadAreaReferPosiAdfBack();
			
			device.width_multi_platain = info.getMaxBwGlassWidth();
			device.width_full_color_platain = info.getMaxColorGlassWidth();
			device.width_multi_adf = info.getMaxBwAdfWidth();
			device.width_full_color_adf = info.getMaxColorAdfWidth();
			device.width_multi_adf_duplex = info.getMaxBwAdfDuplexWidth();
			device.width_full_adf_duplex = info.getMaxColorAdfDuplexWidth();

			device.height_multi_platain = info.getMaxBwGlassHeight();
			device.height_full_color_platain = info.getMaxColorGlassHeight();
			device.height_multi_adf = info.getMaxBwAdfHeight();
			device.height_full_color_adf = info.getMaxColorAdfHeight();
			device.height_multi_adf_duplex = info.getMaxBwAdfDuplexHeight();
			device.height_full_adf_duplex = info.getMaxColorAdfDuplexHeight();
			
			device.is_support_auto_detect = info.isSupportedAutoDetection();
			
			device.is_registered_ver2313_later = true;
		}	
	}
	
	/**
	 * Host名を指定し、IPアドレスを取得する
	 * 
	 * @param host String
	 * @return String
	 */
	private String getHostAddress(String host) {
	    Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
	    String ipaddress = null;
	    Matcher matcher = pattern.matcher(host);
	    // A literal address is returned without a lookup; otherwise the first IPv4 result is used,
	    // and null is returned when there is none or the host is unknown.
	    if (matcher.matches()) {
	    	ipaddress = host;
	    } else {
			try {
				for (InetAddress addr : InetAddress.getAllByName(host)) {
					if (addr instanceof Inet4Address) {
						ipaddress = addr.getHostAddress();
						break;
					}
				}
			} catch (UnknownHostException e) {
				logger.warn("getHostAddress(String)", e);  
			}
	    }
	    
	    return ipaddress;
	}
	
	// 新規スレッドで生成
	private DeviceInfo createAsync(Callable<DeviceInfo> callable) {
		DeviceInfo ret = null;
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try { 
			Future<DeviceInfo> future = executor.submit(callable);
			ret = future.get();
		} catch (InterruptedException e) {
			logger.warn("createAsync(Callable<DeviceInfo>)", e);
		} catch (ExecutionException e) {
			logger.warn("createAsync(Callable<DeviceInfo>)", e);
		} finally {
			// Runs in finally so the executor's thread is released on every path.
			executor.shutdown();
		}
		
		return ret;
	}
	
	/**
	 * 本クラスのビルダ。
	 */
	public static class Builder {
		/**
		 * Every setter writes into this one instance and build returns it as is, so setter calls
		 * made after build still change the returned creator.
		 */
		private DeviceInfoCreator mCreator;
		
		public Builder(String host) {
			mCreator = new DeviceInfoCreator(host);
		}
		
		public Builder setPdlList(List<String> pdlList) {
			mCreator.mPdlList = pdlList;
			return this;
		}
		
		public Builder setSsid(String ssid) {
			mCreator.mSsid = ssid;
			return this;
		}
		
		public Builder newThread() {
			mCreator.mNewThread = true;
			return this;
		}

		public DeviceInfoCreator build() {
			return mCreator;
		}
	}
}
