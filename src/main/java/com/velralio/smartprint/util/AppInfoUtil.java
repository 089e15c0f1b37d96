/*
 * Static helpers that read the running app's own package details: its native library directory,
 * taken from the application instance, and its version name, taken from a supplied Context.
 */
package com.velralio.smartprint.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.velralio.smartprint.MyApplication;

/**
 * アプリ情報ユーティリティ。
 *
 */
public class AppInfoUtil {

    /**
     * コンストラクタ。
     *
     * <ul>
     * <li>インスタンス化不可</li>
     * </ul>
     */
    private AppInfoUtil() {
		// インスタンス化不可
    }

    /**
     * ネイティブライブラリファイルが格納されたディレクトリのパスを取得する。
     *
     * @return String ネイティブライブラリファイルが格納されたディレクトリのパス
     */
    public static String getNativeLibraryDir() {
	    String ret = null;
	    // ApplicationInfo.nativeLibraryDir exists from API 9 on, so earlier platforms get null.
	    if (Build.VERSION.SDK_INT >= 9) {
		    ApplicationInfo appInfo = MyApplication.getInstance().getApplicationInfo();
		    ret = appInfo.nativeLibraryDir;
	    }
	    return ret;
    }

    /**
     * アプリケーションバージョンを取得する。
     *
     * @param context Context Context
     * @return String アプリケーションバージョン
     */
    public static String getVersion(Context context) {
		String ret = "";

		// A null context yields the empty string rather than an exception.
		if (context == null) {
		    return ret;
		}

	    try {
	    	// バージョン取得
	    	PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
	    					context.getPackageName(), 0);
	    	// Flags 0 asks for no extra package data. If the lookup throws NameNotFoundException,
	    	// the empty string is returned.
	    	ret = packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException ex) {
	    	// 自身のパッケージなのでここに来ることはない
	    }

	    return ret;
    }

}
