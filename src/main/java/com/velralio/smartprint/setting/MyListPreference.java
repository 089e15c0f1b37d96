/*
 * Extends the framework list preference so that, for the scan color, read location and paper
 * location keys, its dialog lists entries through MyAdapter with icons, and a single tap both
 * picks and confirms an entry without an OK button. After the dialog closes, the summary is set to
 * the text of the current entry. changeEntries replaces the entries and their values, either from
 * array resource IDs or from an EntryList.
 */
package com.velralio.smartprint.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.velralio.smartprint.setting.scan.EntryList;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
  * アイコン付きのリスト項目を設定する機能を持つListPreferenceです。<br>
  */
public class MyListPreference extends ListPreference {

	private static final Logger logger = LoggerFactory.getLogger(MyListPreference.class);

	/**
	 * コンストラクタ
	 * @param context Context
	 */
	public MyListPreference(Context context) {
		super(context);
	}

	/**
	 * コンストラクタ
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public MyListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		logger.trace("onDialogClosed(boolean) - start");

		super.onDialogClosed(positiveResult);
		// Runs after super has handled the result, so getEntry reflects any newly stored value; on
		// cancel the unchanged entry is shown.
		setSummary(this.getEntry());

		logger.trace("onDialogClosed(boolean) - end");
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		logger.trace("onPrepareDialogBuilder(Builder) - start");

		String key = this.getKey();
		// Keys are compared ignoring case; any other key keeps the plain framework list.
		if ("scanReadLocation".equalsIgnoreCase(key) || "scanColor".equalsIgnoreCase(key)
				|| "scanPaperLocation".equalsIgnoreCase(key)) {
			setMyAdapter(builder);
		}
		super.onPrepareDialogBuilder(builder);

		logger.trace("onPrepareDialogBuilder(Builder) - end");
	}

	/**
	 * リスト項目を設定します。
	 * @param entries エントリーのID
	 * @param entryValues エントリーの値のID
	 */
	public void changeEntries(int entries, int entryValues) {
		setEntries(entries);
		setEntryValues(entryValues);
	}

	/**
	 * リスト項目を設定します。
	 * @param entryList EntryList
	 */
	public void changeEntries(EntryList entryList) {
		// Entries and values are set as two separate arrays matched by index, so the two EntryList
		// lists must share order and length for each entry to line up with its value.
		setEntries(entryList.getEntries().toArray(new CharSequence[0]));
		setEntryValues(entryList.getEntryValues().toArray(new CharSequence[0]));
	}

	/**
	 * アダプターを設定します。
	 * @param builder Builder
	 */
	private void setMyAdapter(AlertDialog.Builder builder) {
		// The adapter receives the current entry text and draws its own check mark from it.
		MyAdapter adapter = new MyAdapter(getContext(), getKey(), getEntries(), getEntry());
		builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");

				try {
					// mClickedDialogEntryIndex は private のため、リフレクションで設定
					Field f = ListPreference.class.getDeclaredField("mClickedDialogEntryIndex");
					f.setAccessible(true);
					// Writes the tapped position into the superclass field that the framework
					// reads when saving the choice; if reflection fails, the exception is logged
					// and the click still proceeds.
					f.setInt(MyListPreference.this, which);

				} catch (SecurityException e) {
					logger.warn("$DialogInterface.OnClickListener.onClick(DialogInterface, int)", e);
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					logger.warn("$DialogInterface.OnClickListener.onClick(DialogInterface, int)", e);
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					logger.warn("$DialogInterface.OnClickListener.onClick(DialogInterface, int)", e);
					e.printStackTrace();
				}
				// Reporting the positive button makes the close count as confirmed, so tapping a
				// row saves it directly.
				MyListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();

				logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
			}
		});
		// OKボタンは表示しない
		builder.setPositiveButton(null, null);
	}
}
