package com.velralio.smartprint.setting;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户代码编辑框偏好
 * 
 */
public class EditTextPreferenceForUserCode extends EditTextPreference {

	/**
	 * 日志
	 */
	private static final Logger logger = LoggerFactory.getLogger(EditTextPreferenceForUserCode.class);

	public EditTextPreferenceForUserCode(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.getEditText().addTextChangedListener(new MyTextWatcher());

	}

	public EditTextPreferenceForUserCode(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.getEditText().addTextChangedListener(new MyTextWatcher());

	}

	public EditTextPreferenceForUserCode(Context context) {
		super(context);
		this.getEditText().addTextChangedListener(new MyTextWatcher());
	}

	/**
	 * 对话框关闭
	 */
	protected void onDialogClosed(boolean positiveResult) {
		logger.trace("onDialogClosed(boolean) - start");

		super.onDialogClosed(positiveResult);

		String text = getText();
		// 判断文本是否非空
		if (text != null && !"".equals(text)) {
			this.setSummary(text);
		} else {
			// 若文本为空
			this.setSummary("");
			// Empty or null text is stored as "" so the stored value and the summary agree.
			this.setText("");
		}

		logger.trace("onDialogClosed(boolean) - end");
	}

	/**
	 * Accepts only printable ASCII 0x21 to 0x7E, except the double quote 0x22. On the first bad
	 * char, the whole text that the edit inserted is removed, not just that char. Pasting "ab cd"
	 * at position 0 leaves the text as it was.
	 */
	public class MyTextWatcher implements TextWatcher {

		int num = 0;
		int end = 0;

		@Override
		public void afterTextChanged(Editable s) {
			logger.trace("afterTextChanged(Editable) - start");

			// 删除从变更位置起的非可见ASCII字符及双引号
			for (int i = num; i < end && i < s.length(); i++) {
				char result = s.charAt(i);
				if ((result < 0x21) || (result > 0x7E)) {
					s.delete(num, end);
					break;
				} else if (result == 0x22) {
					s.delete(num, end);
					break;
				}
			}

			logger.trace("afterTextChanged(Editable) - end");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			logger.trace("beforeTextChanged(CharSequence, int, int, int) - start");

			// Records where the change starts so the scan skips text before it, which was already
			// checked.
			num = start;
			end = start + after;

			logger.trace("beforeTextChanged(CharSequence, int, int, int) - end");
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	}
}
