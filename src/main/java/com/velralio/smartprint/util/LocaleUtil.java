/*
 * Tells whether the app's current resource locale is Japanese.
 */
package com.velralio.smartprint.util;

import com.velralio.smartprint.MyApplication;

import java.util.Locale;

/**
 * ユーザーの言語設定を判別するためのユーティリティクラスです。
 *
 */
public class LocaleUtil {

  /**
   * コンストラクタ。
   *
   */
  private LocaleUtil() {
    // ユーティリティクラスのためprivate
  }

  /**
   * 端末の言語設定が日本語かどうかを判別します。
   *
   * @return 設定が日本語の場合true、設定が日本語以外の場合false
   */
  public static boolean isLanguageJapanese() {
    Locale setLocale = MyApplication.getInstance().getResources()
        .getConfiguration().locale;
    // Only plain ja or ja_JP match; Japanese with any other region returns false.
    return Locale.JAPANESE.equals(setLocale) || Locale.JAPAN.equals(setLocale);
  }

}
