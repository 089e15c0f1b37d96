package com.velralio.smartprint.discovery;

/**
 * プリンタ検出を行ういクラスのスーパータイプ。
 */
public interface Discoverer {

	/**
	 * プリンタの検出を行う。
	 */
	void discoverer();

	/**
	 * プリンタの解析を実装する。
	 */
	void analyse();

	/**
	 * 解析をキャンセルする。
	 */
	void cancel();

	/**
	 * プリンタ検索が行われているかを取得する。
	 * @return true：プリンタ検索中、false：それ以外
	 */
	boolean isDiscovering();

	/**
	 * 解析リスナを設定する。
	 * @param listener 解析リスナ
	 */
	void setDiscoveryListener(DeviceManager.DiscoveryListener listener);
}
