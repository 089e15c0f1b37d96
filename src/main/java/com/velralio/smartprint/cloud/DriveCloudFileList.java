/*
 * Collects the DriveCloudFile entries of one parent folder, which are appended one at a time, and
 * hands them out in the order DriveCloudFile defines.
 */
package com.velralio.smartprint.cloud;

import java.util.ArrayList;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriveCloudFileList {
	private static final Logger logger = LoggerFactory.getLogger(DriveCloudFileList.class);
	private String parent;
	private ArrayList<DriveCloudFile> fileList;
	
	public DriveCloudFileList(String parent) {
		this.parent = parent;
		this.fileList = new ArrayList<DriveCloudFile>();
	}

	public String getParent() {
		return parent;
	}
	
	public ArrayList<DriveCloudFile> getFileList() {
		if (logger.isTraceEnabled()) {
			logger.trace("getFileList() - start");
		}

		// Sorts the stored list in place on every call and returns that same list rather than a
		// copy, so changes the caller makes reach this object.
		Collections.sort(this.fileList);
		if (logger.isTraceEnabled()) {
			logger.trace("getFileList() - end");
		}
		return fileList;
	}
	
	public void addCloudFile(DriveCloudFile file) {
		if (logger.isTraceEnabled()) {
			logger.trace("addCloudFile(DriveCloudFile) - start");
		}

		this.fileList.add(file);
		if (logger.isTraceEnabled()) {
			logger.trace("addCloudFile(DriveCloudFile) - end");
		}
	}
}
