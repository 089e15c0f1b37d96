/*
 * Looks up the enum constant of a scan setting type whose getEntry() text equals a given display
 * string, returning null for a null or non-enum class, a null or empty entry, or no match.
 */
package com.velralio.smartprint.setting.scan;

import android.text.TextUtils;

import com.velralio.smartprint.setting.scan.item.ScanSettingItemIF;

/**
 * スキャン設定項目共通のユーティリティクラスです。
 */
public class ScanItemUtil {
	/**
	 * 外部で呼び出しが出来ないようにprivateにします。
	 */
	private ScanItemUtil() {
	}

	/**
	 * 項目名に対応するスキャン設定の項目を取得します。
	 *
	 * @param enumClass
	 *            項目の種別(Enum)を表す引数になります。
	 * @param entry
	 *            項目名を表す引数となります。
	 * @return 指定した項目名に対応する項目を返します。見つからない場合は null を返します。
	 */
	public static <T extends ScanSettingItemIF> T convertToScanItem(
			Class<T> enumClass, CharSequence entry) {
		if (enumClass == null || !enumClass.isEnum()) {
			return null;
		}
		if (TextUtils.isEmpty(entry)) {
			return null;
		}

		T[] elements = enumClass.getEnumConstants();
		for (T element : elements) {
			// Compares as Strings, so any CharSequence input can match; the first equal constant
			// is returned.
			if (element.getEntry().equals(entry.toString())) {
				return element;
			}
		}
		return null;
	}
}
