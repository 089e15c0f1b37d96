/*
 * Shows the print settings for a document, stored in the "previewPrefs" shared preferences, and
 * rebuilds the whole screen on each onResume so every summary reflects the current
 * PrintPreviewSetting. onResume first makes sure the preview settings file and preview device
 * record exist, then reads the device's pdf and gj flags. These flags pick the paper-size list,
 * allow the layout item, and keep or drop the paper-type item. The layout and page items are
 * enabled only when the launching intent's "documentType" extra is "pdf". Back finishes the screen
 * with a slide animation.
 */
package com.velralio.smartprint.activity;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.print.DeviceInfo;
import com.velralio.smartprint.setting.EditTextPreferenceForPrintSetting;
import com.velralio.smartprint.setting.HomeSetting;
import com.velralio.smartprint.setting.MyListPreference;
import com.velralio.smartprint.setting.PrintPreviewSetting;
import com.velralio.smartprint.util.SettingUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentSettingActivity extends BasePreferenceActivity {

	private static final Logger logger =  LoggerFactory.getLogger(DocumentSettingActivity.class);
	private EditTextPreferenceForPrintSetting copyPref;	
	private Preference prefLayout;
	private Preference prefPage;
	private PreferenceManager prefManager;
	private PrintPreviewSetting preSetting;
	private PreferenceScreen pfs;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	logger.trace("onCreate(Bundle) - start");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_setting_layout);
        
        preSetting = new PrintPreviewSetting();
        prefManager = getPreferenceManager();
        // Set here, before onResume adds the preferences, so the items loaded from the XML read
        // and write the previewPrefs file.
        prefManager.setSharedPreferencesName("previewPrefs");
        
        
        ((TextView) findViewById(R.id.title_view)).setText(R.string.HOME_SCN_PREF);
        
    	logger.trace("onCreate(Bundle) - end");
    }


    @Override   
    protected void onResume() {
    	logger.trace("onResume() - start");

        super.onResume();  
        
        // Created again on each resume, so the summaries below read from a fresh instance.
        preSetting = new PrintPreviewSetting();
        // On first use the preview settings file is missing and is written with the values
        // setPreviewSetting supplies.
        if(preSetting.getPreviewPrefsFile().exists() == false){
        	logger.info("PrintPreviewSetting init.");
        	preSetting.setPreviewSetting();
        }
        // When only the main device record has data, it is copied into the preview device record
        // so the preview screen has a device.
        if(!DeviceInfo.hasDataForPreviewDeviceTab() 
        		&& DeviceInfo.hasDataForDeviceTab()){
        	logger.info("PrintPreviewSetting init previewDevice.");
        	DeviceInfo.savePreviewDeviceInfo();
        }
        
        // Both flags stay 0 when no device loads, which selects the standard paper list, keeps
        // layout disabled and removes paper type.
        int supportPdf = 0;
        int supportGj = 0;
        
        if(DeviceInfo.hasDataForPreviewDeviceTab()){ //表示已经设置过配置文件 有预览设备的情况
        	DeviceInfo d = DeviceInfo.loadDefaultDevice("preview_device");
        	if(d != null){
	            supportPdf = d.pdf;
	            supportGj = d.gj;
        	}
        }else{
        	DeviceInfo d = DeviceInfo.loadDefaultDevice("device");
        	if(d != null){
	            supportPdf = d.pdf;
	            supportGj = d.gj;
        	}
        }
        
        // The old items are removed before the XML is added again; otherwise each resume would add
        // another copy of every item.
        pfs = (PreferenceScreen)prefManager.findPreference("document");
        if(pfs != null)
        {
        	pfs.removeAll();
        }
        
        addPreferencesFromResource(R.xml.document_setting);
        // Looked up again because the screen now holds the items just added.
        pfs = (PreferenceScreen)prefManager.findPreference("document");  

        
        String prePrinter = preSetting.getPrinter();
        logger.info("prePrinter : " + prePrinter);
        // The pdf flag decides which form of setTwoColor is called.
        if(supportPdf == 1){
        	setTwoColor(prefManager, false);
        }else{
        	setTwoColor(prefManager);
        }
        
		// The printer summary falls back from the preview printer to the home-screen printer, and
		// to a no-printer layout and message when both are empty.
		if ("".equals(prePrinter)) {
			HomeSetting homeSet = new HomeSetting();
			String s = homeSet.getPrinter();
			if ("".equals(s)) {
				prefManager.findPreference("printer").setLayoutResource(R.layout.scanner_pref_layout_no_scanner);
				prefManager.findPreference("printer").setSummary(getText(R.string.MFPSEARCH_ITEM_NOPRINTER));
			}else{
				prefManager.findPreference("printer").setLayoutResource(R.layout.scanner_pref_layout);
		        prefManager.findPreference("printer").setSummary(s);
			}
		}else{
			prefManager.findPreference("printer").setLayoutResource(R.layout.scanner_pref_layout);
			prefManager.findPreference("printer").setSummary(prePrinter);
		}
        
        // The staple choices depend on the current duplex value.
        SettingUtil.setStaple(prefManager, preSetting.getDuplex());
        prefManager.findPreference("staple").setSummary(preSetting.getPropertyText(R.array.print_setting_staple));
        prefManager.findPreference("color").setSummary(preSetting.getPropertyText(R.array.print_setting_print_color));
        

        // Writes a value back into the named list item so the list selection matches what
        // getPropertyText validated.
        PrintPreviewSetting.ValidationHandler paperSizeValidationHanlder = new PrintPreviewSetting.ValidationHandler(){
			@Override
			public void onValidated(String preferenceName, final String validatedString, final String value) {
	
	        	final ListPreference p = (ListPreference) prefManager.findPreference(preferenceName);
	    		p.setValue(value);
	
			}        	
        };
        
	    MyListPreference paperSizePref = (MyListPreference) prefManager.findPreference("paperSize");
        // PDF-capable devices get the wide paper-size entries and values; others keep the list
        // from the XML.
        if(supportPdf == 1){  //设备支持PDF时 使用宽幅纸张列表

        	paperSizePref.changeEntries(R.array.print_setting_wide_support_paper_size, R.array.print_setting_wide_support_paper_size_value);
        	paperSizePref.setSummary(preSetting.getPropertyText(R.array.print_setting_wide_support_paper_size, paperSizeValidationHanlder));
        }else{ 
        	paperSizePref.setSummary(preSetting.getPropertyText(R.array.print_setting_paper_size, paperSizeValidationHanlder));
        }
        
        prefManager.findPreference("duplex").setSummary(preSetting.getPropertyText(R.array.print_setting_duplex));
        /*
        	仅当选择的文件为pdf时才启用页面设置 设备同时支持pdf时才启用分版设置
         */
        prefLayout = prefManager.findPreference("layout");
        prefLayout.setSummary(preSetting.getPropertyText(R.array.print_setting_layout));
        // Layout and pages start disabled and are enabled only by the document-type check below.
        prefLayout.setEnabled(false);
        
        prefPage = prefManager.findPreference("pages");
        
        // Reads as the first prompt, the start page, the second prompt and the end page, e.g.
        // prompt 1, 1, prompt 2, 5.
        String pageSummary = getResources().getString(R.string.PREF_SCN_PAGE_PROMPT1) 
        		+ " " + preSetting.getFromForPage() + " " 
        		+ getResources().getString(R.string.PREF_SCN_PAGE_PROMPT2)
                + " " + preSetting.getToForPage();
        
        prefPage.setSummary(pageSummary);
        prefPage.setEnabled(false);
        String documentType = getIntent().getStringExtra("documentType");
        // The document type is compared without regard to case, and a missing extra leaves both
        // items disabled.
        if(documentType!=null && "pdf".equals(documentType.toLowerCase())){
        	if(supportPdf == 1){
        		prefLayout.setEnabled(true);
        	}
        	prefPage.setEnabled(true);
        }

        prefManager.findPreference("tray").setSummary(preSetting.getPropertyText(R.array.print_setting_tray));
        Preference paperType = prefManager.findPreference("paperType");
        // With gj equal to 0 the paper-type item is removed from the screen instead of being
        // shown.
        if(supportGj == 0){  //设备不支持纸张类型时 去除纸张类型
        	pfs.removePreference(paperType);
        }else{
        	paperType.setSummary(preSetting.getPropertyText(R.array.print_setting_paper_type));
        }
        prefManager.findPreference("jobType").setSummary(preSetting.getPropertyText(R.array.print_setting_job_type));
        
        copyPref = (EditTextPreferenceForPrintSetting) prefManager.findPreference("copies");
        copyPref.setSummary("" + preSetting.getCopies());
        //点击后全选确保 能直接输入
        copyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						
			@Override
			public boolean onPreferenceClick(Preference preference) {
				logger.trace("$OnPreferenceClickListener.onPreferenceClick(Preference) - start");

				// Selects the whole copy count so typing a digit replaces it instead of appending,
				// e.g. typing 3 over 1 gives 3, not 13.
				copyPref.getEditText().selectAll();
		    	logger.trace("$OnPreferenceClickListener.onPreferenceClick(Preference) - end");

				return true;
			}
		});
    	
    	logger.trace("onResume() - end");
    }	
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		logger.trace("onKeyDown(int, KeyEvent) - start");

		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// finish comes before overridePendingTransition so the custom exit animation applies
			// to this closing screen.
			finish();
	        overridePendingTransition(R.anim.back_down_in, R.anim.back_up_out);
	    	logger.trace("onKeyDown(int, KeyEvent) - end");
			// Returning true marks back as handled, so the default back handling does not also
			// run.
			return true;
		} else {
			boolean returnboolean = super.onKeyDown(keyCode, event);
	    	logger.trace("onKeyDown(int, KeyEvent) - end");
			return returnboolean;
		}
	}
}
