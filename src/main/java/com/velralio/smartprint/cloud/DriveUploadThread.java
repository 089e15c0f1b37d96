/*
 * Uploads one local file into a given Drive folder on a background thread, posting
 * DriveUploadHandler codes before and after. The MIME type is chosen from the last three
 * characters of the path alone: a case-insensitive PDF ending sends application/pdf, and anything
 * else is sent as image/jpeg. The Drive entry takes the local file's name as its title and the
 * folder id as its only parent.
 */
package com.velralio.smartprint.cloud;

import android.os.Handler;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ParentReference;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriveUploadThread extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(DriveUploadThread.class);
	Handler handler;
	Drive service;
	String parentFolderId;
	String localFileFullPath;
	private final String mimeTypePdf = "application/pdf";
	private final String mimeTypeJpeg = "image/jpeg";

	public DriveUploadThread(Handler handler, Drive service, String parentFolderId, String localFileFullPath) {
		this.handler = handler;
		this.service = service;
		this.parentFolderId = parentFolderId;
		this.localFileFullPath = localFileFullPath;
	}

	@Override
	public void run() {
		if (logger.isTraceEnabled()) {
			logger.trace("run() - start");
		}

		try {
			handler.obtainMessage(DriveUploadHandler.MSG_WHAT_BEGINING).sendToTarget();
			
			// A false result posts no message, so the listener receives only the begin call.
			boolean isSuccess = uploadFileToDrive();
			if(isSuccess) {
				handler.obtainMessage(DriveUploadHandler.MSG_WHAT_SUCCESS).sendToTarget();				
			}
		} catch (UserRecoverableAuthIOException e) {
			logger.warn("run() - exception ignored", e);
			handler.obtainMessage(DriveUploadHandler.MSG_WHAT_FAILED_HTTP).sendToTarget();
		} catch (IOException e) {
			logger.warn("run()", e);
			handler.obtainMessage(DriveUploadHandler.MSG_WHAT_FAILED_HTTP).sendToTarget();
		}
		if (logger.isTraceEnabled()) {
			logger.trace("run() - end");
		}
	}
	
	private boolean uploadFileToDrive() throws UserRecoverableAuthIOException, IOException
	{

		if (logger.isTraceEnabled()) {
			logger.trace("uploadFileToDrive() - start");
		}
		boolean success = true;
		java.io.File fileContent = new java.io.File(localFileFullPath);
		String mimeType = mimeTypeJpeg;
		
		// Only the final three characters are compared, so "scan.pdf" and "SCANPDF" both count as
		// PDF while "photo.png" is uploaded as JPEG.
		if( "PDF".equalsIgnoreCase( localFileFullPath.substring(localFileFullPath.length() - 3, localFileFullPath.length())))
		{
			mimeType = mimeTypePdf;
		}
		logger.info("mimeType = " + mimeType);
		
		FileContent mediaContent;
		if(mimeTypePdf.equalsIgnoreCase(mimeType))
		{
			mediaContent = new FileContent(mimeTypePdf,fileContent);
		}
		else
		{
			mediaContent = new FileContent(mimeTypeJpeg,fileContent);
		}
		com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
		body.setTitle(fileContent.getName());
		body.setMimeType(mimeType);
		body.setParents(Arrays.asList(new ParentReference().setId(parentFolderId)));
		// insert sends the metadata and the content in one call, and execute blocks this thread
		// until Drive answers.
		com.google.api.services.drive.model.File uploadedFile = service.files().insert(body, mediaContent).execute();
		if (uploadedFile != null) {
			success = true;
		}
		else
		{
			success = false;
		}
		
		if (logger.isTraceEnabled()) {
			logger.trace("uploadFileToDrive() - end");
		}
		return success;
	}
 }
