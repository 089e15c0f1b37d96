/*
 * Edits a password that must be 4 to 8 characters long. When the dialog closes, a missing or
 * out-of-range value raises an alert and is cleared from both the summary and the stored setting.
 * An accepted value stays stored and appears as one asterisk per character. No input filter is
 * attached, so any characters are accepted while typing.
 */
package com.velralio.smartprint.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import com.velralio.smartprint.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditTextPreferenceForPassword extends EditTextPreference {

	private static final Logger logger = LoggerFactory.getLogger(EditTextPreferenceForPassword.class);
	
	private Context mContext;
	
	private AlertDialog.Builder bulider;

	public EditTextPreferenceForPassword(Context context) {
		super(context);
		mContext = context;
	}
	
	public EditTextPreferenceForPassword(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public EditTextPreferenceForPassword(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		
		logger.trace("onDialogClosed(boolean) - start");
		
		super.onDialogClosed(positiveResult);
		
		// super.onDialogClosed stores the text only on OK, so after Cancel the previously stored
		// value is checked again and can still raise the alert.
		String password = this.getText();
		if (password == null || "".equals(password)) {
			
			// 未入力の場合はアラートを出して、設定値と無効にする。
			createAlertDialog(R.string.PROMPT_ERROR_PWD);
			setSummary("");
			setText("");
		} else {
			int textLen = password.length();
			// Length counts UTF-16 chars: "abc" (3) is rejected, while "abcd" (4) and "abcdefgh"
			// (8) pass.
			if(textLen < 4 || 
			   textLen > 8){
				// 文字数が4未満もしくは8より超える場合は、アラートを表示し、サマリーと設定データをクリアする。
				createAlertDialog(R.string.PROMPT_ERROR_PWD);
				setSummary("");
				setText("");
			} else {
				// 値が入っている場合は、サマリーにパスワードの文字数分表示する。設定データはそのままとする。
				int len = password.length();
				StringBuilder strBuilder = new StringBuilder();
				for (int i = 0; i < len; i++) {
					strBuilder.append("*");
				}
				setSummary(strBuilder.toString());
			}
			
		}
		
		logger.trace("onDialogClosed(boolean) - end");
	}

	private void createAlertDialog(int message) {
		logger.trace("createAlertDialog(int) - start");

		// A new builder replaces the field on each call; show does not wait, so the caller clears
		// the summary and text right after the alert appears.
		bulider = new AlertDialog.Builder(mContext);
		
		bulider.setMessage(mContext.getResources().getString(message))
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
		
		logger.trace("createAlertDialog(int) - end");
	}

}
