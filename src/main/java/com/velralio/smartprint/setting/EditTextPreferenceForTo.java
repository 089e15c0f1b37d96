/*
 * Edits the end page of a print range in a preference dialog and checks it when the dialog is
 * dismissed. The text is checked against the stored start page and, when it is positive, against
 * DocumentPrintActivity.OriginalToValue. onCreateDialogView saves the current "to" value in oldTo,
 * so onDismiss can roll back to it when the new text is empty or out of range. While the user
 * types, afterTextChanged removes a leading zero. createDialog shows the range error message.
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
 * To的编辑框偏好
 *
 */
public class EditTextPreferenceForTo extends EditTextPreference implements TextWatcher {

	/**
	 * 日志
	 */
	private static final Logger logger = LoggerFactory.getLogger(EditTextPreferenceForTo.class);
	/**
	 * 存储的偏好
	 */
	private SharedPreferences prefs;
	/**
	 * 旧的To
	 */
	private String oldTo = "";
	/**
	 * 对话框
	 */
	private AlertDialog.Builder bulider;
	/**
	 * 上下文
	 */
	private Context mContext;

	public EditTextPreferenceForTo(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		// Registers this object as its own TextWatcher, so afterTextChanged runs on every edit in
		// the dialog's field; each constructor does the same.
		this.getEditText().addTextChangedListener(this);
	}

	public EditTextPreferenceForTo(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		this.getEditText().addTextChangedListener(this);
	}

	public EditTextPreferenceForTo(Context context) {
		super(context);
		this.mContext = context;
		this.getEditText().addTextChangedListener(this);
	}

	/**
	 * 创建对话框的View
	 */
	@Override
	protected View onCreateDialogView() {
		logger.trace("onCreateDialogView() - start");

		// prefs is cached here because onDismiss reads "from" through it, so this must run before
		// the dialog is dismissed.
		prefs = this.getSharedPreferences();
		// oldTo is read before the view is built, so it holds the last saved value, not the text
		// being edited, and is what a rejected entry rolls back to.
		oldTo = prefs.getString("to", "");
		View returnView = super.onCreateDialogView();
		logger.trace("onCreateDialogView() - end");
		return returnView;
	}

	/**
	 * 对话框关闭
	 */
	public void onDismiss(android.content.DialogInterface dialog) {
		logger.trace("onDismiss(DialogInterface) - start");

		super.onDismiss(dialog);
		String to = getText();
		// 文本框是否为空
		if (("".equals(to)) && !(to == null)) {
			this.setSummary(oldTo);
			this.setText(oldTo);
		} else {
			// When "from" is empty no check runs, and the value left by the superclass stays as it
			// is.
			String from = prefs.getString("from", "");
			// 如果from非空
			if (!"".equals(from)) {
				int toValue = Integer.valueOf(to);
				int fromValue = Integer.valueOf(from);
				// 检测是否有大于0
				if (DocumentPrintActivity.OriginalToValue > 0) {
					// 检测to值是否大于原稿页数
					if (toValue > DocumentPrintActivity.OriginalToValue) {
						this.setSummary(oldTo);
						this.setText(oldTo);
						// 弹出信息提示框
						createDialog(from, "-", "" + DocumentPrintActivity.OriginalToValue);
						// 判断to值是否小于from
					} else if (fromValue > toValue) {
						this.setSummary(oldTo);
						this.setText(oldTo);
						// 弹出信息提示框
						createDialog(from, "-", "" + DocumentPrintActivity.OriginalToValue);
					} else {
						this.setText(to);
						this.setSummary(to);
					}
				} else {
					// 检测from是否大于to值
					if (fromValue > toValue) {
						this.setSummary(oldTo);
						this.setText(oldTo);
						// 弹出提示信息
						createDialog(from, "-", "");
					} else {
						this.setText(to);
						this.setSummary(to);
					}
				}
			}
		}
		logger.trace("onDismiss(DialogInterface) - end");
	}

	/**
	 * to或from错误时, 弹出提示
	 */
	private void createDialog(String from, String mark, String to) {
		logger.trace("createDialog(String, String, String) - start");

		// PROMPT_ERROR_PAGE2 is formatted with three arguments in the order from, mark, to.
		String resStr = mContext.getResources().getString(
				R.string.PROMPT_ERROR_PAGE2);
		bulider = new AlertDialog.Builder(mContext);
		bulider.setMessage(String.format(resStr, from, mark, to))
				.setPositiveButton(R.string.BTN_OK,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");

								dialog.dismiss();

								logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
							}
						}).show();

		logger.trace("createDialog(String, String, String) - end");
	}

	/**
	 * 当编辑框的文本改变时
	 */
	@Override
	public void afterTextChanged(Editable s) {
		logger.trace("afterTextChanged(Editable) - start");

		// Only one character is removed per call, but the delete edits the Editable again and
		// triggers this watcher again, so "007" is trimmed to "7" and a lone "0" becomes empty.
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
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

}
