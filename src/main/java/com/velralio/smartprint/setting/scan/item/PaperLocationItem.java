/*
 * The two original orientation choices, long edge or short edge, each pairing a resource label
 * with the string value stored for the setting.
 */
package com.velralio.smartprint.setting.scan.item;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;

/**
 * 原稿の縦横方向のリスト項目。
 * 
 */
public enum PaperLocationItem implements ScanSettingItemIF {
	/** 長辺方向（L） */
	LEF(R.string.PREF_SCN_PAPERLOCATION_LONG, "0"),
	/** 短辺方向（S） */
	SEF(R.string.PREF_SCN_PAPERLOCATION_SHORT, "1");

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
	private PaperLocationItem(int entry, String entryValue) {
		// Resolved once when the enum class initializes, which needs MyApplication's instance to
		// exist by then; the text then stays fixed for the process.
		mEntry = MyApplication.getInstance().getString(entry);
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
