/*
 * Edits a user text preference and copies the entered text into its summary when the dialog
 * closes. A HomeSetting instance supplies the job type. When the text is empty and the job type is
 * 1, createAlertDialog shows a message saying a user ID is needed.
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

/**
 * 用户编辑框偏好
 *
 */
public class EditTextPreferenceForUser extends EditTextPreference {

	/**
	 * 日志
	 */
	private static final Logger logger = LoggerFactory.getLogger(EditTextPreferenceForUser.class);
	/**
	 * 打印设置
	 */
	private HomeSetting hSetting;
	private AlertDialog.Builder bulider;
	/**
	 * 上下文
	 */
	private Context mContext;

	public EditTextPreferenceForUser(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		// Each constructor builds its own HomeSetting, which reads the "homePrefs" file through
		// the application context, not through this preference's context.
		hSetting = new HomeSetting();
	}

	public EditTextPreferenceForUser(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		hSetting = new HomeSetting();
	}

	public EditTextPreferenceForUser(Context context) {
		super(context);
		this.mContext = context;
		hSetting = new HomeSetting();
	}

	/**
	 * 对话框关闭
	 */
	protected void onDialogClosed(boolean positiveResult) {
		logger.trace("onDialogClosed(boolean) - start");

		super.onDialogClosed(positiveResult);

		// getText returns the value after super.onDialogClosed, which stores the edited text only
		// on a positive result.
		String text = getText();
		// 判断文本是否非空
		if (text != null && !"".equals(text)) {
			this.setSummary(text);
		} else {
			// 文本为空且任务类型为1时，提示需要用户ID
			if ("".equals(text) && hSetting.getJobType() == 1) {
				createAlertDialog(R.string.PROPERTY_I_USER_ID_NEED);
			}
			// 若文本为空，显示空
			this.setSummary("");
		}

		logger.trace("onDialogClosed(boolean) - end");
	}

	/**
	 * 弹出警告框
	 * 
	 * @param resId
	 *            字符串资源ID
	 */
	private void createAlertDialog(int resId) {
		logger.trace("createAlertDialog(int) - start");

		// 将警告信息弹出
		bulider = new AlertDialog.Builder(mContext);
		// The dialog is built and shown at once, and its OK button only dismisses it, so the empty
		// value is kept.
		bulider.setMessage(mContext.getResources().getString(resId))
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

		logger.trace("createAlertDialog(int) - end");
	}
}
