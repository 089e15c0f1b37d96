package com.velralio.smartprint.setting.scan;

import java.util.ArrayList;

/**
 * Entry、Entry Value のリストを保持するクラスです。<br>
 * リスト設定項目の選択肢を変更する際に使用されます。
 *
 */
public class EntryList {
	/**
	 * 項目名
	 */
	ArrayList<CharSequence> mEntries = new ArrayList<CharSequence>();

	/**
	 * 項目の値
	 */
	ArrayList<CharSequence> mEntryValues = new ArrayList<CharSequence>();

	/**
	 * 項目の値の追加と項目名の追加<br>
	 * CharSequence entry と CharSequence entryValue を関連づけて格納します。
	 * 
	 * @param entry Entry
	 * @param entryValue Entry Value
	 */
	public void add(CharSequence entry, CharSequence entryValue) {
		// Both lists always grow together, so index i of mEntries pairs with index i of
		// mEntryValues. Adding to only one list would misalign every later pair.
		mEntries.add(entry);
		mEntryValues.add(entryValue);
	}

	/**
	 * 項目の名前を取得するメソッドです。
	 * 
	 * @return 項目名
	 */
	public ArrayList<CharSequence> getEntries() {
		// Returns the held list itself, so a caller's changes alter this EntryList.
		return mEntries;
	}

	/**
	 * 項目の値を取得するメソッドです。<br>
	 * 項目の値の詳しい情報に関しては、以下のクラスを参照してください。<br>
	 * 
	 * <ul>
	 * <li>{@link com.velralio.smartprint.setting.scan.item.ColorItem}</li>
	 * <li>{@link com.velralio.smartprint.setting.scan.item.PaperFaceItem}</li>
	 * <li>{@link com.velralio.smartprint.setting.scan.item.PaperPositionItem}</li>
	 * <li>{@link com.velralio.smartprint.setting.scan.item.PaperLocationItem}</li>
	 * <li>{@link com.velralio.smartprint.setting.scan.item.ReadSizeItem}</li>
	 * </ul>
	 * 
	 * @return 項目の値
	 */
	public ArrayList<CharSequence> getEntryValues() {
		return mEntryValues;
	}

	/**
	 * 引数に指定した CharSequence が EntryList の保持している Entry に含まれるかを調べるメソッドです。
	 * 
	 * @param entry 調べる項目名
	 * @return 含まれている場合は true
	 */
	public boolean contains(CharSequence entry) {
		// Matches display names only. ArrayList.contains uses equals, so a String and another
		// CharSequence type with the same text may not match.
		return mEntries.contains(entry);
	}
}
