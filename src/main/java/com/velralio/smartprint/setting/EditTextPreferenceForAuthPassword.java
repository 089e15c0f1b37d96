/*
 * Edits the print-authentication password in a dialog. Each constructor attaches a MyTextWatcher
 * that trims any edit bringing in characters outside 0x21 to 0x7E or pushing the text past 128
 * bytes. The dialog field is one line and masked while typing, and the summary row is one
 * ellipsized line. On close, an empty value is stored as "", while any other value is shown only
 * as asterisks.
 */
package com.velralio.smartprint.setting;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * プリント認証のパスワード用EditTextPreferenceクラス.
 */
public class EditTextPreferenceForAuthPassword extends EditTextPreference {
	
	private static final Logger logger = LoggerFactory.getLogger(EditTextPreferenceForAuthPassword.class);
	
	/**
	 * Every constructor registers its own watcher, so filtering holds however the preference is
	 * created.
	 */
	public EditTextPreferenceForAuthPassword(Context context) {
		super(context);
		this.getEditText().addTextChangedListener(new MyTextWatcher());
	}
	
	public EditTextPreferenceForAuthPassword(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.getEditText().addTextChangedListener(new MyTextWatcher());
	}
	
	public EditTextPreferenceForAuthPassword(Context context,
			AttributeSet attrs, int defStyle) { 
		super(context, attrs, defStyle);
		this.getEditText().addTextChangedListener(new MyTextWatcher());
	}
	
	@Override
	protected void onBindView(View view) {
		logger.trace("onBindView(View) - start");
		
		super.onBindView(view);
		View v = view.findViewById(android.R.id.summary);
		// If there is no TextView under android.R.id.summary, only an error is logged and a long
		// row of asterisks may wrap.
		if (v != null && v instanceof TextView) {
			
			logger.info("summary view found");
			
			TextView tv = (TextView) v;
			
			tv.setMaxLines(1);
			tv.setSingleLine(true);
			tv.setEllipsize(TextUtils.TruncateAt.END);
		} else {
			logger.error("summary view not found");
		}
		
		logger.trace("onBindView(View) - end");
	}
	
	@Override
	protected void onAddEditTextToDialogView(View dialogView,
			EditText editText) {
		logger.trace("onAddEditTextToDialogView(View, EditText) - start");
		
		super.onAddEditTextToDialogView(dialogView, editText);
		
		// 表示を1行にする
		editText.setSingleLine(true);
		// パスワード表示に指定
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// EditTextの横幅を最大に広げる
		editText.setMaxWidth(editText.getWidth());
		
		logger.trace("onAddEditTextToDialogView(View, EditText) - end");
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		logger.trace("onDialogClosed(boolean) - start");
		
		super.onDialogClosed(positiveResult);
		
		// パスワードの値を取得する
		String password = this.getText();
		if (password == null || "".equals(password)) {
			
			// 値が入っていない場合はサマリーと設定値を消去する
			setSummary("");
			setText("");
			
		} else {
			// サマリーに「*」で文字数分表示する
			int len = password.length();
			StringBuilder strBuilder = new StringBuilder();
			for (int i = 0; i < len; i++) {
				strBuilder.append("*");
			}
			setSummary(strBuilder.toString());
		}
		
		logger.trace("onDialogClosed(boolean) - end");
	}
	
	/**
	 * Allows only characters 0x21 to 0x7E and at most 128 bytes. A failed check removes the text
	 * that the latest edit inserted. For example, pasting "p w" at index 2 of "abcd" leaves
	 * "abcd".
	 */
	public class MyTextWatcher implements TextWatcher {
		
        /**
         * Bounds of the text inserted by the latest edit; beforeTextChanged writes them just
         * before afterTextChanged reads them.
         */
        int num = 0;
        int end = 0;

        @Override 
        public void afterTextChanged(Editable s) { 
        	
        	logger.trace("afterTextChanged(Editable) - start");

            // 半角英数 + 記号（0x21から0x7E）のみ許可
            for (int i = num; i < end && i < s.length(); i++) { 
                int code = s.charAt(i); 
                if (code < 33 || code > 126) { 
                    // Deleting here re-enters the watcher with an empty insertion, so the nested
                    // afterTextChanged checks nothing.
                    s.delete(num, end); 
                    break; 
                } 
            }
            
            // Measured in default-charset bytes over the whole text; 128 allowed characters plus
            // one more pasted gives 129 bytes, and the paste is removed.
            if (s.toString().getBytes().length > 128) {
            	s.delete(num, end);
            }
            
            logger.trace("afterTextChanged(Editable) - end");
        } 

        @Override 
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
        	
        	logger.trace("beforeTextChanged(CharSequence, int, int, int) - start");

            // Remembers where the current edit begins and its inserted text ends, so
            // afterTextChanged checks and trims only that text.
            num = start; 
            end = start + after;
            
            logger.trace("beforeTextChanged(CharSequence, int, int, int) - end");
        } 

        @Override 
        public void onTextChanged(CharSequence s, int start, int before, int count) { 

        } 
    }
}
