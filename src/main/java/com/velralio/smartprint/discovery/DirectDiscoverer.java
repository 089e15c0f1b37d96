/*
 * Checks that a directly entered printer address can be reached and, if so, builds its DeviceInfo
 * and reports it. Reachable hosts get SUCCESS from onDiscovered followed by the analysis result;
 * unreachable or unresolvable ones get DISCONNECTED.
 */
package com.velralio.smartprint.discovery;

import com.velralio.smartprint.print.DeviceInfo;
import com.velralio.smartprint.setting.HomeSetting;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 直接指定の解析を行うクラス。
 */
public class DirectDiscoverer extends AbstractDiscoverer {
	
	private static final Logger logger = LoggerFactory.getLogger(DirectDiscoverer.class);

	/** Ping のタイムアウト時間。 */
	public static final int PING_TIMEOUT = 2000;

	public DirectDiscoverer(String ip) {
		super(ip);
	}

	@Override
	public void discoverer() {
		logger.trace("discoverer() - start");

		try {
			// The name is resolved even when ping is skipped, so an unknown host reports
			// DISCONNECTED either way.
			InetAddress address = InetAddress.getByName(ip);
			boolean isSuccess = true;
			HomeSetting setting = new HomeSetting();
			// Reachability is tested only when forced registration is on, waiting up to
			// PING_TIMEOUT milliseconds; otherwise the host is treated as reachable.
			if (setting.getForcedRegist()) {
				isSuccess = address.isReachable(PING_TIMEOUT);
			} else {
				logger.info("do not ping");
				isSuccess = true;
			}
			if (isSuccess) {
				this.notifyDiscovered(DeviceManager.DiscoveryListener.SUCCESS);
				analyse();
				logger.trace("discoverer() - end");
				return;
			} 		
		} catch (UnknownHostException e) {
			logger.warn("discoverer()", e);
			e.printStackTrace();
		} catch (IOException e) {
			logger.warn("discoverer()", e);
			e.printStackTrace();
		}
		this.notifyDiscovered(DeviceManager.DiscoveryListener.DISCONNECTED);			

		logger.trace("discoverer() - end");
	}

	@Override
	public void analyse() {		
		logger.trace("analyse() - start");
		
		// No PDL list, SSID or new thread is set, so the PDL comes from SNMP on the calling
		// thread; a null device is reported as FAILED with an empty detail.
		DeviceInfoCreator creator = new DeviceInfoCreator.Builder(ip).build();
		
		DeviceInfo device = creator.create();
		if (device == null) {
			notifyAnalysed(DeviceManager.DiscoveryListener.FAILED, null, "");
		} else {
			ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
			devices.add(device);
			notifyAnalysed(DeviceManager.DiscoveryListener.SUCCESS, devices, "");
	
			logger.trace("analyse() - end");
		}
	}

	@Override
	public void cancel() {
		logger.trace("cancel() - start");

		logger.trace("cancel() - end");
	}
}
