/*
 * Builds the clipboard print settings screen from an XML preference resource and fills each
 * entry's summary from a PrintPreviewSetting. onCreate sets the layout, the title and the shared
 * preference store name once. onResume clears and re-adds the whole preference tree, so each
 * return to the screen shows the current values. The printer row falls back to the home-screen
 * printer when no preview printer is set. The paper type row is kept only when the stored device
 * has a nonzero gj value.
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
 * クリップボード印刷の設定画面
 */
public class ClipBoardSettingActivity extends BasePreferenceActivity{

    private static final Logger logger = LoggerFactory.getLogger(ClipBoardSettingActivity.class);
    /**
     * The "clipboard" PreferenceScreen; it is looked up again in each onResume because re-adding
     * the resource creates new preference objects.
     */
    private PreferenceScreen pfs;
    /**
     * Supplies every summary shown on this screen; created once in onCreate and read again on each
     * resume.
     */
    private PrintPreviewSetting preSetting;
    private Preference fontSizePref;
    private EditTextPreferenceForPrintSetting copyPref;
    private PreferenceManager prefManager;
    /**
     * OnCreateの処理
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.trace("onCreate(Bundle) - start");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_setting_layout);
        preSetting = new PrintPreviewSetting();
        prefManager = getPreferenceManager();
        // Set here, before onResume inflates any preferences, so the entries from the XML resource
        // are backed by the "previewPrefs" store rather than the default one.
        prefManager.setSharedPreferencesName("previewPrefs");
        TextView title = (TextView) this.findViewById(R.id.title_view);
        title.setText(R.string.HOME_SCN_PREF);
        logger.trace("onCreate(Bundle) - end");
    }

    /**
     * OnResumeの処理
     */
    @Override
    protected void onResume() {
        logger.trace("onResume() - start");
        super.onResume();
        // On the first resume the screen is not there yet and this returns null, so the removal
        // below is skipped.
        pfs = (PreferenceScreen)prefManager.findPreference("clipboard");

        if (pfs!=null) {
            // Emptying the screen first keeps addPreferencesFromResource from merging a second
            // copy of every entry into it on each resume.
            pfs.removeAll();
        }

        addPreferencesFromResource(R.xml.clip_board_setting);
        pfs = (PreferenceScreen) prefManager.findPreference("clipboard");
        String prePrinter = preSetting.getPrinter();
        logger.info("prePrinter : " + prePrinter);

        setTwoColor(prefManager);
        // An empty preview printer means none was chosen. Example: preview "" and home "P1" gives
        // the normal layout with summary "P1", while both empty gives the no-scanner layout and
        // the "no printer" text.
        if ("".equals(prePrinter)) {
            String homePrinter = new HomeSetting().getPrinter();
            if ("".equals(homePrinter)) {
                prefManager.findPreference("printer").setLayoutResource(
                        R.layout.scanner_pref_layout_no_scanner);
                prefManager.findPreference("printer").setSummary(getText(R.string.MFPSEARCH_ITEM_NOPRINTER));
            } else {
                prefManager.findPreference("printer").setLayoutResource(R.layout.scanner_pref_layout);
                prefManager.findPreference("printer").setSummary(homePrinter);
            }
        } else {
            prefManager.findPreference("printer").setLayoutResource(R.layout.scanner_pref_layout);
            prefManager.findPreference("printer").setSummary(prePrinter);
        }

        // Called with the current duplex value before the staple summary below is written.
        SettingUtil.setStaple(prefManager, preSetting.getDuplex());
        prefManager.findPreference("staple").setSummary(preSetting.getPropertyText(R.array.print_setting_staple));
        prefManager.findPreference("color").setSummary(preSetting.getPropertyText(R.array.print_setting_print_color));
        prefManager.findPreference("paperSize").setSummary(preSetting.getPropertyText(R.array.print_setting_paper_size));
        prefManager.findPreference("orientation").setSummary(preSetting.getPropertyText(R.array.print_setting_orientation));
        prefManager.findPreference("duplex").setSummary(preSetting.getPropertyText(R.array.print_setting_duplex));
        prefManager.findPreference("tray").setSummary(preSetting.getPropertyText(R.array.print_setting_tray));

        // Stays 0 when no device is stored under the chosen key. The "preview_device" entry is
        // used when it has data, otherwise "device".
        int supportGj = 0;
        if (DeviceInfo.hasDataForPreviewDeviceTab()) {
            DeviceInfo deviceInfo = DeviceInfo.loadDefaultDevice("preview_device");
            if(deviceInfo!=null){
                supportGj = deviceInfo.gj;
            }
        } else {
            DeviceInfo deviceInfo = DeviceInfo.loadDefaultDevice("device");
            if(deviceInfo!=null){
                supportGj = deviceInfo.gj;
            }
        }
        Preference paperType = prefManager.findPreference("paperType");
        if (supportGj == 0) {
            // Removing the row is not permanent, because the next resume rebuilds the tree from
            // the resource.
            pfs.removePreference(paperType);
        } else {
            paperType.setSummary(preSetting.getPropertyText(R.array.print_setting_paper_type));
        }
        prefManager.findPreference("jobType").setSummary(preSetting.getPropertyText(R.array.print_setting_job_type));

        fontSizePref = (Preference) prefManager.findPreference("fontSize");
        fontSizePref.setSummary(preSetting.getPropertyText(R.array.print_setting_font_size));
        // The row is enabled only when the caller passes "fontSizeState" as true; a missing extra
        // defaults to false and leaves it disabled.
        fontSizePref.setEnabled(getIntent().getBooleanExtra("fontSizeState", false));

        copyPref = (EditTextPreferenceForPrintSetting) prefManager
                .findPreference("copies");
        // Concatenating with "" turns the copy count into the summary string.
        copyPref.setSummary(preSetting.getCopies()+"");
        copyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                logger.trace("$OnPreferenceClickListener.onPreferenceClick(Preference) - start");
                // Selecting the whole field on click lets typed digits replace the old count
                // instead of being added to it.
                copyPref.getEditText().selectAll();
                logger.trace("$OnPreferenceClickListener.onPreferenceClick(Preference) - end");
                return true;
            }
        });
        logger.trace("onResume() - end");
    }

    /**
     * キー押下時の処理
     * @param keyCode keyCode
     * @param event event
     * @return 結果
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        logger.trace("onKeyDown(int, KeyEvent) - start");

        // Returning true after finish() consumes the back key, so the superclass does not also
        // handle it and the custom slide animation is the one used.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            finish();
            overridePendingTransition(R.anim.back_down_in, R.anim.back_up_out);

            logger.trace("onKeyDown(int, KeyEvent) - end");
            return true;
        }
        boolean returnboolean = super.onKeyDown(keyCode, event);
        logger.trace("onKeyDown(int, KeyEvent) - end");
        return returnboolean;
    }
}
