/*
 * Reports whether the device has a usable mobile data or Wi-Fi connection, using the
 * ConnectivityManager and WifiManager obtained once in the constructor. isNetworkAvailable is true
 * when either check passes. The mobile check finds the mobile NetworkInfo and requires it to be
 * both available and CONNECTED. The Wi-Fi check requires the radio to be enabled and the
 * supplicant state to be COMPLETED, and each state is logged along the way.
 */
package com.velralio.smartprint.cloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkChecker {
	private static final Logger logger = LoggerFactory.getLogger(NetworkChecker.class);
	Context context;
	ConnectivityManager mConnectivityManager;
	WifiManager mWifiManager;

	public NetworkChecker(Context context) {
		this.context = context;
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public boolean isNetworkAvailable() {
		if (logger.isTraceEnabled()) {
			logger.trace("isNetworkAvailable() - start");
		}

		// Short-circuits: when mobile data passes, the Wi-Fi manager is not queried.
		boolean available = isMobileNetworkAvailable() || isWifiNetworkAvailable();
		if (logger.isTraceEnabled()) {
			logger.trace("isNetworkAvailable() - end");
		}
		return available;
	}

	/**
	 * Returns true if it is connected to the mobile network.
	 * 
	 * @return
	 */
	private boolean isMobileNetworkAvailable() {
		if (logger.isTraceEnabled()) {
			logger.trace("isMobileNetworkAvailable() - start");
		}

		boolean available = true;
		NetworkInfo mobileInfo = null;
		// On API 23 and later, all networks are scanned and the first NetworkInfo of mobile type
		// is kept; below 23 the mobile type is requested directly.
		if (Build.VERSION.SDK_INT >= 23) {
			Network[] allNetworks = mConnectivityManager.getAllNetworks() ;
			for( Network network : allNetworks ) {
				NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);
				if( networkInfo != null ) {
					if( networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ) {
						mobileInfo = networkInfo;
						break;
					}
				}
			}
		} else {
			mobileInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		}

		// When no network of mobile type is found, mobile counts as unavailable.
		if (mobileInfo == null){
			if (logger.isTraceEnabled()) {
				logger.trace("isMobileNetworkAvailable() - end");
			}
			return false;
		}
		// available starts true and each failed condition clears it, so both must hold; a network
		// that is available but DISCONNECTED gives false.
		boolean isMobileNetworkAvailable = mobileInfo.isAvailable();
		logger.info("isMobileNetworkAvailable : " + isMobileNetworkAvailable);
		if (!isMobileNetworkAvailable)
			available = false;

		NetworkInfo.State state = mobileInfo.getState();
		logger.info("MobileNetworkState : " + state.name());
		if (!NetworkInfo.State.CONNECTED.equals(state))
			available = false;
		if (logger.isTraceEnabled()) {
			logger.trace("isMobileNetworkAvailable() - end");
		}
		return available;
	}

	/**
	 * Returns true if it is connected to the Wifi network.
	 * 
	 * @return
	 */
	private boolean isWifiNetworkAvailable() {
		if (logger.isTraceEnabled()) {
			logger.trace("isWifiNetworkAvailable() - start");
		}

		boolean available = true;
		int wifiState = mWifiManager.getWifiState(); // eg. WIFI_STATE_DISABLED,
														// WIFI_STATE_ENABLED
		logger.info("WifiState : " + wifiStateString(wifiState));
		// The enabling, disabling and unknown states all count as off.
		if (WifiManager.WIFI_STATE_ENABLED != wifiState)
			available = false;

		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		SupplicantState mSupplicantState = wifiInfo.getSupplicantState();
		logger.info("WifiSupplicantState : " + mSupplicantState.name());
		// States other than COMPLETED, such as SCANNING or ASSOCIATING, give false even when Wi-Fi
		// is enabled.
		if (!SupplicantState.COMPLETED.equals(mSupplicantState))
			available = false;
		if (logger.isTraceEnabled()) {
			logger.trace("isWifiNetworkAvailable() - end");
		}
		return available;
	}

	/**
	 * Names a Wi-Fi state for the log. Values outside the five WifiManager constants give null,
	 * which is logged as "null".
	 */
	private String wifiStateString(int wifiState) {
		if (logger.isTraceEnabled()) {
			logger.trace("wifiStateString(int) - start");
		}

		String wifiStateString = null;
		switch (wifiState) {
		case WifiManager.WIFI_STATE_DISABLING:
			wifiStateString = "WIFI_STATE_DISABLING";
			break;

		case WifiManager.WIFI_STATE_DISABLED:
			wifiStateString = "WIFI_STATE_DISABLED";
			break;

		case WifiManager.WIFI_STATE_ENABLING:
			wifiStateString = "WIFI_STATE_ENABLING";
			break;

		case WifiManager.WIFI_STATE_ENABLED:
			wifiStateString = "WIFI_STATE_ENABLED";
			break;

		case WifiManager.WIFI_STATE_UNKNOWN:
			wifiStateString = "WIFI_STATE_UNKNOWN";
			break;

		}
		if (logger.isTraceEnabled()) {
			logger.trace("wifiStateString(int) - end");
		}
		return wifiStateString;
	}

}
