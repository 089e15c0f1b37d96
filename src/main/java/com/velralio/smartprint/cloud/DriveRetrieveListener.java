/*
 * Callbacks that DriveRetrieveHandler invokes: the begin callback first, then one of result, auth
 * request or failure.
 */
package com.velralio.smartprint.cloud;

import android.content.Intent;

public interface DriveRetrieveListener {
	void fillData(DriveCloudFileList driveCloudFileList);
	void requestAuth(Intent intent);
	void onRetrieveFailed(String parentFolderId);
	void onRetrieveBegining();
}
