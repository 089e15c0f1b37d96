/*
 * Moves print settings between an incoming Bundle, the preview preference store and the preference
 * screen. setControllerPrintSetting writes the bundle's integer print options into
 * PrintPreviewSetting, creating defaults first if its file is missing, limits the staple choice by
 * duplex mode, and returns a ControllerPrintSetting carrying the bundle's job and login
 * credentials. setStaple narrows a staple list preference to the choices for the duplex mode and
 * resets a stored value that is no longer offered. summaryForPWD masks text with asterisks.
 */
package com.velralio.smartprint.util;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;
import com.velralio.smartprint.setting.ControllerPrintSetting;
import com.velralio.smartprint.setting.MyListPreference;
import com.velralio.smartprint.setting.PrintPreviewSetting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingUtil {
    private static final Logger logger = LoggerFactory.getLogger(SettingUtil.class);

    /**
     * Set controller print setting.
     *
     * @param bundle the Bundle
     * @return the ControllerPrintSetting
     */
    public static ControllerPrintSetting setControllerPrintSetting(Bundle bundle) {
        // Missing int keys read as 0, missing strings as null and a missing boolean as false, and
        // those defaults are stored as they are. Each int is stored as its decimal string.
        logger.trace("setControllerPrintSetting(Bundle) - start");

        ControllerPrintSetting controllerPrintSetting = null;
        // set print intent param
        int color = bundle.getInt("print_param_color");
        logger.info("getIntentData --> printColor : " + color);
        int copies = bundle.getInt("print_param_copies");
        logger.info("getIntentData --> copies : " + copies);
        int duplex = bundle.getInt("print_param_duplex");
        logger.info("getIntentData --> duplex : " + duplex);
        int orientation = bundle.getInt("print_param_orientation");
        logger.info("getIntentData --> orientation : " + orientation);
        int paperSize = bundle.getInt("print_param_paper_size");
        logger.info("getIntentData --> paperSize : " + paperSize);

        PrintPreviewSetting dialog = new PrintPreviewSetting();
        // Default preview settings are written only when the preferences file does not exist yet,
        // and the setters below then overwrite the print fields.
        if (!dialog.getPreviewPrefsFile().exists()) {
            dialog.setPreviewSetting();
        }
        dialog.setPrintColor(String.valueOf(color));
        dialog.setCopies(String.valueOf(copies));
        dialog.setDuplex(String.valueOf(duplex));
        dialog.setOrientation(String.valueOf(orientation));
        dialog.setPaperSize(String.valueOf(paperSize));

        int layout = bundle.getInt("print_param_page_layout");
        int staple = bundle.getInt("print_param_staple");
        int startPage = bundle.getInt("print_param_set_printed_page_range_start_page");
        int endPage = bundle.getInt("print_param_set_printed_page_range_end_page");
        dialog.setLayout(String.valueOf(layout));
        dialog.setFromForPage(String.valueOf(startPage));
        dialog.setToForPage(String.valueOf(endPage));
        // Staple is checked against duplex. With duplex 1 only 0, 1 and 3 are kept, and with
        // duplex 2 only 0, 1, 2 and 4; anything else becomes 0. For example, staple 2 with duplex
        // 1 is stored as "0". Any other duplex value keeps staple unchanged.
        if (duplex == 1) {
            // 片面用
            if (staple != 0 && staple != 1 && staple != 3) {
                staple = 0;
            }
        } else if (duplex == 2){
            // 両面用
            if (staple != 0 && staple != 1 && staple != 2 && staple != 4) {
                staple = 0;
            }
        }
        dialog.setStaple(String.valueOf(staple));

        int jobType = bundle.getInt("print_param_job_type");
        logger.info("printIntentData --> jobType : " + jobType);
        dialog.setJobType(String.valueOf(jobType));
        // set controller print setting.
        controllerPrintSetting = new ControllerPrintSetting();
        String user = bundle.getString("print_param_job_type_user");
        controllerPrintSetting.setUsername(user);
        String password = bundle.getString("print_param_job_type_password");
        controllerPrintSetting.setPassword(password);
        boolean authorize = bundle.getBoolean("property_param_authorize");
        logger.info("printIntentData --> authorize : " + authorize);
        controllerPrintSetting.setAuthorize(authorize);
        String loginUsername = bundle.getString("property_param_login_user_name");
        controllerPrintSetting.setLoginUsername(loginUsername);
        String loginPassword = bundle.getString("property_param_password");
        controllerPrintSetting.setLoginPassword(loginPassword);
        String userCode = bundle.getString("property_param_user_code");
        controllerPrintSetting.setUserCode(userCode);

        logger.trace("setControllerPrintSetting(Bundle) - end");
        return controllerPrintSetting;
    }

    /**
     * set Preview Preference MyListPreference "staple"
     *
     * @param manager
     */
    public static void setStaple(PreferenceManager manager, int dupulex) {
        // Does nothing when there is no "staple" preference. Choices are picked by position, and
        // indices up to 5 of the value array are read, so the value array needs at least six items
        // in the same order as the entries. Duplex 1 offers positions 0, 1 and 4 and resets a
        // stored value at 2, 3 or 5 to position 0's value. Duplex 2 offers positions 0 to 3 and
        // resets 4 or 5. Any other duplex shows the full list.
        logger.trace("setStaple(PreferenceManager, int) - start");

        MyListPreference staple = (MyListPreference) manager.findPreference("staple");
        if (staple == null) {
            logger.trace("setStaple(PreferenceManager, int) - end");
            return;
        }
        CharSequence[] entries;
        CharSequence[] entryValues;
        CharSequence[] tempEntries = MyApplication.getInstance().getResources()
                .getStringArray(R.array.print_setting_staple);
        CharSequence[] tempEntryValues = MyApplication.getInstance().getResources()
                .getStringArray(R.array.print_setting_staple_value);
        // Falls back to "0" when nothing is stored yet.
        String value = manager.getSharedPreferences().getString("staple", "0");

        if (dupulex == 1) {
            // 片面用
            entries = new String[3];
            entryValues = new String[3];
            entries[0] = tempEntries[0];
            entries[1] = tempEntries[1];
            entries[2] = tempEntries[4];
            entryValues[0] = tempEntryValues[0];
            entryValues[1] = tempEntryValues[1];
            entryValues[2] = tempEntryValues[4];
            if (value.equals(tempEntryValues[2]) || value.equals(tempEntryValues[3]) || value.equals(tempEntryValues[5])) {
                value = tempEntryValues[0].toString();
            }
        } else if (dupulex == 2){
            // 両面用
            entries = new String[4];
            entryValues = new String[4];
            entries[0] = tempEntries[0];
            entries[1] = tempEntries[1];
            entries[2] = tempEntries[2];
            entries[3] = tempEntries[3];
            entryValues[0] = tempEntryValues[0];
            entryValues[1] = tempEntryValues[1];
            entryValues[2] = tempEntryValues[2];
            entryValues[3] = tempEntryValues[3];
            if (value.equals(tempEntryValues[4]) || value.equals(tempEntryValues[5])) {
                value = tempEntryValues[0].toString();
            }
        } else {
            entries = tempEntries;
            entryValues = tempEntryValues;
        }
        staple.setEntries(entries);
        staple.setEntryValues(entryValues);
        staple.setValue(value);
        // The summary shows the label that belongs to the selected value.
        staple.setSummary(staple.getEntry());

        logger.trace("setStaple(PreferenceManager, int) - end");
    }

    /**
     * summaryForPWD get '*' String according to text length.
     *
     * @param text the text
     * @return return '*' String
     */
    public static String summaryForPWD(String text) {
        // Null or empty text gives an empty string. Otherwise one '*' is added per UTF-16 unit, so
        // "abc" becomes "***".
        logger.trace("summaryForPWD(String) - start");
        int len = 0;
        if (text != null && !"".equals(text)) {
            len = text.length();
        }
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<len; i++)
        {
            sb.append("*");
        }
        String returnString = sb.toString();
        logger.trace("summaryForPWD(String) - end");
        return returnString;
    }
}
