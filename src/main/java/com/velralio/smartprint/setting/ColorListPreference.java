/*
 * A list preference for color mode. When its key is "color", the dialog shows icon rows through
 * MyAdapter and commits on a single tap instead of an OK button. onPrepareDialogBuilder picks the
 * checked row from the current summary text, and the tap handler writes ListPreference's private
 * clicked index by reflection before reporting a positive click. onDialogClosed then lets the base
 * class persist the value, refreshes the summary and also saves the value under a key chosen by
 * the two-color mode. With five entries the dialog also gets a message view.
 */
package com.velralio.smartprint.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.velralio.smartprint.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColorListPreference extends ListPreference {
	
	private static final Logger logger = LoggerFactory.getLogger(ColorListPreference.class);

	public ColorListPreference(Context context) {
		super(context);
	}

	public ColorListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the value without the dialog and updates the summary to the matching entry text, which
	 * is what onPrepareDialogBuilder later compares against.
	 */
	public void setNewValue(String newValue) {
		logger.trace("setNewValue(String) - start");

		super.setValue(newValue);

		setSummary(getEntry());

		logger.trace("setNewValue(String) - end");
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		logger.trace("onPrepareDialogBuilder(Builder) - start");

		super.onPrepareDialogBuilder(builder);
		// Five entries trigger the message view. The setView overload that takes padding is looked
		// up by reflection; if it cannot be found or invoked, the plain setView is used, so the
		// view appears either way, with default padding.
		if (getEntries().length == 5) {
			// 余白なしでダイアログにメッセージ用のビューを設定する
			View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.color_msg, null);

			try {
				Method method = AlertDialog.Builder.class.getMethod("setView",
						new Class[] { View.class, int.class, int.class, int.class, int.class });

				method.invoke(builder, new Object[] { dialogView, Integer.valueOf(0), Integer.valueOf(0),
						Integer.valueOf(0), Integer.valueOf(0) });
			} catch (Exception e) {
				// 余白指定のsetViewが使えない場合は通常のsetViewを使う
				logger.warn("onPrepareDialogBuilder(Builder)", e);
				builder.setView(dialogView);
			}
		}
		if ("color".equalsIgnoreCase(getKey())) {

			System.out.println("ColorListPreference - onPrepareDialogBuilder1 : color");
			// The checked row comes from comparing the summary text with the localized color
			// labels, ignoring case. With two entries, a monochrome summary checks row 1 and
			// anything else row 0; otherwise the labels map to rows 0 to 4, and an unmatched
			// summary leaves -1 so no row is checked.
			int checkIndex = -1;
			if (getEntries().length == 2) {
				if (getSummary().toString().equalsIgnoreCase(
						getContext().getResources().getText(R.string.PREF_SCN_COLOR_BW).toString())) {
					checkIndex = 1;
				} else {
					checkIndex = 0;
				}
			} else {
				if (getSummary().toString().equalsIgnoreCase(
						getContext().getResources().getText(R.string.PREF_SCN_COLOR_BW).toString())) {
					checkIndex = 1;
				} else if (getSummary().toString().equalsIgnoreCase(
						getContext().getResources().getText(R.string.PREF_SCN_COLOR_BC).toString())) {
					checkIndex = 3;
				} else if (getSummary().toString().equalsIgnoreCase(
						getContext().getResources().getText(R.string.PREF_SCN_COLOR_BM).toString())) {
					checkIndex = 2;
				} else if (getSummary().toString().equalsIgnoreCase(
						getContext().getResources().getText(R.string.PREF_SCN_COLOR_BY).toString())) {
					checkIndex = 4;
				} else if (getSummary().toString().equalsIgnoreCase(
						getContext().getResources().getText(R.string.PREF_SCN_COLOR_CR).toString())) {
					checkIndex = 0;
				} else {
					logger.error("error occured while get color/bw persistent value.");
				}
			}

			MyAdapter mAdapter = new MyAdapter(checkIndex, getEntries());

			// Replaces the base list with the icon adapter; the listener receives the tapped
			// position as which.
			builder.setSingleChoiceItems(mAdapter, checkIndex, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");

					try {
						// The base class reads this private field when the dialog closes to choose
						// the value, so it must be set before the positive click is reported. If
						// reflection fails, the warning is logged and the field keeps its previous
						// value.
						Field f = ListPreference.class.getDeclaredField("mClickedDialogEntryIndex");
						f.setAccessible(true);
						f.setInt(ColorListPreference.this, which);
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

					// Reporting BUTTON_POSITIVE and then dismissing makes onDialogClosed run with
					// a positive result, saving the tapped entry.
					ColorListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					dialog.dismiss();

					logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
				}
			});
			// The OK button is removed because a tap already commits.
			builder.setPositiveButton(null, null);
		}

		logger.trace("onPrepareDialogBuilder(Builder) - end");
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		logger.trace("onDialogClosed(boolean) - start");

		super.onDialogClosed(positiveResult);
		// The summary is refreshed on every close, including cancel, where it simply shows the
		// current entry again.
		setSummary(getEntry());

		if (positiveResult) {

			String value = getValue();
			SharedPreferences mSharedPreferences = getPreferenceManager().getSharedPreferences();
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			// The same value is also stored under TWO_COLOR_ON or TWO_COLOR_OFF according to the
			// current two-color flag; commit writes synchronously.
			HomeSetting app = new HomeSetting();

			// 2色モードのON/OFFごとに選択値を保存する
			if (app.getTwoColor()) {
				editor.putString("TWO_COLOR_ON", value);
			} else {
				editor.putString("TWO_COLOR_OFF", value);
			}
			editor.commit();
		}

		logger.trace("onDialogClosed(boolean) - end");
	}

	/**
	 * Rows are addressed by position only; getItem and getItemId return fixed values. checkedItem
	 * is fixed at construction and decides which row shows as checked.
	 */
	class MyAdapter extends BaseAdapter {
		int checkedItem = -1;

		CharSequence[] entries = null;

		public MyAdapter(int checkedItem, CharSequence[] entries) {

			this.checkedItem = checkedItem;
			this.entries = entries;

		}

		@Override
		public int getCount() {

			return entries.length;
		}

		@Override
		public Object getItem(int position) {
			logger.trace("getItem(int) - start");

			logger.trace("getItem(int) - end");
			return null;
		}

		@Override
		public long getItemId(int position) {
			logger.trace("getItemId(int) - start");

			logger.trace("getItemId(int) - end");
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			logger.trace("getView(int, View, ViewGroup) - start");

			if (convertView == null) {
				// A recycled row is reused; its icon is replaced only when the entry value is one
				// of 0, 1, 3, 4 or 5, so other codes keep whatever image the row already had.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.text_orientation_listitem, null);

			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.text_orientation_listitem_ImageView);
			String codeStr = getEntryValues()[position].toString();

			if ("0".equals(codeStr)) {
				iv.setImageResource(R.drawable.setting_color_icon);
			} else if ("3".equals(codeStr)) {
				iv.setImageResource(R.drawable.setting_bc_icon);
			} else if ("4".equals(codeStr)) {
				iv.setImageResource(R.drawable.setting_bm_icon);
			} else if ("5".equals(codeStr)) {
				iv.setImageResource(R.drawable.setting_by_icon);
			} else if ("1".equals(codeStr)) {
				iv.setImageResource(R.drawable.setting_bw_icon);
			}

			CheckedTextView tv = (CheckedTextView) convertView.findViewById(R.id.text_orientation_listitem_checkedTextView);

			if (checkedItem == position) {
				tv.setChecked(true);
			} else {
				tv.setChecked(false);
			}
			tv.setText(entries[position]);

			logger.trace("getView(int, View, ViewGroup) - end");
			return convertView;
		}

	}

}
