/*
 * The two scan colour choices, each pairing a resource label with the string value saved for the
 * setting; each label is read once, as the enum class loads.
 */
package com.velralio.smartprint.setting.scan.item;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;

/**
 * カラーのリスト項目。
 * 
 */
public enum ColorItem implements ScanSettingItemIF {
	/** カラー */
	COLOR(R.string.PREF_SCN_COLOR_FULL_COLOR, "2"),

	/** 白黒 */
	BLACK_WHITE(R.string.PREF_SCN_COLOR_BW_TEXT, "1");

	/** エントリ文字列 */
	private String mEntry;

	/** エントリバリュー文字列 */
	private String mEntryValue;

	/**
	 * コンストラクタ。
	 * 
	 * @param entry
	 *            エントリ文字列リソースID
	 * @param entryValue
	 *            エントリバリュー文字列
	 */
	private ColorItem(int entry, String entryValue) {
		mEntry = MyApplication.getInstance().getString(entry);
		// Declaration order differs from the values: COLOR stores "2" and BLACK_WHITE stores "1",
		// so ordinal() cannot stand in for getEntryValue().
		mEntryValue = entryValue;
	}

	/**
	 * エントリ文字列を取得する。
	 */
	@Override
	public String getEntry() {
		return mEntry;
	}

	/**
	 * エントリバリュー文字列を取得する。
	 */
	@Override
	public String getEntryValue() {
		return mEntryValue;
	}

}
