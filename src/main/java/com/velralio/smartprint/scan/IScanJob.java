/*
 * Declares the what-codes a scan job posts to its Handler, the error codes sent with failure
 * messages, and the scan and cancel calls.
 */
package com.velralio.smartprint.scan;

public interface IScanJob {

	static final int HANDLE_SCAN_NETWORK_ERROR = 0;

	static final int HANDLE_SCAN_START = 1;
	
	static final int HANDLE_SCAN_PAGE_END = 2;

	/**
	 * スキャンが正常に完了した。
	 */
	static final int HANDLE_SCAN_END_NORMAL = 3;

	/**
	 * スキャン失敗。
	 */
	static final int HANDLE_SCAN_END_ERROR = 4;

	/**
	 * スキャンキャンセル完了。
	 */
	static final int HANDLE_SCAN_CANCEL = 5;

	/**
	 * Sent as the Integer payload of HANDLE_SCAN_END_ERROR; ScanJni turns native code 36608 into
	 * 36855 or 8528.
	 */
	static final int ERROR_1_8528 = 8528;

	static final int ERROR_1_36608 = 36608;

	static final int ERROR_1_36855 = 36855;

	static final int ERROR_1_9220 = 9220;
	
	/**
	 * PDF変換失敗。
	 */
	static final int ERROR_NO_PDF_CONVERT = 1;
	
	/**
	 * OutOfMemoryError。
	 */
	static final int ERROR_OUT_OF_MEMORY = 2;

	/**
	 * スキャンを行う。
	 */
	public void scan();

	/**
	 * スキャンキャンセルを行う。
	 */
	public void cancel();

}
