/*
 * The two scan source choices, document feeder or glass, each linking a resource label to the
 * string value stored for the setting.
 */
package com.velralio.smartprint.setting.scan.item;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;

/**
 * 原稿の読み取り方向のリスト項目。
 * 
 */
public enum PaperPositionItem implements ScanSettingItemIF {
	/** 自動原稿送り装置 */
	ADF(R.string.PREF_SCN_PAPERPOSITION_ADF, "1"),
	/** スキャンガラス */
	GLASS(R.string.PREF_SCN_PAPERPOSITION_GLASS, "0");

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
	private PaperPositionItem(int entry, String entryValue) {
		mEntry = MyApplication.getInstance().getString(entry);
		// The values do not follow declaration order: ADF, declared first, stores "1" and GLASS
		// stores "0", so ordinal() cannot replace getEntryValue().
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
