/*
 * Edits the number of copies. Opening the dialog records the stored "copies" value. Closing it
 * keeps the new text as the summary, or, if the field is empty, shows an alert and puts the
 * recorded value back. Leading zeros are removed as the user types, so a plain zero cannot be
 * entered, and no upper limit is checked here.
 */
package com.velralio.smartprint.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import com.velralio.smartprint.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 印刷枚数用EditTextPreferenceクラス.
 */
public class EditTextPreferenceForPrintSetting extends EditTextPreference implements TextWatcher {
	
	private static final Logger logger = LoggerFactory.getLogger(EditTextPreferenceForPrintSetting.class);
	
	private Context mContext;
	
	/**
	 * Fallback value captured at each dialog creation; "" if nothing is stored under "copies".
	 */
	private String oriCopies;
	private SharedPreferences prefs;
	
	public EditTextPreferenceForPrintSetting(Context context) {
		super(context);
		mContext = context;
		this.getEditText().addTextChangedListener(this);
	}
	
	public EditTextPreferenceForPrintSetting(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		this.getEditText().addTextChangedListener(this);
	}
	
    public EditTextPreferenceForPrintSetting(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		this.getEditText().addTextChangedListener(this);
	}

    /**
     * ダイアログ表示時に呼ばれるメソッド
     */
    @Override
    protected View onCreateDialogView() {
    	logger.trace("onCreateDialogView() - start");

    	// prefs is kept in a field but read only within this method.
    	prefs = this.getSharedPreferences();
    	oriCopies = prefs.getString("copies", "");
    	View view = super.onCreateDialogView();

    	logger.trace("onCreateDialogView() - end");
    	return view;
    }
	
	@Override
    public void onDismiss(DialogInterface dialog) {
		
    	logger.trace("onDismiss(DialogInterface) - start");
		
		// super.onDismiss has DialogPreference run onDialogClosed, which stores the typed text
		// only on OK, so getText below sees the stored result.
		super.onDismiss(dialog);
		
		String copies = this.getText();
		
		if ("".equals(copies)) {
			// 未入力の場合はアラートを表示し、元の値に戻す
			createDialog();			
		    setSummary(oriCopies);
		    setText(oriCopies);
		} else {
			setSummary(copies);
		}

    	logger.trace("onDismiss(DialogInterface) - end");
    }
    
    private void createDialog() {
		logger.trace("createDialog() - start");

    	AlertDialog.Builder bulider = new AlertDialog.Builder(mContext);
    	
    	bulider.setMessage(mContext.getResources().getString(R.string.PROMPT_ERROR_COPIES))
    		   .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {		
					
					logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");
					
					dialog.dismiss();	
					
					logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
				}
			})
    		   .show();	
    	
    	logger.trace("createDialog() - end");
    }

	@Override
	public void afterTextChanged(Editable s) {

		logger.trace("afterTextChanged(Editable) - start");

		// 「0」で始まる場合は、先頭の「0」を無視する
    	if (s.toString().startsWith("0")) {
    		s.delete(0, 1);
    	}

		logger.trace("afterTextChanged(Editable) - end");
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}
}
