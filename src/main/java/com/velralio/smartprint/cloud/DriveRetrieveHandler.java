/*
 * Dispatches the messages posted by DriveRetrieveThread to a DriveRetrieveListener on this
 * Handler's thread. obj carries a different type for each code: the DriveCloudFileList on success,
 * the recovery Intent on an auth failure, and the requested folder id on an HTTP failure. Each
 * cast must therefore match what the sender puts in.
 */
package com.velralio.smartprint.cloud;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriveRetrieveHandler extends Handler {
	public static final int MSG_WHAT_BEGINING = 1;
	public static final int MSG_WHAT_SUCCESS = 2;
	public static final int MSG_WHAT_FAILED_AUTH = 3;
	public static final int MSG_WHAT_FAILED_HTTP = 4;
	private static final Logger logger = LoggerFactory.getLogger(DriveRetrieveHandler.class);
	private DriveRetrieveListener listener;
	public DriveRetrieveHandler(DriveRetrieveListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if (logger.isTraceEnabled()) {
			logger.trace("handleMessage(Message) - start");
		}

		int what = msg.what;
		// what values other than the four constants are dropped.
		switch (what) {
		case MSG_WHAT_BEGINING:
			listener.onRetrieveBegining();
			break;
			
		case MSG_WHAT_SUCCESS:
			DriveCloudFileList cloudFileList = (DriveCloudFileList) msg.obj;
			listener.fillData(cloudFileList);
			break;
			
		case MSG_WHAT_FAILED_AUTH:
			Intent intent = (Intent) msg.obj;
			listener.requestAuth(intent);
			break;

		case MSG_WHAT_FAILED_HTTP:
			String folderId = (String) msg.obj;
			listener.onRetrieveFailed(folderId);
			break;
		}
		if (logger.isTraceEnabled()) {
			logger.trace("handleMessage(Message) - end");
		}
	}
}
