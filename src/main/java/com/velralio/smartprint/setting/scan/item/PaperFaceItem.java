/*
 * The three paper-side choices, one-sided and two two-sided binding directions, each tying a
 * resource label to the string value saved for the setting. Labels are looked up once, during
 * class initialization, so getEntry() keeps that text for the rest of the process.
 */
package com.velralio.smartprint.setting.scan.item;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;

/**
 * 両面のリスト項目。
 * 
 */
public enum PaperFaceItem implements ScanSettingItemIF {
	/** 片面 */
	ONE_SIDE(R.string.PREF_SCN_PAPERFACE_SLIDE, "0"),
	/** 左-右 */
	LEFT_TO_RIGHT(R.string.PREF_SCN_PAPERFACE_TWOSIDE_LR, "1"),
	/** 上-下 */
	TOP_TO_BUTTOM(R.string.PREF_SCN_PAPERFACE_TWOSIDE_TD, "2");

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
	private PaperFaceItem(int entry, String entryValue) {
		mEntry = MyApplication.getInstance().getString(entry);
		// The values run "0", "1", "2" in declaration order, so here ordinal and value match.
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
