/*
 * Lists the direct children of one Drive folder on a background thread and posts the outcome to a
 * Handler using DriveRetrieveHandler codes. run posts a begin message and gathers every page of
 * results through retrieveAllFiles. It wraps each non-null item as a DriveCloudFile in a
 * DriveCloudFileList keyed by the folder id, then posts that list. An auth problem is posted from
 * inside retrieveAllFiles with its recovery Intent, after which run returns without another
 * message; any other I/O error posts the folder id as a failure.
 */
package com.velralio.smartprint.cloud;

import android.os.Handler;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriveRetrieveThread extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(DriveRetrieveThread.class);
	Handler handler;
	Drive service;
	String folderId;

	public DriveRetrieveThread(Handler handler, Drive service, String folderId) {
		this.handler = handler;
		this.service = service;
		this.folderId = folderId;
	}
	
	@Override
	public void run() {
		if (logger.isTraceEnabled()) {
			logger.trace("run() - start");
		}

		try {
			handler.obtainMessage( DriveRetrieveHandler.MSG_WHAT_BEGINING ).sendToTarget();
			
			List<File> fileList = retrieveAllFiles(service, this.folderId);
			
			// A null list means the auth failure message has already been posted.
			if( fileList == null ) {
				if (logger.isTraceEnabled()) {
					logger.trace("run() - end");
				}
				return;
			}
			
			DriveCloudFileList cloudFileList = new DriveCloudFileList(this.folderId);
			for (int i = 0; i < fileList.size(); i++) {
				File f = fileList.get(i);
				if( f != null ) {
					logger.info("The MIME type of the file : " + f.getMimeType());
					logger.info("The size of this file : " + f.getFileSize());
					DriveCloudFile cloudFile = new DriveCloudFile(f.getId(), f.getTitle(), 
							f.getMimeType(), f.getFileSize() == null ? 0 : f.getFileSize().intValue());
					cloudFileList.addCloudFile(cloudFile);
				}
			}

			handler.obtainMessage( DriveRetrieveHandler.MSG_WHAT_SUCCESS, cloudFileList ).sendToTarget();
		} catch (IOException e) {
			logger.warn("run()", e);
			handler.obtainMessage(DriveRetrieveHandler.MSG_WHAT_FAILED_HTTP, this.folderId).sendToTarget();
		}
		if (logger.isTraceEnabled()) {
			logger.trace("run() - end");
		}
	}
	
	private List<File> retrieveAllFiles(Drive service, String folderId) throws IOException {
		if (logger.isTraceEnabled()) {
			logger.trace("retrieveAllFiles(Drive, String) - start");
		}

		List<File> result = new ArrayList<File>();
		Drive.Files.List request = service.files().list();
		// Drive query that matches items whose parent list contains the folder id; for example,
		// 'root' in parents lists the top level.
		String query = "'" + folderId + "' in parents";
		request.setQ(query);

		do {
			try {
				FileList files = request.execute();

				result.addAll(files.getItems());
				// A null or empty next-page token ends the loop.
				request.setPageToken(files.getNextPageToken());
			} catch (UserRecoverableAuthIOException e) {
				logger.warn("retrieveAllFiles(Drive, String)", e);
				handler.obtainMessage(DriveRetrieveHandler.MSG_WHAT_FAILED_AUTH, e.getIntent()).sendToTarget();
				if (logger.isTraceEnabled()) {
					logger.trace("retrieveAllFiles(Drive, String) - end");
				}
				return null;
			} catch (IOException e) {
				// Clears the token before rethrowing; run turns the exception into the HTTP
				// failure message.
				request.setPageToken(null);
				
				throw e;
			}
		} while (request.getPageToken() != null && request.getPageToken().length() > 0);

		if (logger.isTraceEnabled()) {
			logger.trace("retrieveAllFiles(Drive, String) - end");
		}
		return result;
	}
}
