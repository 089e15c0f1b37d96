package com.velralio.smartprint.setting.scan.item;

/**
 * スキャンリストアイテムのインターフェース。 リストのエントリ文字列、バリューの文字列を取得する。
 * 
 */
public interface ScanSettingItemIF {

	/**
	 * エントリ文字列を取得する。
	 * 
	 * @return エントリ文字列
	 */
	String getEntry();

	/**
	 * エントリバリュー文字列を取得する。
	 * 
	 * @return エントリバリュー文字列
	 */
	String getEntryValue();

}
