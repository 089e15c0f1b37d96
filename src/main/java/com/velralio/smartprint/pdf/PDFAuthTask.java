/*
 * Checks whether a file is a password-locked PDF and, if so, asks the user for the password in a
 * dialog, reporting the outcome through optional callbacks. start runs the checks; an unlocked PDF
 * calls the succeed callback at once, and a locked one opens the input dialog. On OK the entered
 * password is set on the PdfFileUtil and checked; failure goes to the failed callback, or, when
 * none is set, to an error dialog whose OK calls the auth-failure callback. Cancel calls the
 * cancel callback.
 */
package com.velralio.smartprint.pdf;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.SparseArray;

import com.velralio.smartprint.R;
import com.velralio.smartprint.dialog.AlertDialogBuilder;
import com.velralio.smartprint.util.PdfFileUtil;

public class PDFAuthTask {

	public interface PDFAuthListener{
		public void onFinished();
	}

	private String mFilePath = null;
	private Context mContext = null;
	private PdfFileUtil mUtil = null;
	private PDFAuthListener mSucceedListener = null;
	private PDFAuthListener mFailedListener = null;
	private PDFAuthListener mAuthFailureDialogOnClickListener = null;
	private PDFAuthListener mCancelListener = null;

	public PDFAuthTask(String filePath, Context context) {
		this.mFilePath = filePath;
		this.mContext = context;
		// The password entered later is set on this same object, and authenticatePassword is then
		// called on it without a password argument.
		this.mUtil = PdfFileUtil.getInstance();
	}

	public void setSucceedListener(PDFAuthListener listener) {
		this.mSucceedListener = listener;
	}

	public void setFailedListener(PDFAuthListener listener) {
		this.mFailedListener = listener;
	}

	public void setAuthFailureDialogOnClickListener(PDFAuthListener listener) {
		this.mAuthFailureDialogOnClickListener = listener;
	}

	public void setCancelListener(PDFAuthListener listener) {
		this.mCancelListener = listener;
	}

	public void start() {
		// Returns without calling any callback when the helper or context is missing, and likewise
		// when the file is not a PDF.
		if (this.mUtil == null || this.mContext == null) {
			return;
		}

		// ファイルがPDFファイルであることを確認する
		if (this.mUtil.isPDF(this.mFilePath)) {

			// パスワードロックされているかを確認する
			if (this.mUtil.isNeedPassword(this.mFilePath, this.mContext)) {
				this.showInputPasswordDialog();
			} else {
				if (this.mSucceedListener != null) {
					this.mSucceedListener.onFinished();
				}
			}
		}
	}

	private void showInputPasswordDialog() {
		AlertDialogBuilder builder = new AlertDialogBuilder(this.mContext,
				AlertDialogBuilder.DIALOG_TYPE.INPUT_TEXT,
				AlertDialogBuilder.BUTTON_TYPE.POSITIVE_AND_NEGATIVE);

		/* ダイアログタイトル */
		builder.setTitle(R.string.PROPERTY_PASSWORD);

		/* メッセージ */
		builder.setMessage(R.string.INPUT_PASSWORD_LOCKED_PDF);

		/* ボタン名設定 */
		builder.setButtonText(R.string.BTN_OK, 0, R.string.BTN_CANCEL);

		/* EditTextのReource IDとInputType設定 */
		builder.setInputType(R.id.password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		/* ソフトキーボードを表示する */
		builder.setIsShowSoftKeyboard(true);

		/* Positiveボタンが押された場合 */
		builder.setPositiveButtonListener(new AlertDialogBuilder.ButtonClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id, SparseArray<Object> inputTextMap) {

				// The entered text is keyed by the same view ID given to setInputType; it must be
				// set before authenticatePassword, which receives only the path and context.
				PDFAuthTask.this.mUtil.setPassword((String) inputTextMap.get(R.id.password));

				if (PDFAuthTask.this.mUtil.authenticatePassword(PDFAuthTask.this.mFilePath, PDFAuthTask.this.mContext)) {
					if (PDFAuthTask.this.mSucceedListener != null) {
						PDFAuthTask.this.mSucceedListener.onFinished();
					}
				} else {
					if (PDFAuthTask.this.mFailedListener != null) {
						PDFAuthTask.this.mFailedListener.onFinished();
					} else {
						// The built-in error dialog appears only when no failed callback is set.
						PDFAuthTask.this.showAuthFailureDialog();
					}
				}

				// Each button dismisses its own dialog after its callback has run.
				dialog.dismiss();
			}
		});

		/* Negativeボタンが押された場合 */
		builder.setNegativeButtonListener(new AlertDialogBuilder.ButtonClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id, SparseArray<Object> inputTextMap) {
				if (PDFAuthTask.this.mCancelListener != null) {
					PDFAuthTask.this.mCancelListener.onFinished();
				}
				dialog.dismiss();
			}
		});

		/* ダイアログを表示する */
		builder.showDialog();
	}

	/**
	 * Single-button alert whose OK calls the auth-failure callback, if set, before dismissing.
	 */
	private void showAuthFailureDialog() {
		AlertDialogBuilder builderFailure = new AlertDialogBuilder(
				this.mContext, AlertDialogBuilder.DIALOG_TYPE.ALERT,
				AlertDialogBuilder.BUTTON_TYPE.POSITIVE_ONLY);

		/* メッセージ */
		builderFailure.setMessage(R.string.ERROR_INVALID_PASSWORD_LOCKED_PDF);

		/* ボタン名設定 */
		builderFailure.setButtonText(R.string.BTN_OK, 0, 0);

		/* Positiveボタンが押された場合 */
		builderFailure.setPositiveButtonListener(new AlertDialogBuilder.ButtonClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id, SparseArray<Object> inputTextMap) {
				if (PDFAuthTask.this.mAuthFailureDialogOnClickListener != null) {
					PDFAuthTask.this.mAuthFailureDialogOnClickListener.onFinished();
				}
				dialog.dismiss();
			}
		});

		/* ダイアログを表示する */
		builderFailure.showDialog();
	}
}
