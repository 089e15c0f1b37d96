/*
 * Downloads one Drive file on a background thread into Const.CLOUD_FILE_DOWNLOAD_PATH and reports
 * each stage to a Handler using DriveDownloadHandler codes. run fetches the file's metadata,
 * checks external storage for room, posts a begin message with the size, and opens the content
 * through downloadFile. It then reads the content into a memory buffer, posting the running total
 * after each read, and writes the buffer to the local file only once the stream ends. Success
 * posts the absolute path, and each failure posts one of the two failure codes.
 */
package com.velralio.smartprint.cloud;

import android.os.Handler;
import android.os.Message;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.velralio.smartprint.cnst.Const;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriveDownloadThread extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(DriveDownloadThread.class);
	Handler handler;
	Drive service;
	String fileId;

	public DriveDownloadThread(Handler handler, Drive service, String fileId) {
		this.handler = handler;
		this.service = service;
		this.fileId = fileId;
	}

	/**
	 * Returns null when the file has no download URL or the request throws. The caller then writes
	 * nothing and sends a failure message.
	 */
	private static InputStream downloadFile(Drive service, File file) {
		if (logger.isTraceEnabled()) {
			logger.trace("downloadFile(Drive, File) - start");
		}

		// Both a null URL and an empty URL mean there is nothing to fetch.
		if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
			try {
				HttpResponse resp = service.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl())).execute();
				InputStream returninputStream = resp.getContent();
				if (logger.isTraceEnabled()) {
					logger.trace("downloadFile(Drive, File) - end");
				}
				return returninputStream;
			} catch (IOException e) {
				// An error occurred.
				logger.warn("downloadFile(Drive, File)", e);
				System.out.println("An error occured: " + e);
				if (logger.isTraceEnabled()) {
					logger.trace("downloadFile(Drive, File) - end");
				}
				return null;
			}
		} else {
			// The file doesn't have any content stored on Drive.
			if (logger.isTraceEnabled()) {
				logger.trace("downloadFile(Drive, File) - end");
			}
			return null;
		}
	}

	@Override
	public void run() {
		if (logger.isTraceEnabled()) {
			logger.trace("run() - start");
		}

		File file;
		String localFileName;
		InputStream inStream;
		ByteArrayBuffer byteBuffer;
		try {
			file = service.files().get(fileId).execute();
			
			Long storedSize = file.getFileSize();
			// A missing size becomes 0, so the space check below passes for such files.
			int fileSize = storedSize != null ? storedSize.intValue() : 0;
			long availableSdcardSpace = SdcardChecker.getAvailSDcardSpace();
			if( availableSdcardSpace < fileSize) {
				logger.info("sdcard space not sufficient");
				handler.obtainMessage(DriveDownloadHandler.MSG_WHAT_FAILED_SDCARD).sendToTarget();
 
				if (logger.isTraceEnabled()) {
					logger.trace("run() - end");
				}
				return;
			}
			
			Message msg = handler.obtainMessage(DriveDownloadHandler.MSG_WHAT_BEGINING);
			msg.arg1 = fileSize;
			msg.sendToTarget();

			// The Drive title, not the id, becomes the local name, so two files with the same
			// title write to the same local path.
			localFileName = file.getTitle();

			// A null stream is not an exception here; it is handled after the try by posting the
			// HTTP failure code.
			inStream = downloadFile(service, file);
			// This is only the initial capacity; the buffer grows as bytes are appended, so the
			// whole file is held in memory.
			byteBuffer = new ByteArrayBuffer(8192); // 8KB
		} catch (IOException e) {
			// An error occurred.
			logger.warn("run()", e);
			handler.obtainMessage(DriveDownloadHandler.MSG_WHAT_FAILED_HTTP).sendToTarget();
			if (logger.isTraceEnabled()) {
				logger.trace("run() - end");
			}
			return;
		}

		if (inStream != null) {
			java.io.File localFile = getLocalFile(localFileName);
			OutputStream output = null;
			try {
				// Opening the stream creates or truncates the local file before any byte is read.
				output = new FileOutputStream(localFile);
				byte[] buffer = new byte[1024];
				int len = 0;
				int total = 0;

				while ((len = inStream.read(buffer)) != -1) {
					// total counts the bytes read so far; reads of 1024, 1024 and 300 post
					// progress values 1024, 2048 and 2348.
					total += len;

					Message msg = handler.obtainMessage(DriveDownloadHandler.MSG_WHAT_PROGRESS);
					msg.arg1 = total;
					msg.sendToTarget();
					byteBuffer.append(buffer, 0, len);
				}
				// The file is written in one piece only after the stream ends. If a read fails,
				// the file opened above is removed.
				byte[] byteResult = byteBuffer.toByteArray();
				output.write(byteResult);
				output.close();
				handler.obtainMessage(DriveDownloadHandler.MSG_WHAT_SUCCESS, localFile.getAbsolutePath()).sendToTarget();
			} catch (FileNotFoundException e) {
				logger.warn("run()", e);
				e.printStackTrace();
				handler.obtainMessage(DriveDownloadHandler.MSG_WHAT_FAILED_HTTP).sendToTarget();
			} catch (IOException e) {
				logger.warn("run()", e);
				e.printStackTrace();
				localFile.delete();
				handler.obtainMessage(DriveDownloadHandler.MSG_WHAT_FAILED_HTTP).sendToTarget();
			}
			finally {
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						logger.warn("run()", e);
					}
				}
				if (byteBuffer != null) {
					byteBuffer.clear();
				}
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						logger.warn("run()", e);
						e.printStackTrace();
					}
				}
			}
		} else {
			// downloadFile returned null, meaning there was no download URL or the request threw.
			handler.obtainMessage(DriveDownloadHandler.MSG_WHAT_FAILED_HTTP).sendToTarget();
		}
		if (logger.isTraceEnabled()) {
			logger.trace("run() - end");
		}
	}

	private java.io.File getLocalFile(String localFileName) {
		if (logger.isTraceEnabled()) {
			logger.trace("getLocalFile(String) - start");
		}

		java.io.File returnFile = new java.io.File(Const.CLOUD_FILE_DOWNLOAD_PATH, toLocalFileName(localFileName));
		if (logger.isTraceEnabled()) {
			logger.trace("getLocalFile(String) - end");
		}
		return returnFile;
	}

	/**
	 * Keeps the title inside the download folder. Both kinds of slash become underscores, so
	 * "a/b\c" gives "a_b_c", and the names "." and ".." become "_" and "__" so they cannot name
	 * the folder itself or its parent. A null title is returned as null.
	 */
	private static String toLocalFileName(String title) {
		if (title == null) {
			return null;
		}
		String name = title.replace('/', '_').replace('\\', '_');
		if (".".equals(name) || "..".equals(name)) {
			name = name.replace('.', '_');
		}
		return name;
	}
}
