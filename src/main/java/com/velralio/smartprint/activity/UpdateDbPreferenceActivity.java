/*
 * Same upgrade-on-return logic as UpdateDbActivity, for screens that must extend
 * PreferenceActivity and so cannot also extend that base class. onStop clears isActive when the
 * package's process is not at foreground importance. The following onResume restores the flag and
 * runs UpgradeDbUtil.upgradeDb with DeviceInfo.version on a background thread. Each instance keeps
 * its own flag, so only a screen that was itself stopped while the app went to the background
 * triggers an upgrade when it resumes.
 */
package com.velralio.smartprint.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.preference.PreferenceActivity;

import com.velralio.smartprint.print.DeviceInfo;
import com.velralio.smartprint.util.UpgradeDbUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * データベース更新機能を提供する抽象PreferenceActivityです。
 *
 */
public abstract class UpdateDbPreferenceActivity extends PreferenceActivity {

	private static final Logger logger = LoggerFactory
			.getLogger(UpdateDbPreferenceActivity.class);

	/**
	 * アプリケーションが起動状態か否かを保持する変数です。
	 */
	private boolean isActive = true;

	@Override
	protected void onResume() {
		logger.trace("onResume() - start");
		super.onResume();
		if (!this.isActive) {
			// Reset first, so each return to the foreground starts the upgrade at most once.
			this.isActive = true;
			(new Thread(new Runnable() {
				@Override
				public void run() {
					logger.trace("$Runnable.run() - start");
					new UpgradeDbUtil(DeviceInfo.version)
							.upgradeDb();
					logger.trace("$Runnable.run() - end");
				}
			})).start();
		}
		logger.trace("onResume() - end");
	}

	@Override
	protected void onStop() {
		logger.trace("onStop() - start");
		super.onStop();
		if (!isAppOnForeground()) {
			this.isActive = false;
			// The flag is logged here at stop, whereas the Activity variant logs it on resume.
			logger.info("isActive=" + isActive);
		}
		logger.trace("onStop() - end");
	}

	/*
	 * アプリケーションがForeground状態かどうかを判断するメソッドです。
	 */
	private boolean isAppOnForeground() {
		logger.trace("isAppOnForeground() - start");
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// No process list means the app is treated as not in the foreground.
		if (appProcesses == null) {
			logger.trace("isAppOnForeground() - end");
			return false;
		}
		for (RunningAppProcessInfo appProcess : appProcesses) {
			// Foreground means exactly IMPORTANCE_FOREGROUND; a process that is visible but at a
			// lower importance counts as background.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				logger.trace("isAppOnForeground() - end");
				return true;
			}
		}
		logger.trace("isAppOnForeground() - end");
		return false;
	}

}
