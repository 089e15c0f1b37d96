/*
 * Edits scan settings in one of two modes, chosen by the FromActivityName extra. When opened from
 * HomeActivity, it works on the scanPrefsTemp preferences and shows the chosen or default scanner.
 * It also offers a scan button that opens ScanPreviewActivity once the scanner is known to support
 * scanning. When opened from anywhere else, it works on scanPrefs and hides that button. In the
 * HomeActivity mode each onResume refreshes the scanner entry, resets scanner and settings once
 * while isFirstScanSettingTemp is set, and passes the stored scanner to
 * ScanSettingController.update.
 */
package com.velralio.smartprint.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;
import com.velralio.smartprint.print.DeviceInfo;
import com.velralio.smartprint.scan.ScanUtil;
import com.velralio.smartprint.setting.scan.ScanSettingController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * スキャン設定画面。
 */
public class ScanSettingActivity extends BasePreferenceActivity {
	private final static Logger logger = LoggerFactory.getLogger(ScanSettingActivity.class);

	/**
	 * Resolved once when the class is loaded. It is also the default for a missing scannerName,
	 * meaning no scanner is chosen.
	 */
	private static final String MFP_UNREGISTTERED = MyApplication.getInstance().getString(R.string.MFPSEARCH_ITEM_NOPRINTER);

	/** スキャン設定コントローラ。 */
	private ScanSettingController mSettingController;
	/** スキャナ設定画面を起動したActivity判定フラグ。 */
	private boolean mIsScanReadActivity;
	/** 共有設定のスキャナ毎のプリファレンス。 */
	private PreferenceScreen mScanner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.trace("onCreate(Bundle) - start");

		super.onCreate(savedInstanceState);
		TextView title = (TextView) findViewById(R.id.title_view);
		title.setText(R.string.SCAN_SETTING);
		setContentView(R.layout.scan_setting_layout);
		PreferenceManager prefManager = getPreferenceManager();
		String fromClass = getIntent().getStringExtra("FromActivityName");
		// Only the exact HomeActivity class name selects this mode; a missing extra gives false.
		mIsScanReadActivity = HomeActivity.class.getName().equals(fromClass);
		if (mIsScanReadActivity) {
			// ホーム画面からの遷移
			prefManager.setSharedPreferencesName("scanPrefsTemp");
			addPreferencesFromResource(R.xml.scan_setting_scanner);
			mSettingController = new ScanSettingController(prefManager, this, true);
			// スキャナをプリファレンスを保持
			mScanner = (PreferenceScreen) prefManager.findPreference("scanner");

			Button btnDoScan = (Button) findViewById(R.id.btn_doScan);
			btnDoScan.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					logger.trace("$OnClickListener.onClick(View) - start");

					// A flag of -1 makes it try the default device first and use that device's
					// scan_supported value. With no default device the flag stays -1 and the
					// not-supported dialog shows. Only a value of 1 opens the preview; the default
					// of 0 also shows the dialog.
					int scannerFlag = getSharedPreferences("scanPrefsTemp", Context.MODE_PRIVATE).getInt(
							"scannerFlag", 0);
					if (scannerFlag == -1) {
						// default scanをセットする
						DeviceInfo deviceInfo = DeviceInfo.loadDefaultDevice("device");
						if (deviceInfo != null) {
							ScanUtil.setDefaultScanner(getSharedPreferences("scanPrefsTemp", Context.MODE_PRIVATE), deviceInfo);
							scannerFlag = deviceInfo.scan_supported;
						}
					}

					if (scannerFlag == 1) {

						Intent intent = new Intent(ScanSettingActivity.this, ScanPreviewActivity.class);
						intent.putExtra("FromActivityName", ScanSettingActivity.class.getName());
						startActivity(intent);
					} else {
						// メッセージ用正方形　ダイアログ
						AlertDialog.Builder builder = new AlertDialog.Builder(ScanSettingActivity.this);
						builder.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");

								dialog.dismiss();

								logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
							}
						});
						AlertDialog scanErrorDialog = builder.create();
						scanErrorDialog.setMessage(getText(R.string.PREF_SCN_SCAN_NOT_SUPPORT));
						scanErrorDialog.show();
					}
					logger.trace("$OnClickListener.onClick(View) - end");
				}
			});

		} else {
			// ホーム画面以外からの遷移
			findViewById(R.id.scanBtnLayout).setVisibility(View.GONE);
			// Other callers edit the persistent scanPrefs file instead of the temporary one.
			prefManager.setSharedPreferencesName("scanPrefs");
			addPreferencesFromResource(R.xml.scan_setting);
			mSettingController = new ScanSettingController(prefManager, this, false);
		}

		logger.trace("onCreate(Bundle) - end");
	}

	@Override
	public void onResume() {
		logger.trace("onResume() - start");

		super.onResume();
		// Only this mode has a scanner entry, so mScanner is touched only here.
		if (mIsScanReadActivity) {
			updateScanner();
			// 一時ファイルから、スキャナIP、スキャナSSIDをとる
			SharedPreferences tempSetting = getSharedPreferences("scanPrefsTemp", Context.MODE_PRIVATE);
			// The flag is cleared and committed before the reset, so resetScanner and
			// mSettingController.reset run only on the first resume after the flag was set.
			if (tempSetting.getBoolean("isFirstScanSettingTemp", false)) {
				SharedPreferences.Editor editor = getSharedPreferences("scanPrefsTemp", Context.MODE_PRIVATE).edit();
				editor.putBoolean("isFirstScanSettingTemp", false);
				editor.commit();

				resetScanner();
				mSettingController.reset();
			}

			// Runs after any reset, so update sees the address and SSID that
			// ScanUtil.setDefaultScanner may have just stored.
			mSettingController.update(DeviceInfo.loadDeviceInfo(tempSetting.getString("scannerIpAddress", ""), //
					tempSetting.getString("scannerSSID", "")));
		}

		logger.trace("onResume() - end");
	}

	/**
	 * スキャナプリファレンスを更新します。
	 */
	private void updateScanner() {
		SharedPreferences tempSetting = getSharedPreferences("scanPrefsTemp", Context.MODE_PRIVATE);
		// A missing name reads as the no-printer text, so both an absent and an unregistered
		// scanner lead to resetScanner.
		String scannerName = tempSetting.getString("scannerName", MFP_UNREGISTTERED);

		if (MFP_UNREGISTTERED.equals(scannerName)) {
			// スキャナが選択されていない場合、デフォルトスキャナを検索
			resetScanner();
		} else {
			mScanner.setLayoutResource(R.layout.scanner_pref_layout);
			mScanner.setSummary(scannerName);
		}
	}

	/**
	 * デフォルトスキャナを検索し、スキャナプリファレンスを更新します。
	 */
	private void resetScanner() {
		// With no default device the entry shows the no-scanner layout and text. Otherwise it
		// shows the device name and stores that device as the chosen scanner in scanPrefsTemp.
		DeviceInfo info = DeviceInfo.loadDefaultDevice("device");

		if (info == null) {
			// スキャナ一件もない
			mScanner.setLayoutResource(R.layout.scanner_pref_layout_no_scanner);
			mScanner.setSummary(MFP_UNREGISTTERED);
		} else {
			// スキャナがある場合、デフォルトスキャナを選択
			mScanner.setLayoutResource(R.layout.scanner_pref_layout);
			mScanner.setSummary(info.name);

			ScanUtil.setDefaultScanner(getSharedPreferences("scanPrefsTemp", Context.MODE_PRIVATE), info);
		}
	}
}
