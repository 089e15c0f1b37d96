/*
 * Callbacks for one upload: start, then success or failure.
 */
package com.velralio.smartprint.cloud;

public interface DriveUploadListener {
	void onUploading();
	void onUploaded();
	void onUploadFailed(int errorCode);
}
