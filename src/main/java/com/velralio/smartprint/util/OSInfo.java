/*
 * Snapshot of device information taken when an instance is built: manufacturer, model, OS release
 * and SDK level from Build, the supported ABIs, and the display name of the device owner's
 * contacts profile. The getters only return these stored values.
 */
package com.velralio.smartprint.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;

import com.velralio.smartprint.MyApplication;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 実行されたOSの情報を保持するためのクラスです。
 * 
 * 
 */
public class OSInfo {
	private final static Logger logger = LoggerFactory.getLogger(OSInfo.class);

	private String mManufacturer = Build.MANUFACTURER;
	private String mModel = Build.MODEL;
	private String mOSVersion = Build.VERSION.RELEASE;
	private int mSDKVersion = Build.VERSION.SDK_INT;
	/**
	 * ABIs in the order Build reports them; the getter returns this list itself, so a caller's
	 * changes show up in the instance.
	 */
	private ArrayList<String> mSupportedABIS = new ArrayList<>();
	private String mUserName = null;

	/**
	 * コンストラクタ。
	 *
	 */
	public OSInfo() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mSupportedABIS.addAll(Arrays.asList(Build.SUPPORTED_ABIS));
		} else {
			// Before Lollipop only the two legacy CPU_ABI fields exist, so exactly two entries are
			// added.
			mSupportedABIS.add(Build.CPU_ABI);
			mSupportedABIS.add(Build.CPU_ABI2);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Context applicationContext = MyApplication.getInstance()
					.getApplicationContext();
			Cursor cursorProfile = null;
			// Without permission to read the profile the query throws SecurityException; it is
			// swallowed and mUserName stays null.
			try {
				cursorProfile = applicationContext.getContentResolver().query(
						ContactsContract.Profile.CONTENT_URI, null, null, null,
						null);
			} catch (SecurityException e) {
				// ignore
			}
			if (cursorProfile != null) {
				if (cursorProfile.moveToFirst()) {
					int indexDisplayName = cursorProfile
							.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME);
					// getColumnIndex returns -1 when the cursor lacks the column; that case, like
					// an empty profile, leaves mUserName null.
					if (indexDisplayName != -1) {
						mUserName = cursorProfile.getString(indexDisplayName);
					}
				}
				// The cursor is closed whether or not a name was found.
				cursorProfile.close();
			}
		}
	}

	/**
	 * 製造者タグの値を返します。
	 *
	 * @return 製造者タグ
	 */
	public String getManufacturer() {
		return mManufacturer;
	}

	/**
	 * モデルタグの値を返します。
	 *
	 * @return モデルタグ値
	 */
	public String getModel() {
		return mModel;
	}

	/**
	 * OSバージョンタグの値を返します。
	 *
	 * @return OSバージョンタグの値
	 */
	public String getOSVersion() {
		return mOSVersion;
	}

	/**
	 * SDKバージョンタグの値を返します。
	 *
	 * @return SDKバージョンタグの値
	 */
	public int getSDKVersion() {
		return mSDKVersion;
	}

	/**
	 * ABIバージョンタグの値を返します。
	 *
	 * @return ABIバージョンタグの値
	 */
	public ArrayList<String> getSupportedABIS() {
		return mSupportedABIS;
	}

	/**
	 * 端末プロフィールのユーザ名を取得します。
	 *
	 * @return 端末プロフィールのユーザ名
	 */
	public String getUserName() {
		return mUserName;
	}
}
