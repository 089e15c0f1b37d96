/*
 * Shows the device settings preference screen, with its values stored in the "homePrefs" shared
 * preferences file and its layout taken from device_setting. On each resume, the
 * forced-registration checkbox is reset from the value HomeSetting reports.
 */
package com.velralio.smartprint.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.setting.HomeSetting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceSettingActivity extends BasePreferenceActivity {

	/** logger */
	private static final Logger logger = LoggerFactory.getLogger(DeviceSettingActivity.class);
	private HomeSetting hSetting;
	private CheckBoxPreference checkboxForcedRegist;
	private PreferenceManager prefManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.trace("onCreate(Bundle) - start");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_setting_layout);

		// 画面タイトル設定
		TextView title = (TextView) findViewById(R.id.title_view);
		title.setText(R.string.HOME_SCN_OTHER);

		this.hSetting = new HomeSetting();

		// PreferenceManagerの取得
		prefManager = getPreferenceManager();
		// The preferences name must be set before the XML is loaded, so that the preferences read
		// and write "homePrefs".
		prefManager.setSharedPreferencesName("homePrefs");
		this.addPreferencesFromResource(R.xml.device_setting);

		logger.trace("onCreate(Bundle) - end");
	}

	@Override
	protected void onResume() {
		logger.trace("onResume() - start");

		super.onResume();

		// Runs on every resume, not only at creation, so the checkbox is refreshed each time the
		// screen returns to the front.
		createJobTypePreference();

		logger.trace("onResume() - end");
	}

	/**
	 * Sets up the forced registration checkbox from the home setting.
	 */
	private void createJobTypePreference() {
		logger.trace("createJobTypePreference() - start");

		// The key must name a CheckBoxPreference in device_setting, because the result is cast to
		// that type and then used directly.
		this.checkboxForcedRegist = (CheckBoxPreference) this
				.findPreference("checkboxForcerdRegist");
		boolean forcedRegist = hSetting.getForcedRegist();
		this.checkboxForcedRegist.setChecked(forcedRegist);
		logger.trace("createJobTypePreference() - end");
	}
}
