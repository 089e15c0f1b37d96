/*
 * Checks a directly entered print server by optionally pinging it with the system ping command,
 * then connecting through CifsManager with the stored domain, queue and user credentials. Connect
 * results -1 and -2 are reported as FAILED with the credentials or mount detail, which
 * DeviceManager turns into distinct messages. Any other result yields a one-element list holding a
 * DeviceInfo named from a string resource. The CIFS connection serves only as a check and is
 * disconnected and released after reporting.
 */
package com.velralio.smartprint.discovery;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;
import com.velralio.smartprint.print.CifsManager;
import com.velralio.smartprint.print.DeviceInfo;
import com.velralio.smartprint.setting.HomeSetting;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 直接指定のサーバー解析を行うクラス。
 */
public class DirectServerDiscoverer extends AbstractDiscoverer {
	
	private static final Logger logger = LoggerFactory.getLogger(DirectServerDiscoverer.class);
	
	// Mount Point
	private static final String MPOINT = "\\mountpoint";

	/** Ping のタイムアウト時間。 */
	public static final int PING_TIMEOUT = 2000;

	public DirectServerDiscoverer(String ip) {
		super(ip);
	}
	
	public DirectServerDiscoverer(String ip, String queueName, String domainName, String userName, String userPassword) {
		super(ip, queueName, domainName, userName, userPassword);
	}

	@Override
	public void discoverer() {
		logger.trace("discoverer() - start");

		try {
			int status = 0;	
			HomeSetting setting = new HomeSetting();
			if (setting.getForcedRegist()) {
				// アドレスを単一の引数として渡す
				Process p = Runtime.getRuntime().exec(new String[] {"ping", "-c", "1", "-w", "100", ip});
				try {
					// Exit status 0 means a reply came back; any other status leads to
					// DISCONNECTED. closeProcess runs in finally so the process is freed even if
					// waiting is interrupted.
					status = p.waitFor();
				} finally {
					closeProcess(p);
				}
				logger.info("discoverer() --> status = " + status);
			} else {
				logger.info("do not ping");
				status = 0;
			}
			if (status == 0) {
				this.notifyDiscovered(DeviceManager.DiscoveryListener.SUCCESS);
				analyse();
				logger.trace("discoverer() - end");
				return;
			} 		
		} catch (IOException e) {
			logger.warn("discoverer()", e);
			e.printStackTrace();
		} catch (InterruptedException e) {
			logger.warn("discoverer()", e);
			e.printStackTrace();
		}
		this.notifyDiscovered(DeviceManager.DiscoveryListener.DISCONNECTED);			

		logger.trace("discoverer() - end");
	}

	@Override
	public void analyse() {		
		logger.trace("analyse() - start");

		CifsManager manager = new CifsManager();
		// A failed init reports an empty detail, which DeviceManager routes to its generic server
		// failure code.
		if(!manager.init()){
			logger.error("CIFS NQ init");
			this.notifyAnalysed(DeviceManager.DiscoveryListener.FAILED, null, "");
		}else{
			// The domain, queue and user values are not declared here; they are inherited from the
			// superclass.
			int ret = manager.connect(
					domainName, 
					getAddressIp(ip), 
					queueName, 
					userName, 
					userPassword);
			
			// -1 maps to CREDENTIALS_ERROR and -2 to MOUNT_ERROR, and the manager is released
			// before reporting in both cases.
			if (-1 == ret) {
				logger.error("CIFS NQ connect");
				manager.release();
				notifyAnalysed(
						DeviceManager.DiscoveryListener.FAILED, 
						null, 
						DeviceManager.DiscoveryListener.CREDENTIALS_ERROR);
			} else if (-2 == ret) {
				logger.error("CIFS NQ connect");
				manager.release();
				notifyAnalysed(
						DeviceManager.DiscoveryListener.FAILED, 
						null, 
						DeviceManager.DiscoveryListener.MOUNT_ERROR);
			}else{
				DeviceInfo device = new DeviceInfo();
				ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
				
				device.ip = ip.toUpperCase();
				device.realIp = getAddressIp(ip);
				device.name = MyApplication.getInstance().getString(R.string.PRINTER_SERVER_NAME);
				devices.add(device);
				
				// Success is reported before disconnect and release, so the listener runs while
				// the connection is still open.
				notifyAnalysed(DeviceManager.DiscoveryListener.SUCCESS, devices, "");				 
				
				manager.disconnect();
				manager.release();
				logger.trace("analyse() - end");
			}
		}
	}

	/**
	 * Closes the three standard streams one by one, logging instead of stopping on a failure, so
	 * destroy is always reached.
	 */
	private static void closeProcess(Process p) {
		try {
			p.getInputStream().close();
		} catch (IOException e) {
			logger.warn("closeProcess()", e);
		}
		try {
			p.getErrorStream().close();
		} catch (IOException e) {
			logger.warn("closeProcess()", e);
		}
		try {
			p.getOutputStream().close();
		} catch (IOException e) {
			logger.warn("closeProcess()", e);
		}
		p.destroy();
	}

	@Override
	public void cancel() {
		logger.trace("cancel() - start");

		logger.trace("cancel() - end");
	}

}
