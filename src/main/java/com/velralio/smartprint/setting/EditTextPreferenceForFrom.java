/*
 * Edits the first page of a print range. Opening the dialog records the stored "from" value and
 * the shared preferences. Closing it checks the new text against the stored "to" value and either
 * keeps it or restores the recorded value. Leading zeros are dropped as the user types, and a
 * start page above the end page brings up an error dialog naming the allowed range.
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
import com.velralio.smartprint.activity.DocumentPrintActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class is its own TextWatcher, registered on the dialog's EditText by every constructor.
 */
public class EditTextPreferenceForFrom extends EditTextPreference implements TextWatcher {
	
	private static final Logger logger = LoggerFactory.getLogger(EditTextPreferenceForFrom.class);
	
	private Context mContext;
	
	/**
	 * Value to fall back to, captured each time the dialog view is created; "" if nothing is
	 * stored under "from".
	 */
	private String oriFrom;
	private SharedPreferences prefs;
	
	public EditTextPreferenceForFrom(Context context) {
		super(context);
		mContext = context;
		this.getEditText().addTextChangedListener(this);
	}
	
	public EditTextPreferenceForFrom(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		this.getEditText().addTextChangedListener(this);
	}
	
	public EditTextPreferenceForFrom(Context context,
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
		// prefs is set only here, so onDismiss depends on the dialog view having been created
		// first.
		prefs = this.getSharedPreferences();
		oriFrom = prefs.getString("from", "");
		View view = super.onCreateDialogView();
		logger.trace("onCreateDialogView() - end");
		return view;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		logger.trace("onDismiss(DialogInterface) - start");
		
		super.onDismiss(dialog);
		
		String from = this.getText();
		
		
		// An empty field, for example after a lone "0" was stripped, puts the recorded value back
		// as both text and summary.
		if ("".equals(from)) {
			setSummary(oriFrom);		
			setText(oriFrom);
		} else {
			String to = prefs.getString("to", "");

			// 「to」よりも大きい場合は元の値に戻す
			if ("".equals(to)) {
				setText(from);
				setSummary(from);
			} else {
				// Integer.valueOf throws NumberFormatException if either text is not a decimal
				// integer.
				int toInt = Integer.valueOf(to);
				int fromInt = Integer.valueOf(from);
				// With to "3" and from "5", 5 > 3, so oriFrom is restored and the message is
				// formatted with "1", "-" and "3".
				if((fromInt>toInt)&&(DocumentPrintActivity.OriginalToValue>0)){
					setSummary(oriFrom);		
					setText(oriFrom);
					showDialog("1","-",to);
				}else if(fromInt>toInt){
					setSummary(oriFrom);		
					setText(oriFrom);
					showDialog("1","-",to);
				}else{
					setText(from);
					setSummary(from);
				}
			}
		}

		logger.trace("onDismiss(DialogInterface) - end");
	}

	private void showDialog(String msg1, String mark, String msg2){		
		logger.trace("showDialog(String, String, String) - start");

		// PROMPT_ERROR_PAGE1 is used as a format string that takes the three arguments in order.
		String resStr = mContext.getResources().getString(R.string.PROMPT_ERROR_PAGE1);
		AlertDialog.Builder bulider = new AlertDialog.Builder(mContext);
		
		bulider.setMessage(String.format(resStr, msg1, mark,msg2))
			   .setPositiveButton(R.string.BTN_OK,
					   new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialog, int which) {
							   logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");
							   dialog.dismiss();
							   logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
						   }
					   })		
			   .show();
		
		logger.trace("showDialog(String, String, String) - end");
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
