/*
 * The original size choices for scanning: two automatic detection modes and nine fixed paper
 * sizes. Each has a resource label, the string value stored for the setting, and a width and
 * height. getPaperSize() turns those dimensions into a PaperSize for callers that need real
 * measurements.
 */
package com.velralio.smartprint.setting.scan.item;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;
import com.velralio.smartprint.setting.scan.PaperSize;

/**
 * 原稿サイズのリスト項目。
 * 
 */
public enum ReadSizeItem implements ScanSettingItemIF {
	/** 混載解除 */
	AUTO_DETECT_UNI(-1, -1, R.string.PREF_SCN_READSIZE_NoMixedloading, "0"),
	/** 混載検知 */
	AUTO_DETECT_MIXED(-1, -1, R.string.PREF_SCN_READSIZE_Mixedloading, "1"),
	/** A4 */
	A4(210000, 297000, R.string.PREF_SCN_PAPERSIZE_A4, "2"),
	/** A5 */
	A5(148000, 210000, R.string.PREF_SCN_PAPERSIZE_A5, "3"),
	/** A3 */
	A3(297000, 420000, R.string.PREF_SCN_PAPERSIZE_A3, "4"),
	/** B4 */
	B4(257000, 364000, R.string.PREF_SCN_PAPERSIZE_B4, "5"),
	/** B5 */
	B5(182000, 257000, R.string.PREF_SCN_PAPERSIZE_B5, "6"),
	/** 5.5x8.5 */
	HALF_LETTER(140000, 216000, R.string.PREF_SCN_PAPERSIZE_5, "7"),
	/** 8.5x11 */
	LETTER(216000, 279000, R.string.PREF_SCN_PAPERSIZE_LETTER, "8"),
	/** 11x17 */
	DOUBLE_LETTER(279000, 432000, R.string.PREF_SCN_PAPERSIZE_11, "9"),
	/** 8.5x14 */
	LEGAL(216000, 356000, R.string.PREF_SCN_PAPERSIZE_LEGAL, "10");

	/** 幅（µm） */
	private int mWidth;
	/** 高さ（µm） */
	private int mHeight;
	/** エントリ文字列 */
	private String mEntry;
	/** エントリバリュー文字列 */
	private String mEntryValue;

	/**
	 * コンストラクタ。
	 * 
	 * @param width
	 *            幅（µm）
	 * @param height
	 *            高さ（µm）
	 * @param entry
	 *            エントリ文字列リソースID
	 * @param entryValue
	 *            エントリバリュー文字列
	 */
	private ReadSizeItem(int width, int height, int entry, String entryValue) {
		// The two detection modes carry -1 for both dimensions instead of a size. The fixed sizes
		// are in micrometres, so A4's 210000 is 210 mm.
		mWidth = width;
		mHeight = height;
		mEntry = MyApplication.getInstance().getString(entry);
		// The values "0" through "10" follow declaration order, so each item's ordinal equals its
		// numeric value.
		mEntryValue = entryValue;
	}

	/**
	 * 用紙サイズを取得する。
	 */
	public PaperSize getPaperSize() {
		// A new PaperSize is built on every call; for the two detection modes it holds -1 by -1.
		return new PaperSize(mWidth, mHeight);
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
