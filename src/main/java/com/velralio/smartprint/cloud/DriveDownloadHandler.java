/*
 * Runs on the thread whose Looper this Handler is bound to and turns the numeric messages posted
 * by DriveDownloadThread into calls on a DriveDownloadListener. The what code selects the
 * callback. arg1 carries the byte count for the start and progress codes, obj carries the local
 * path on success, and both failure codes are passed on unchanged as the error code.
 */
package com.velralio.smartprint.cloud;

import android.os.Handler;
import android.os.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriveDownloadHandler extends Handler {
	public static final int MSG_WHAT_BEGINING = 1;
	public static final int MSG_WHAT_PROGRESS = 2;
	public static final int MSG_WHAT_SUCCESS = 3;
	public static final int MSG_WHAT_FAILED_HTTP = 4;
	public static final int MSG_WHAT_FAILED_SDCARD = 5;
	
	private static final Logger logger = LoggerFactory.getLogger(DriveDownloadHandler.class);
	private DriveDownloadListener listener;
	public DriveDownloadHandler(DriveDownloadListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if (logger.isTraceEnabled()) {
			logger.trace("handleMessage(Message) - start");
		}

		int what = msg.what;
		// what values other than the five constants are ignored.
		switch (what) {
		case MSG_WHAT_BEGINING:
			listener.onDownloading(msg.arg1);
			break;
			
		case MSG_WHAT_PROGRESS:
			listener.onProgressChanged(msg.arg1);
			break;
			
		case MSG_WHAT_SUCCESS:
			String localPath = (String) msg.obj;
			listener.onDownloaded(localPath);
			break;
			
		case MSG_WHAT_FAILED_HTTP:
			listener.onDownloadFailed(MSG_WHAT_FAILED_HTTP);
			break;
			
		case MSG_WHAT_FAILED_SDCARD:
			listener.onDownloadFailed(MSG_WHAT_FAILED_SDCARD);
			break;
		}
		if (logger.isTraceEnabled()) {
			logger.trace("handleMessage(Message) - end");
		}
	}
}
