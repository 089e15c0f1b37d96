/*
 * Shows the authentication settings screen, stored in the shared preferences file homePrefs. On
 * every resume it fills the summaries for user code, login name and password from HomeSetting,
 * masking the password. It also sets which entries are editable from the checkbox: checked enables
 * login name and password and disables user code, and unchecked does the reverse. A change
 * listener on the checkbox applies the same switch as the user toggles it.
 */
package com.velralio.smartprint.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.setting.HomeSetting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationSettingActivity extends BasePreferenceActivity {
    private final static Logger logger = LoggerFactory
            .getLogger(AuthenticationSettingActivity.class);
    private Preference userCode;
    private Preference loginName;
    private Preference loginPassword;
    private PreferenceManager prefManager;
    private HomeSetting hSetting;
    private CheckBoxPreference checkboxAuther;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.trace("onCreate(Bundle) - start"); //$NON-NLS-1$

        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_setting_layout);
        TextView title = (TextView) findViewById(R.id.title_view);
        title.setText(R.string.PROPERTY_AUTHORIZATION);
        this.hSetting = new HomeSetting();
        this.prefManager = getPreferenceManager();
        // Must be set before addPreferencesFromResource so the loaded preferences read and write
        // homePrefs instead of the default file.
        this.prefManager.setSharedPreferencesName("homePrefs");
        addPreferencesFromResource(R.xml.authorization_setting);

        logger.trace("onCreate(Bundle) - end"); //$NON-NLS-1$
    }

    @Override
    protected void onResume() {
        logger.trace("onResume() - start"); //$NON-NLS-1$

        super.onResume();
        // Runs on each resume, so the summaries are re-read and the listener replaced every time
        // the screen comes back.
        createJobTypePreference();

        logger.trace("onResume() - end"); //$NON-NLS-1$
    }

    /**
     * 認証設定画面の生成
     */
    private void createJobTypePreference() {
        logger.trace("createJobTypePreference() - start"); //$NON-NLS-1$

        this.userCode = this.prefManager.findPreference("userCode");
        this.loginName = this.prefManager.findPreference("loginName");
        this.loginPassword = this.prefManager.findPreference("loginPassword");

        this.loginPassword.setSummary(this.summaryForPWD(this.hSetting.getLoginPassword()));
        this.userCode.setSummary(this.hSetting.getUserCode());
        this.loginName.setSummary(this.hSetting.getLoginName());

        this.checkboxAuther = (CheckBoxPreference) findPreference("checkboxAuther");
        boolean checkboxAutherFlag = this.hSetting.getAuther();
        checkboxAuther.setChecked(checkboxAutherFlag);
        if (checkboxAutherFlag) {
            this.userCode.setEnabled(false);
            this.loginName.setEnabled(true);
            this.loginPassword.setEnabled(true);
        } else {
            this.userCode.setEnabled(true);
            this.loginName.setEnabled(false);
            this.loginPassword.setEnabled(false);
        }
        this.checkboxAuther.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                logger.trace("$OnPreferenceChangeListener.onPreferenceChange(Preference, Object) - start"); //$NON-NLS-1$

                if ((Boolean) newValue) {
                    AuthenticationSettingActivity.this.userCode.setEnabled(false);
                    AuthenticationSettingActivity.this.loginName.setEnabled(true);
                    AuthenticationSettingActivity.this.loginPassword.setEnabled(true);
                } else {
                    AuthenticationSettingActivity.this.userCode.setEnabled(true);
                    AuthenticationSettingActivity.this.loginName.setEnabled(false);
                    AuthenticationSettingActivity.this.loginPassword.setEnabled(false);
                }

                logger.trace("$OnPreferenceChangeListener.onPreferenceChange(Preference, Object) - end"); //$NON-NLS-1$
                // Returning true lets the preference store the new checked value.
                return true;
            }
        });

        logger.trace("createJobTypePreference() - end"); //$NON-NLS-1$
    }

    /**
     * Builds one '*' per character, e.g. "abc" gives "***"; null or empty gives an empty string.
     */
    private String summaryForPWD(String pwd) {
        logger.trace("summaryForPWD(String) - start"); //$NON-NLS-1$

        int pwdSize = 0;
        if (null != pwd && !"".equals(pwd)) {
            pwdSize = pwd.length();
        }
        StringBuilder strBuilder = new StringBuilder();
        for (int i = 0; i < pwdSize; i++) {
            strBuilder.append("*");
        }
        String returnString = strBuilder.toString();
        logger.trace("summaryForPWD(String) - end"); //$NON-NLS-1$
        return returnString;
    }

}
