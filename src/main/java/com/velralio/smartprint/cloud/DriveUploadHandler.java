/*
 * Dispatches the three status codes posted by DriveUploadThread to a DriveUploadListener on this
 * Handler's thread. These messages carry no payload, and the failure code itself is passed on as
 * the error code. The code values overlap with those of the other handlers, so each thread must
 * post to its own handler type.
 */
package com.velralio.smartprint.cloud;

import android.os.Handler;
import android.os.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriveUploadHandler extends Handler {
	public static final int MSG_WHAT_BEGINING = 1;
	public static final int MSG_WHAT_SUCCESS = 2;
	public static final int MSG_WHAT_FAILED_HTTP	 = 3;
	
	private static final Logger logger = LoggerFactory.getLogger(DriveUploadHandler.class);
	private DriveUploadListener listener;
	public DriveUploadHandler(DriveUploadListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if (logger.isTraceEnabled()) {
			logger.trace("handleMessage(Message) - start");
		}

		int what = msg.what;
		switch (what) {
		
		case MSG_WHAT_BEGINING:
			listener.onUploading();
			break;
			
		case MSG_WHAT_SUCCESS:
			listener.onUploaded();
			break;
			
		case MSG_WHAT_FAILED_HTTP:
			listener.onUploadFailed(MSG_WHAT_FAILED_HTTP);
			break;

		}
		if (logger.isTraceEnabled()) {
			logger.trace("handleMessage(Message) - end");
		}
	}
}
