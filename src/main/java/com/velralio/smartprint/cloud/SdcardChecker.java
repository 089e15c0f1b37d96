/*
 * Reports the free bytes on the primary external storage volume; DriveDownloadThread compares this
 * value with a file's size before downloading.
 */
package com.velralio.smartprint.cloud;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdcardChecker {
	private static final Logger logger = LoggerFactory.getLogger(SdcardChecker.class);
	public SdcardChecker() {
		
	}

	@SuppressWarnings("deprecation")
	public static long getAvailSDcardSpace() {
		if (logger.isTraceEnabled()) {
			logger.trace("getAvailSDcardSpace() - start");
		}

		File sdcardDir = Environment.getExternalStorageDirectory();
		StatFs sf = new StatFs(sdcardDir.getPath());
		long blockSize = sf.getBlockSize();
		long availCount = sf.getAvailableBlocks();
		// Free space is available blocks times block size, both held as long so the product does
		// not wrap; for example, 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes.
		long availableSpace = availCount * blockSize;
		
		logger.info("SD card available space: " + availableSpace + " bytes");
		if (logger.isTraceEnabled()) {
			logger.trace("getAvailSDcardSpace() - end");
		}
		return availableSpace;
	}

}
