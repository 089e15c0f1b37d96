/*
 * Builds the photo print settings screen from the "previewPrefs" shared preferences. onCreate only
 * selects that file and sets the title. onResume rebuilds the screen on each visit. It seeds
 * preview settings and preview device data when they are missing, reloads R.xml.photo_setting, and
 * fills each summary from a new PrintPreviewSetting. The printer row falls back to the home
 * setting's printer, and then to a no-printer layout. The paper type row is removed unless the
 * loaded device data has a nonzero gj. Back finishes with a custom transition.
 */
package com.velralio.smartprint.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.print.DeviceInfo;
import com.velralio.smartprint.setting.EditTextPreferenceForPrintSetting;
import com.velralio.smartprint.setting.HomeSetting;
import com.velralio.smartprint.setting.PrintPreviewSetting;
import com.velralio.smartprint.util.SettingUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * core class for PhotoSettingActivity
 * 
 */
public class PhotoSettingActivity extends BasePreferenceActivity {
    /**
     * logger
     */
    private static final Logger logger = LoggerFactory.getLogger(PhotoSettingActivity.class);

    /**
     * print setting object
     */
    private PrintPreviewSetting preSetting;
    /**
     * preference manager
     */
    private PreferenceManager prefManager;
    /**
     * preference screen
     */
    private PreferenceScreen pfs;
    /**
     * edit text preference
     */
    private EditTextPreferenceForPrintSetting copyPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.trace("onCreate(Bundle) - start");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.print_setting_layout);

        // Replaced by a new instance in onResume, which is where the summaries are actually read.
        preSetting = new PrintPreviewSetting();

        // get Preference manager
        prefManager = this.getPreferenceManager();

        // set Preferences File Name
        prefManager.setSharedPreferencesName("previewPrefs");

        // set title
        TextView titleTv = (TextView)findViewById(R.id.title_view);
        titleTv.setText(R.string.HOME_SCN_PREF);

        logger.trace("onCreate(Bundle) - end");
    }

    @Override
    protected void onResume() {
        logger.trace("onResume() - start");

        super.onResume();

        preSetting = new PrintPreviewSetting();

        // Default preview settings are written only when the preview preferences file does not
        // exist yet.
        if (!preSetting.getPreviewPrefsFile().exists()) {
            logger.info("PrintPreviewSetting init.");
            preSetting.setPreviewSetting();
        }

        // When only default device data exists, it is copied into the preview device slot so the
        // lookup below finds preview data.
        if (!DeviceInfo.hasDataForPreviewDeviceTab() && DeviceInfo.hasDataForDeviceTab()) {
            logger.info("PrintPreviewSetting init previewDevice.");
            DeviceInfo.savePreviewDeviceInfo();
        }

        // initialize ParentPreference(photo)
        pfs = (PreferenceScreen)prefManager.findPreference("photo");
        // The old children are removed before the XML is added again; otherwise each resume would
        // add another copy of every preference.
        if (pfs != null) {
            pfs.removeAll();
        }
        // reload file
        addPreferencesFromResource(R.xml.photo_setting);

        // Looked up again because the hierarchy was just re-inflated.
        pfs = (PreferenceScreen)prefManager.findPreference("photo");
        String prePrinter = preSetting.getPrinter();

        logger.info("prePrinter : " + prePrinter);

        setTwoColor(prefManager);

        // Printer choice: the preview printer if set, otherwise the home printer, otherwise a
        // no-printer layout with its message; the empty string means unset.
        if ("".equals(prePrinter)) {
            HomeSetting homeSetting = new HomeSetting();
            String homePrinter = homeSetting.getPrinter();

            if ("".equals(homePrinter)) {
                prefManager.findPreference("printer").setLayoutResource(
                        R.layout.scanner_pref_layout_no_scanner);
                prefManager.findPreference("printer").setSummary(
                        PhotoSettingActivity.this.getText(R.string.MFPSEARCH_ITEM_NOPRINTER));
            } else {
                prefManager.findPreference("printer").setLayoutResource(
                        R.layout.scanner_pref_layout);
                prefManager.findPreference("printer").setSummary(homePrinter);
            }
        } else {
            prefManager.findPreference("printer").setLayoutResource(R.layout.scanner_pref_layout);
            prefManager.findPreference("printer").setSummary(prePrinter);
        }

        // set staple.
        SettingUtil.setStaple(prefManager, preSetting.getDuplex());

        // staple
        prefManager.findPreference("staple").setSummary(
                preSetting.getPropertyText(R.array.print_setting_staple));

        // color
        prefManager.findPreference("color").setSummary(
                preSetting.getPropertyText(R.array.print_setting_print_color));

        // paper size
        prefManager.findPreference("paperSize").setSummary(
                preSetting.getPropertyText(R.array.print_setting_paper_size));

        // orientation
        prefManager.findPreference("orientation").setSummary(
                preSetting.getPropertyText(R.array.print_setting_orientation));

        // duplex
        prefManager.findPreference("duplex").setSummary(
                preSetting.getPropertyText(R.array.print_setting_duplex));

        // tray
        prefManager.findPreference("tray").setSummary(
                preSetting.getPropertyText(R.array.print_setting_tray));

        DeviceInfo deviceInfo;
        // Stays 0 when no device data loads, which removes the paper type row below.
        int supportGj = 0;

        // prefer the preview device data, fall back to the default device data
        if (DeviceInfo.hasDataForPreviewDeviceTab()) {
            // Preview device data takes priority; "device" is read only when there is no preview
            // data at all.
            deviceInfo = DeviceInfo.loadDefaultDevice("preview_device");
            if (deviceInfo != null) {
                supportGj = deviceInfo.gj;
            }
        } else {
            deviceInfo = DeviceInfo.loadDefaultDevice("device");
            if (deviceInfo != null) {
                supportGj = deviceInfo.gj;
            }
        }

        Preference paperTypePref = prefManager.findPreference("paperType");
        if (supportGj == 0) {
            // Removed from this screen's hierarchy only; because onResume reloads the XML, the row
            // comes back once a device reports nonzero gj.
            pfs.removePreference(paperTypePref);
        } else {
            paperTypePref.setSummary(preSetting
                    .getPropertyText(R.array.print_setting_paper_type));
        }

        // jobType
        prefManager.findPreference("jobType").setSummary(
                preSetting.getPropertyText(R.array.print_setting_job_type));

        // copies
        copyPref = (EditTextPreferenceForPrintSetting)prefManager.findPreference("copies");
        // The copy count is shown as plain text, for example "1".
        copyPref.setSummary("" + preSetting.getCopies());

        copyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                logger.trace("$OnPreferenceClickListener.onPreferenceClick(Preference) - start");

                // select the whole number in the Edit Text
                copyPref.getEditText().selectAll();

                logger.trace("$OnPreferenceClickListener.onPreferenceClick(Preference) - end");

                return true;
            }
        });

        logger.trace("onResume() - end");
    }

    /**
     * listener for KeyDown
     * 
     * @param keyCode
     *            : KeyCode
     * @param event
     *            : event for KeyDown
     * @return true if the back key finished the activity, otherwise the result of the default handling
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        logger.trace("onKeyDown(int, KeyEvent) - start");

        boolean z;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            finish();
            // The transition is set right after finish() so that the back animation is used for
            // this exit.
            overridePendingTransition(R.anim.back_down_in, R.anim.back_up_out);

            z = true;

            logger.trace("onKeyDown(int, KeyEvent) - end");

            return z;
        } else {
            z = super.onKeyDown(keyCode, event);

            logger.trace("onKeyDown(int, KeyEvent) - end");

            return z;

        }
    }
}
