/*
 * Re-probes the stored devices whose scan_supported column is -1 and writes the results back. It
 * reads every row of device_info_db and keeps the matching rows as DeviceInfo objects. While Wi-Fi
 * stays on, it pings each device and, from version 4 on, asks SNMP for RPCS support and scanner
 * limits. When mHelper.select(info, "device") returns a cursor, it hands the object to
 * DeviceInfo.updateDeviceInfo. If the device's IP matches the one saved in scanPrefsTemp, it also
 * refreshes the saved default scanner.
 */
package com.velralio.smartprint.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.WifiManager;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.discovery.SnmpUtil;
import com.velralio.smartprint.print.DeviceInfo;
import com.velralio.smartprint.scan.ScanUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DB replacement processing class. 
 */
public class UpgradeDbUtil {
	/**
	 * logger
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(UpgradeDbUtil.class);

	/**
	 * The DB version
	 */
	private int upgradeVersion;

	/**
	 * The version is passed to DatabaseHelper as the database version and also decides whether
	 * SNMP probing runs.
	 */
	public UpgradeDbUtil(int upgradeVersion) {
		this.upgradeVersion = upgradeVersion;
	}

	/**
	 * Upgrade the DB.
	 */

	public void upgradeDb() {
		logger.trace("upgradeDb() - start");
		
		Context context = MyApplication.getInstance();
		DatabaseHelper mHelper = new DatabaseHelper(context,
				"device_info_db", null, upgradeVersion);
		// This cursor stays open through the whole network loop and is closed only at the early
		// Wi-Fi return or at the end.
		Cursor c = mHelper.select();
		List<DeviceInfo> updateDeviceInfoList = new ArrayList<DeviceInfo>();
		//scan_supportedが-1のデータをリストに詰める
		while (c.moveToNext()) {
			String ip	= c.getString(c.getColumnIndex("ip"));
			int scan_supported = c.getInt(c.getColumnIndex("scan_supported"));
			if (scan_supported == -1) {
				DeviceInfo deviceInfo = new DeviceInfo();
				deviceInfo.ip				= ip;
				deviceInfo.location			= c.getString(c.getColumnIndex("location"));
				deviceInfo.pdl				= c.getInt(c.getColumnIndex("pdl"));
				deviceInfo.pdf				= c.getInt(c.getColumnIndex("pdf"));
				deviceInfo.queueName		= c.getString(c.getColumnIndex("queue_name"));
				deviceInfo.domainName		= c.getString(c.getColumnIndex("domain_name"));
				deviceInfo.userName			= c.getString(c.getColumnIndex("user_name"));
				deviceInfo.userPassword		= c.getString(c.getColumnIndex("user_password"));
				// Column names differ from field names here; server_print_protocol, for example,
				// feeds printProtocol.
				deviceInfo.printProtocol	= c.getInt(c.getColumnIndex("server_print_protocol"));
				deviceInfo.selectState		= c.getInt(c.getColumnIndex("select_state"));
				deviceInfo.gj				= c.getInt(c.getColumnIndex("gj"));
				deviceInfo.name				= c.getString(c.getColumnIndex("name"));
				updateDeviceInfoList.add(deviceInfo);
			}
		}
		
		Iterator<DeviceInfo> iter = updateDeviceInfoList.iterator();
		//check wifi enabled or not
		WifiManager mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		String defaultIp = null;
		SharedPreferences sharedPreferencesTemp = null;
		// The file is checked first so that defaultIp stays null when no scanPrefsTemp preferences
		// were ever saved; in that case no default scanner is touched.
		if(new File(context.getApplicationInfo().dataDir, "shared_prefs/scanPrefsTemp.xml").exists()){
			sharedPreferencesTemp = MyApplication.getInstance().getSharedPreferences("scanPrefsTemp", Context.MODE_PRIVATE);
			defaultIp = sharedPreferencesTemp.getString("scannerIpAddress", "");
		}
		
		while(iter.hasNext()){
			// Wi-Fi is checked again before each device. When it is off, the method returns at
			// once and leaves the remaining rows unprobed, so it must close the cursor and helper
			// here because the cleanup at the end is skipped.
			if(WifiManager.WIFI_STATE_ENABLED !=  mWifiManager.getWifiState()){
				c.close();
				mHelper.close();
				logger.trace("upgradeDb() - end");
				return;
			}
			
			DeviceInfo info = iter.next();
			
			//check ipaddress is reachable or not
			boolean reachable;
			try {
				InetAddress address = InetAddress.getByName(info.ip);
				// Blocks for up to 2000 ms per device, on top of any name lookup done by
				// getByName.
				reachable = address.isReachable(2000);
		    } catch (UnknownHostException e) {
		        logger.warn("upgradeDb()", e);
		        // A lookup failure breaks out of the whole loop instead of skipping just this
		        // device, so all later devices stay as stored; the cleanup below still runs.
		        break;
		    } catch (IOException e) {
		        logger.warn("upgradeDb()", e);
		        break;
		    }
		    if(!reachable){
		    	logger.info("device is unreachable");
		    	// An unreachable device likewise stops processing of every device that follows it.
		    	break;
		    }
		    
			// SNMP queries run for version 4, which added the scanner columns, and later. For older
			// versions the row is written back with the values read from the table.
			if (upgradeVersion >= 4) {
				info.rpcs = SnmpUtil.isSupportRPCS(SnmpUtil.getPdlList(info.ip)) ? 1 : 0;
				if (SnmpUtil.isScanSupported(info.ip)) {
					info.scan_supported = 1;
					// Keys 2 and 3 fill the face and back horizon values; a missing map or key is
					// only logged and leaves the field as it was created.
					Map<Integer, Integer> horizons = SnmpUtil.walkScanTblHorizonValues(info.ip);
					if (horizons == null) {
						logger.error("Failed in Walking Scan Tbl Horizon Value");
					} else {
						Integer face = horizons.get(new Integer(2));
						if (face != null) {
							info.horizon_face = face.intValue();
						} else {
							logger.error("Failed in walking Horizon Face Value");
						}
						Integer back = horizons.get(new Integer(3));
						if (back != null) {
							info.horizon_back = back.intValue();
						} else {
							logger.error("Failed in walking Horizon Back Value");
						}
					}
					
					
					// Each of the six keys fills one width field; an absent key only logs an
					// error, so a partial answer still updates the other fields.
					Map<Integer, Integer> ums = SnmpUtil.walkScanTblMaxWidthValues(info.ip);
					if( ums == null )
					{
						logger.error("Failed in Walking Scan Tbl Max Width Value");
					}
					else
					{
						Integer mVal = ums.get(new Integer(11));
						if( mVal != null )
						{
							info.width_multi_platain = mVal.intValue();
						} else {
							logger.error("Failed in walking multi Level Platain Value");
						}
						mVal = ums.get(new Integer(12));
						if( mVal != null )
						{
							info.width_full_color_platain = mVal.intValue();
						} else {
							logger.error("Failed in walking full color Level Platain Value");
						}
						mVal = ums.get(new Integer(101));
						if( mVal != null )
						{
							info.width_multi_adf = mVal.intValue();
						} else {
							logger.error("Failed in walking multi level ADF Value");
						}
						mVal = ums.get(new Integer(102));
						if( mVal != null )
						{
							info.width_full_color_adf = mVal.intValue();
						} else {
							logger.error("Failed in walking full Color Level ADF Value");
						}
						mVal = ums.get(new Integer(201));
						if( mVal != null )
						{
							info.width_multi_adf_duplex = mVal.intValue();
						} else {
							logger.error("Failed in walking multi Level ADF Duplex Value");
						}
						mVal = ums.get(new Integer(202));
						if( mVal != null )
						{
							info.width_full_adf_duplex = mVal.intValue();
						} else {
							logger.error("Failed in walking full Color Level ADF Duplex Value");
						}
					}
					
					// The height walk uses the same six keys as the width walk, and each key fills
					// the matching height field.
					ums = SnmpUtil.walkScanTblMaxHeightValues(info.ip);
					if( ums == null )
					{
						logger.error("Failed in Walking Scan Tbl Max Height Value");
					}
					else
					{
						Integer mVal = ums.get(new Integer(11));
						if( mVal != null )
						{
							info.height_multi_platain = mVal.intValue();
						} else {
							logger.error("Failed in walking multi Level Platain Height Value");
						}
						mVal = ums.get(new Integer(12));
						if( mVal != null )
						{
							info.height_full_color_platain = mVal.intValue();
						} else {
							logger.error("Failed in walking full color Level Platain Height Value");
						}
						mVal = ums.get(new Integer(101));
						if( mVal != null )
						{
							info.height_multi_adf = mVal.intValue();
						} else {
							logger.error("Failed in walking multi level ADF Height Value");
						}
						mVal = ums.get(new Integer(102));
						if( mVal != null )
						{
							info.height_full_color_adf = mVal.intValue();
						} else {
							logger.error("Failed in walking full Color Level ADF Height Value");
						}
						mVal = ums.get(new Integer(201));
						if( mVal != null )
						{
							info.height_multi_adf_duplex = mVal.intValue();
						} else {
							logger.error("Failed in walking multi Level ADF Duplex Height Value");
						}
						mVal = ums.get(new Integer(202));
						if( mVal != null )
						{
							info.height_full_adf_duplex = mVal.intValue();
						} else {
							logger.error("Failed in walking full Color Level ADF Duplex Height Value");
						}
					}
				} else {
					// Devices that report no scanning get 0 here, and the horizon, width and
					// height walks are skipped for them.
					info.scan_supported = 0;
				}
			} 
			
			// The stored DeviceInfo is replaced only when this lookup returns a cursor; a null
			// result discards the probed values.
			Cursor c1 = mHelper.select(info, "device");
			if (c1 != null) {
				//DeviceInfo差し替え
				DeviceInfo.updateDeviceInfo(info);
				c1.close();
				// The saved default scanner is refreshed only when its IP matches this device, so
				// it picks up the new scan values.
				if (defaultIp != null && defaultIp.equals(info.ip)) {
					ScanUtil.setDefaultScanner(sharedPreferencesTemp, info); 
				}
			}
		}
		
		// The normal end of the loop, including after any break, reaches this cleanup.
		if (c != null) {
			c.close();
		}
		if (mHelper != null) {
			mHelper.close();
		}
		logger.trace("upgradeDb() - end");

	}
}
