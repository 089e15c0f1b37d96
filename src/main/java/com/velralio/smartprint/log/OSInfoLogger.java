/*
 * Writes the device's manufacturer, model, OS version, SDK version and supported ABIs as separate
 * INFO lines from a static method; the private constructor keeps the class from being
 * instantiated.
 */
package com.velralio.smartprint.log;

import android.annotation.SuppressLint;

import com.velralio.smartprint.util.OSInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * log()メソッドでOSの情報をログに書き込むクラス
 * 
 * 
 */
public class OSInfoLogger {

	private static final Logger logger = LoggerFactory.getLogger(OSInfoLogger.class);

	private OSInfoLogger() {
	}

	@SuppressLint("InlinedApi")
	public static void log() {
		OSInfo info = new OSInfo();
		logger.info("Manufacturer : " + info.getManufacturer());
		logger.info("Model Name : " + info.getModel());
		logger.info("OS Version : " + info.getOSVersion());
		logger.info("SDK Version : " + info.getSDKVersion());
		logger.info("Supported Architecture : " + info.getSupportedABIS().toString());
	}
}
