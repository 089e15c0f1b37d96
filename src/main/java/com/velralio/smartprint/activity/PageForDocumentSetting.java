/*
 * Shows the page-range (From/To) preference screen for document printing, stored in the
 * "previewPrefs" shared preferences. onCreate binds the preference manager to that file before
 * inflating the XML. onResume looks up the "from" and "to" entries, shows the current values from
 * PrintPreviewSetting as their summaries, and attaches click listeners that preselect the edit
 * text.
 */
package com.velralio.smartprint.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.setting.EditTextPreferenceForFrom;
import com.velralio.smartprint.setting.EditTextPreferenceForTo;
import com.velralio.smartprint.setting.PrintPreviewSetting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageForDocumentSetting extends BasePreferenceActivity {

	private static final Logger logger = LoggerFactory
			.getLogger(PageForDocumentSetting.class);

    private PreferenceManager prefManager;
    private EditTextPreferenceForFrom prefFrom;
    private EditTextPreferenceForTo prefTo;
    private PrintPreviewSetting preSetting;

	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.trace("onCreate(Bundle) - start");

		super.onCreate(savedInstanceState);

        //印刷設定を読み込む
        preSetting = new PrintPreviewSetting();

        //PreferenceManagerのオブジェクトを呼び出す
        prefManager = getPreferenceManager();
        //使用するSharedPreferencesの名前を指定する
        prefManager.setSharedPreferencesName("previewPrefs");
        //リソースからPreference描画を追加する
        this.addPreferencesFromResource(R.xml.pages_for_document_setting);
        //タイトルを決める
        ((TextView)findViewById(R.id.title_view)).setText(R.string.HOME_SCN_PREF);

		logger.trace("onCreate(Bundle) - end");
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		logger.trace("onResume() - start");

		super.onResume();

		// 「Fromの設定」のリスナ登録
		prefFrom = (EditTextPreferenceForFrom)prefManager.findPreference("from");
		// Summaries are refreshed on every resume. This relies on onCreate having created
		// preSetting and inflated the "from" key that this cast expects.
		prefFrom.setSummary(preSetting.getFromForPage());
		prefFrom.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				logger.trace("$OnPreferenceClickListener.onPreferenceClick(Preference) - start");

				// Selecting all existing text in the field means typing replaces the old page
				// number instead of appending to it. Returning true marks the click as handled.
				prefFrom.getEditText().selectAll();

				logger.trace("$OnPreferenceClickListener.onPreferenceClick(Preference) - end");
				return true;
			}
		});


		// 「Toの設定」のリスナ登録
		prefTo = (EditTextPreferenceForTo)prefManager.findPreference("to");
		prefTo.setSummary(preSetting.getToForPage());
		prefTo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				logger.trace("$OnPreferenceClickListener.onPreferenceClick(Preference) - start");

				prefTo.getEditText().selectAll();

				logger.trace("$OnPreferenceClickListener.onPreferenceClick(Preference) - end");
				return true;
			}
		});

		logger.trace("onResume() - end");
	}
}
