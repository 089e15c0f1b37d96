/*
 * Base for the preference screens. It does the same ViewManager registration, SD card dialog and
 * SD card measuring as BaseActivity, and also sets the custom title layout itself. setTwoColor
 * decides whether two-color printing may be offered and trims the color list preference to match.
 * The one-argument form derives the flag from settings, locale and the saved preview device, and
 * the two-argument form applies it to the entries and the chosen value.
 */
package com.velralio.smartprint.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import com.velralio.smartprint.R;
import com.velralio.smartprint.print.DeviceInfo;
import com.velralio.smartprint.setting.ColorListPreference;
import com.velralio.smartprint.setting.HomeSetting;
import com.velralio.smartprint.util.DataManager;
import com.velralio.smartprint.util.ViewManager;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasePreferenceActivity extends UpdateDbPreferenceActivity {
    private final static Logger logger = LoggerFactory.getLogger(BasePreferenceActivity.class);

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.trace("onCreate(Bundle) - start"); //$NON-NLS-1$

        // Here the feature is requested before super.onCreate and the title layout is set right
        // after, so subclasses need not call setFeatureInt.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_text_view_webpage);
        
        ViewManager.getInstance().addActivity(this);
        DataManager.getInstance().createSDCardDialog(this, R.string.USB_CONN);

        logger.trace("onCreate(Bundle) - end"); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        logger.trace("onNewIntent(Intent) - start"); //$NON-NLS-1$

        super.onNewIntent(intent);
        DataManager.getInstance().createSDCardDialog(this, R.string.USB_CONN);

        logger.trace("onNewIntent(Intent) - end"); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * @see com.velralio.smartprint.activity.UpdateDbActivity#onResume()
     */
    @Override
    protected void onResume() {
        logger.trace("onResume() - start"); //$NON-NLS-1$

        super.onResume();
        DataManager.getInstance().measureSDCard();

        logger.trace("onResume() - end"); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        logger.trace("onDestroy() - start"); //$NON-NLS-1$

        super.onDestroy();
        ViewManager.getInstance().removeActivity(this);

        logger.trace("onDestroy() - end"); //$NON-NLS-1$
    }

    /**
     * ２色のプレビュー対応
     * 
     * @param preference
     */
    protected void setTwoColor(PreferenceManager preference) {
        logger.trace("setTwoColor(PreferenceManager) - start"); //$NON-NLS-1$

        // Two-color stays on only if HomeSetting enables it, the default language is Japanese, and
        // the saved preview_device has rpcs == 1. Example: flag on, language "ja" and rpcs 1 give
        // true, while a missing device or rpcs 0 gives false.
        boolean twoColor = new HomeSetting().getTwoColor();
        if (twoColor) {
            String lang = Locale.getDefault().getLanguage();
            // Locale.JAPAN and Locale.JAPANESE both have the language "ja", so the two tests
            // accept the same value.
            if (Locale.JAPAN.getLanguage().equals(lang) || Locale.JAPANESE.getLanguage().equals(lang)) {
                twoColor = true;
            } else {
                twoColor = false;
            }
        }
        if (twoColor) {
            DeviceInfo deviceInfo = DeviceInfo.loadDefaultDevice("preview_device");
            if (deviceInfo == null) {
                twoColor = false;
            } else if (deviceInfo.rpcs == 1) {
                twoColor = true;
            } else {
                twoColor = false;
            }
        }
        setTwoColor(preference, twoColor);

        logger.trace("setTwoColor(PreferenceManager) - end"); //$NON-NLS-1$
    }

    /**
     * @param preference
     * @param twoColor
     */
    protected void setTwoColor(PreferenceManager preference, boolean twoColor) {
        logger.trace("setTwoColor(PreferenceManager, boolean) - start"); //$NON-NLS-1$

        ColorListPreference colorPreference = (ColorListPreference) preference.findPreference("color");
        CharSequence[] colorEntries = getResources().getStringArray(R.array.print_setting_print_color);
        CharSequence[] colorEntryValues = getResources().getStringArray(R.array.print_setting_print_color_value);

        CharSequence[] newEntries;
        CharSequence[] newEntryValues;
        String newValue;
        if (twoColor) {
            newEntries = colorEntries;
            newEntryValues = colorEntryValues;
            // Each mode keeps its own stored choice, under TWO_COLOR_ON or TWO_COLOR_OFF; "-1"
            // means nothing is stored.
            newValue = preference.getSharedPreferences().getString("TWO_COLOR_ON", "-1");
        } else {
            // Without two-color only the first two entries and values are kept, so both arrays
            // need at least two items.
            newEntries = new String[2];
            newEntryValues = new String[2];
            newEntries[0] = colorEntries[0];
            newEntries[1] = colorEntries[1];
            newEntryValues[0] = colorEntryValues[0];
            newEntryValues[1] = colorEntryValues[1];
            newValue = preference.getSharedPreferences().getString("TWO_COLOR_OFF", "-1");
        }
        // With no stored choice the general color value is used, defaulting to "0". In the trimmed
        // list anything other than "0" or "1" falls back to "0"; for example, a stored "2" becomes
        // "0".
        if ("-1".equals(newValue)) {
            newValue = preference.getSharedPreferences().getString("color", "0");
            if (!twoColor && !"1".equals(newValue) && !"0".equals(newValue)) {
                newValue = "0";
            }
        }
        colorPreference.setEntries(newEntries);
        colorPreference.setEntryValues(newEntryValues);
        colorPreference.setNewValue(newValue);
        
        logger.trace("setTwoColor(PreferenceManager, boolean) - end"); //$NON-NLS-1$
    }
}
