/*
 * Shows the print-settings preference screen, backed by the shared preferences named "homePrefs".
 * When the default locale's language is Japanese, a Japanese preference XML is loaded; only that
 * branch sets up the two-color checkbox. onCreate builds the screen and sets the password summary.
 * onResume reads HomeSetting again each time the screen becomes visible and refreshes the
 * summaries for staple, color, paper, orientation, duplex, tray, paper type, copies, job type,
 * user and two-color. When the job type is 1 and the user or password is empty, back press is held
 * with an alert.
 */
package com.velralio.smartprint.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.setting.EditTextPreferenceForPrintSetting;
import com.velralio.smartprint.setting.HomeSetting;
import com.velralio.smartprint.util.SettingUtil;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preference Screen for Print Settings
 */
public class PrintSettingActivity extends BasePreferenceActivity {

	private static final Logger logger = LoggerFactory.getLogger(PrintSettingActivity.class);

	private PreferenceManager prefManager;
	private EditTextPreferenceForPrintSetting copyPref;
	private Preference userPref;
	private Preference password;
	private String jobType;
	private AlertDialog.Builder bulider;
	private HomeSetting hSetting;
	private CheckBoxPreference checkboxTwoColor;

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		logger.trace("onCreate(Bundle) - start");
		super.onCreate(savedInstanceState);

		TextView title = (TextView) findViewById(R.id.title_view);
		title.setText(R.string.PREF_SCN_TITLE1);
		
		setContentView(R.layout.print_setting_layout);
		
		hSetting = new HomeSetting();
		
		prefManager = getPreferenceManager();
		// The preferences file name must be set before addPreferencesFromResource, so that the
		// inflated preferences read and write homePrefs.
		prefManager.setSharedPreferencesName("homePrefs");

		String langage = Locale.getDefault().getLanguage();
		// Either Japanese check selects the jp resource. Only that resource is expected to provide
		// the checkboxTwoColor preference used in createJobTypePreference.
		if (Locale.JAPANESE.getLanguage().equals(langage) || Locale.JAPAN.getLanguage().equals(langage)) {
			addPreferencesFromResource(R.xml.home_setting_jp);
		} else {
			addPreferencesFromResource(R.xml.home_setting);
		}
		
