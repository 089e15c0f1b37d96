/*
 * A list preference for the duplex choice. Whenever its value is set, it reads the duplex setting
 * back from the settings object for its preferences file and passes it to SettingUtil.setStaple.
 * When the dialog closes, it shows the chosen entry as its summary.
 */
package com.velralio.smartprint.setting;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.velralio.smartprint.util.SettingUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 両面印刷設定の選択リスト項目クラス
 */
public class DuplexListPreference extends ListPreference {

	private static final Logger logger = LoggerFactory.getLogger(DuplexListPreference.class);

	public DuplexListPreference(Context context) {
		super(context);
	}

	public DuplexListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setValue(String value) {
		logger.trace("setValue(String) - start");

		// The new value is stored first, so it is in place before the duplex setting is read back.
		super.setValue(value);

		// リストの値が変化したら両面設定に応じてステープル設定を更新する
		logger.info("value = " + value);
		
		// Stays 0 when the preferences file is neither "previewPrefs" nor "homePrefs", and
		// setStaple is still called with that 0.
		int duplex = 0;
		
		if("previewPrefs".equals(getPreferenceManager().getSharedPreferencesName())){
			PrintPreviewSetting previewSetting = new PrintPreviewSetting();
			duplex = previewSetting.getDuplex();
		}
		else if("homePrefs".equals(getPreferenceManager().getSharedPreferencesName())){
			HomeSetting homeSetting = new HomeSetting();
			duplex = homeSetting.getDuplex();
		}
		
		SettingUtil.setStaple(getPreferenceManager(),duplex);

		logger.trace("setValue(String) - end");
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		logger.trace("onDialogClosed(boolean) - start");

		super.onDialogClosed(positiveResult);

		// getEntry gives the label for the current value, so the summary shows the label rather
		// than the stored value.
		setSummary(this.getEntry());

		logger.trace("onDialogClosed(boolean) - end");
	}

}
