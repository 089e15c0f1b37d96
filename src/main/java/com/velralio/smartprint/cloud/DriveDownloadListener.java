/*
 * Callbacks that DriveDownloadHandler invokes for the stages of one download.
 */
package com.velralio.smartprint.cloud;

public interface DriveDownloadListener {
	void onDownloading(int downloadedBytes);
	void onDownloaded(String downloadedFilePath);
	void onDownloadFailed(int errorCode);
	void onProgressChanged(int currentProgress);
}
