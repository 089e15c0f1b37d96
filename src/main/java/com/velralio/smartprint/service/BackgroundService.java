/*
 * Runs as a started service that watches for the screen turning off or system dialogs closing. On
 * either broadcast it marks the application as in the background and stops itself. The receiver is
 * registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
 * service.
 */
package com.velralio.smartprint.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.velralio.smartprint.AppState;
import com.velralio.smartprint.MyApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackgroundService extends Service {
	private static final Logger logger = LoggerFactory.getLogger(BackgroundService.class);

	private BroadcastReceiver mActionScreenOffBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			logger.trace("$BroadcastReceiver.onReceive(Context, Intent) - start");

			// Both actions are handled the same way, because the intent is never inspected.
			MyApplication app = MyApplication.getInstance();
			app.setAppState(AppState.BACK_GROUND, null);
			// サービスの終了
			stopSelf();

			logger.trace("$BroadcastReceiver.onReceive(Context, Intent) - end");
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		logger.trace("onBind(Intent) - start");

		// パブリックメソッドの呼び出しは未サポート
		logger.trace("onBind(Intent) - end");
		// Returning null refuses binding, so the service can only be started.
		return null;
	}

	@Override
	public void onCreate() {
		logger.info("onCreate() - start");

		super.onCreate();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// 画面オフの検知を開始
		registerReceiver(mActionScreenOffBroadcastReceiver, intentFilter);

		logger.trace("onCreate() - end");
	}

	@Override
	public void onDestroy() {
		logger.info("onDestroy() - start");

		// 画面オフの検知を終了
		unregisterReceiver(mActionScreenOffBroadcastReceiver);
		super.onDestroy();

		logger.trace("onDestroy() - end");
	}
}
