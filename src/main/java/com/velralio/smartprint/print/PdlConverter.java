/*
 * Static JNI bridge to the native "pdlconvjni" library, which does all conversion, sending and
 * encryption. The print job calls init, then setCallback to register the listener that receives
 * conversion results, then starts conversion, and calls free when done. setIsCancle asks running
 * native work to stop.
 */
package com.velralio.smartprint.print;

import android.graphics.Bitmap;

public class PdlConverter {
	public final static int JOB_CANCEL = 1;
	
	static {
		// Runs once when the class is first used, before any native method can be called. If
		// loading fails, class initialisation throws UnsatisfiedLinkError.
		System.loadLibrary("pdlconvjni");
	}
	
	// 初期化
	public static native int init(String filedir, String libPath);
	// 開放
	public static native void free();
	// キャンセル設定
	public static native void setIsCancle(int isCancle);
	// コールバック登録
	public static native int setCallback(ConvertListener callback);
	// jpeg変換
	public static native int convertForJpeg(int pdl, String inPath, String outPath, 
			String uuid, String tmpPath, PdlInfo pdlInfo, int quality, 
			boolean isThumbnail, boolean multiResults);
	
	// bmp変換
	public static native int convertForBmp(int pdl, Bitmap bitmap, String outPath, 
			String uuid, String tmpPath, PdlInfo pdlInfo, int quality, 
			boolean isThumbnail, boolean multiResults);
	
	// jpeg変換とLPR送信
	public static native int convertAndLprSendForJpg(int pdl, String inPath, String outPath, 
			String uuid, String tmpPath, PdlInfo pdlInfo, GloriaInfo extInfo, 
			int quality, boolean isThumbnail, boolean multiResults);
	
	// bmp変換とLPR送信
	public static native int convertAndLprSendForBmp(int pdl, Bitmap bitmap, String outPath, 
			String uuid, String tmpPath, PdlInfo pdlInfo, GloriaInfo extInfo, 
			int quality, boolean isThumbnail, boolean multiResults);
	
	// Gloria送信
	public static native int gloriaPdfSend(String path, GloriaInfo extInfo);
	
	// パスワード暗号化処理
	public static native String encryptPassword(String rawPassword, String rawUserId, String dummyKey);

	// PJL取得
	public static native String GetPJL(int custom, long fileSize, String jobName);
	
	// 開始/終了コマンド取得
	public static native String GetStartCommand();
	public static native String GetEndCommand();

	
}
