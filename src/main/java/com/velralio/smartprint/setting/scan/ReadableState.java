package com.velralio.smartprint.setting.scan;

/**
 * 用紙サイズ設定の読み取り状態を表す列挙型です。<br>
 * 用紙サイズは {@link com.velralio.smartprint.setting.scan.item.ReadSizeItem} を参照してください。
 * 
 */
enum ReadableState {
	/**
	 * 読み取り可能
	 */
	READABLE,
	/**
	 * SEFのみ可能
	 */
	SEF_ONLY,
	/**
	 * LEFのみ可能
	 */
	LEF_ONLY,
	/**
	 * 読み取り不可
	 */
	UNREADABLE
}
