/*
 * Holds one Drive entry's id, title, MIME type and int size, and orders entries so that folders
 * come before everything else, with ties broken by title. compareTo asks compareMimeType first.
 * That method tells only the folder MIME type apart from the rest, so any two non-folder types
 * count as equal and, for example, a PDF and a JPEG are ordered by title alone.
 */
package com.velralio.smartprint.cloud;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriveCloudFile implements Comparable<DriveCloudFile> {
	private static final Logger logger = LoggerFactory.getLogger(DriveCloudFile.class);
	private String fileId;
	private String title;
	private String mimeType;
	private int fileSize;
	public DriveCloudFile(String fileId, String title, String minetype, int fileSize) {
		this.fileId = fileId;
		this.title = title;
		this.mimeType = minetype;
		this.fileSize = fileSize;
	}
	public String getFileId() {
		return fileId;
	}
	public String getTitle() {
		return title;
	}
	public String getMimeType() {
		return mimeType;
	}
	public int getFileSize() {
		return fileSize;
	}
	
	@Override
	public int compareTo(DriveCloudFile another) {
		if (logger.isTraceEnabled()) {
			logger.trace("compareTo(DriveCloudFile) - start");
		}

		int compareMimeTypeRet = compareMimeType(this.mimeType, another.mimeType);
		if (compareMimeTypeRet != 0) {
			if (logger.isTraceEnabled()) {
				logger.trace("compareTo(DriveCloudFile) - end");
			}
			return compareMimeTypeRet;
		}
		// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because uppercase
		// letters have lower code points.
		int returnint = this.title.compareTo(another.getTitle());
		if (logger.isTraceEnabled()) {
			logger.trace("compareTo(DriveCloudFile) - end");
		}
		return returnint;
	}
	
	private int compareMimeType(String one, String another) {
		if (logger.isTraceEnabled()) {
			logger.trace("compareMimeType(String, String) - start");
		}

		int result = 0;
		
		// Equal types return 0 here, so two folders fall through to the title comparison.
		if( one.equals(another))
		{
			if (logger.isTraceEnabled()) {
				logger.trace("compareMimeType(String, String) - end");
			}
			return 0;
		}
			
		// Only the folder type ranks: -1 puts this entry first, and the check below returns 1 to
		// put the other entry first.
		if( "application/vnd.google-apps.folder".equals(one))
		{
			result = -1;
			if (logger.isTraceEnabled()) {
				logger.trace("compareMimeType(String, String) - end");
			}
			return result;
		}
		
		if( "application/vnd.google-apps.folder".equals(another))
		{
			if (logger.isTraceEnabled()) {
				logger.trace("compareMimeType(String, String) - end");
			}
			return 1;
		}
		
		if (logger.isTraceEnabled()) {
			logger.trace("compareMimeType(String, String) - end");
		}
		return result;
	}

}