		// password
		Preference password = prefManager.findPreference("password");
		// The summary comes from SettingUtil.summaryForPWD rather than the stored password text.
		password.setSummary(SettingUtil.summaryForPWD(hSetting.getPassword()));
		this.password = password;
		logger.trace("onCreate(Bundle) - end");
	}

	@SuppressWarnings("deprecation")
	protected void onResume() {
		logger.trace("onResume() - start");
		super.onResume();

		// staple option 
		SettingUtil.setStaple(prefManager, hSetting.getDuplex());
		
		// staple
		Preference staple = prefManager.findPreference("staple");
		staple.setSummary(hSetting.getPropertyText(R.array.print_setting_staple));
		
		// color
		Preference color = prefManager.findPreference("color");
		color.setSummary(hSetting.getPropertyText(R.array.print_setting_print_color));

		// paper size
		Preference paperSize = prefManager.findPreference("paperSize");
		paperSize.setSummary(hSetting.getPropertyText(R.array.print_setting_paper_size));

		// orientation
		Preference orientation = prefManager.findPreference("orientation");
		orientation.setSummary(hSetting.getPropertyText(R.array.print_setting_orientation));
		
		// duplex
		Preference duplex = prefManager.findPreference("duplex");
		duplex.setSummary(hSetting.getPropertyText(R.array.print_setting_duplex));

		// tray
		Preference tray = prefManager.findPreference("tray");
		tray.setSummary(hSetting.getPropertyText(R.array.print_setting_tray));

		// paperType
		Preference paperType = prefManager.findPreference("paperType");
		paperType.setSummary(hSetting.getPropertyText(R.array.print_setting_paper_type));
		
		// copies
		copyPref = (EditTextPreferenceForPrintSetting) prefManager.findPreference("copies");
		// Copies is numeric; concatenating it with an empty string turns it into the summary text.
		copyPref.setSummary(hSetting.getCopies() + "");
		copyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				logger.trace("$OnPreferenceClickListener.onPreferenceClick(Preference) - start");
				// Selecting all the existing text lets the user type a new count over the old one.
				copyPref.getEditText().selectAll();
				logger.trace("$OnPreferenceClickListener.onPreferenceClick(Preference) - end");
				return true;
			}
		});

		// job type
		createJobTypePreference();

		logger.trace("onResume() - end");
	}

	// job type
	@SuppressWarnings("deprecation")
	private void createJobTypePreference() {
		logger.trace("createJobTypePreference() - start");
		Preference jobTypePref = prefManager.findPreference("jobType");
		// The job type is stored as its display text from the job-type array and used as the
		// summary.
		jobType = hSetting.getPropertyText(R.array.print_setting_job_type);

		jobTypePref.setSummary(jobType);
		this.userPref = prefManager.findPreference("user");
		String langage = Locale.getDefault().getLanguage();

		if (Locale.JAPANESE.getLanguage().equals(langage) || Locale.JAPAN.getLanguage().equals(langage)) {
			// Outside the Japanese branch this stays null, and setTwoColor(false) is called
			// instead, so no checkbox is needed.
			checkboxTwoColor = (CheckBoxPreference) findPreference("checkboxTwoColor");
			boolean twoColor = hSetting.getTwoColor();
			checkboxTwoColor.setChecked(twoColor);
			setTwoColor(twoColor);
			// The listener updates the summary from the new value and returns true, so the change
			// is accepted.
			checkboxTwoColor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					logger.trace("$OnPreferenceChangeListener.onPreferenceChange(Preference, Object) - start");
					setTwoColor((Boolean) newValue);
					logger.trace("$OnPreferenceChangeListener.onPreferenceChange(Preference, Object) - end");
					return true;
				}
			});
		} else {
			setTwoColor(false);
		}
		this.userPref.setSummary(hSetting.getUser());
		logger.trace("createJobTypePreference() - end");
	}
	
	private void setTwoColor(boolean twoColor) {
		logger.trace("setTwoColor(boolean) - start");
		// True only comes from the Japanese branch, where checkboxTwoColor has been assigned.
		// False can arrive when the checkbox does not exist, so that case checks for null.
		if (twoColor) {
			checkboxTwoColor.setSummary(R.string.PREF_SCN_TWO_COLOR_MSG);
		} else {
			if(checkboxTwoColor != null) {
				checkboxTwoColor.setSummary(null);
			}
		}
		// Passes the value on to the two-argument setTwoColor together with prefManager.
		setTwoColor(prefManager,twoColor);
		logger.trace("setTwoColor(boolean) - end");
	}

	/**
	 * check password and login id
	 */
	public void onBackPressed() {
		logger.trace("onBackPressed() - start");
		// Job type 1 blocks leaving the screen while a credential is empty. Both empty gives the
		// ID prompt, only the password empty gives the password prompt, and only the user empty
		// gives the user-ID prompt. Each case returns early, so the screen stays open.
		if (1 == hSetting.getJobType()) {
			if ("".equals(hSetting.getPassword()) && "".equals(hSetting.getUser())) {
				this.createAlertDialog(R.string.PROMPT_ERROR_ID);
				logger.trace("onBackPressed() - end");
				return;
			} else if ("".equals(hSetting.getPassword())) {

				this.createAlertDialog(R.string.PROMPT_ERROR_PWD);
				logger.trace("onBackPressed() - end");
				return;
			} else if ("".equals(hSetting.getUser())) {
				this.createAlertDialog(R.string.PROPERTY_I_USER_ID_NEED);
				logger.trace("onBackPressed() - end");
				return;
			}
		}

		// Reached when the job type is not 1, or when neither the password nor the user equals the
		// empty string.
		super.onBackPressed();
		logger.trace("onBackPressed() - end");
	}

	private void createAlertDialog(int msgID) {
		logger.trace("createAlertDialog(int) - start");
		// A new builder is made on each call, and its OK button only dismisses the dialog.
		bulider = new AlertDialog.Builder(PrintSettingActivity.this);
		bulider.setMessage(getResources().getString(msgID))
				.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");
						dialog.dismiss();
						logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
					}
				}).show();

		logger.trace("createAlertDialog(int) - end");
	}
}
