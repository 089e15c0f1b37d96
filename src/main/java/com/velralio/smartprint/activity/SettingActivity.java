/*
 * Builds the settings screen: onCreate installs the content and custom title layouts, then
 * initView finds each row widget by id, sets its label from a string resource and attaches a click
 * listener. Most rows open another settings activity with an explicit Intent. The support, contact
 * and privacy rows instead open a web page through an ACTION_VIEW Intent whose address depends on
 * the current locale. The NFC row is hidden unless the device reports NFC and the language is not
 * Japanese, and the version row shows the installed package's versionName. The language field is
 * scratch state that the support and contact listeners overwrite on each click.
 */
package com.velralio.smartprint.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.util.LocaleUtil;
import com.velralio.smartprint.widget.SettingActivityItemBt;
import com.velralio.smartprint.widget.SettingActivityNoimgItemBt;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 設定画面です。
 *
 */
public class SettingActivity extends BaseActivity {
	/**
	 * Shared by the activity and all of its anonymous listeners, most of which log the start and
	 * end of each click at trace level.
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(SettingActivity.class);

	// 印刷設定ボタン
	private SettingActivityItemBt printSettingBtn;
	// スキャン設定ボタン
	private SettingActivityItemBt scanSettingBtn;
	// プリンタ管理ボタン
	private SettingActivityItemBt printersBtn;
	// 端末設定ボタン
	private SettingActivityItemBt deviceSettingBtn;
	// 認証設定ボタン
	private SettingActivityItemBt authBtn;
	// NFCタグ設定
	private SettingActivityItemBt nfcSettingBtn;
	// ヘルプボタン
	private SettingActivityItemBt helpBtn;
	// バージョンボタン
	private SettingActivityNoimgItemBt versionBtn;
	// サポートリンク
	private SettingActivityItemBt supportBtn;
	// お問い合わせリンク
	private SettingActivityItemBt contactBtn;

	// バージョン情報View
	private TextView version;
	// タイトル
	private TextView mTitle;

	// 言語
	private String language;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.trace("onCreate(Bundle) - start");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);

		// Places the title layout in the window's custom title area; initView runs only after both
		// layouts are in place because every view it uses is found by id in the window.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_text_view_webpage);

		initView();

		logger.trace("onCreate(Bundle) - end");
	}

	private void initView() {
		logger.trace("initView() - start");

		mTitle = (TextView) findViewById(R.id.title_view);
		mTitle.setText(R.string.HOME_SCN_PREF);

		// 印刷設定ボタン
		printSettingBtn = (SettingActivityItemBt) findViewById(R.id.bt_print_setting);
		// The row widget shows this string as its label; the same call pattern sets the label on
		// every image row below.
		printSettingBtn.setTextViewText(R.string.PREF_SCN_TITLE1);
		printSettingBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				logger.trace("$View.OnClickListener.onClick(View) - start");

				// No extras are added here, unlike the scan and printer rows.
				Intent intent = new Intent(SettingActivity.this,
						PrintSettingActivity.class);
				SettingActivity.this.startActivity(intent);

				logger.trace("$View.OnClickListener.onClick(View) - end");
			}
		});

		// スキャン設定
		scanSettingBtn = (SettingActivityItemBt) findViewById(R.id.bt_scan_setting);
		scanSettingBtn.setTextViewText(R.string.SCAN_SETTING);
		scanSettingBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				logger.trace("$View.OnClickListener.onClick(View) - start");

				// The extra below carries this class's fully qualified name under
				// FromActivityName; the printer row uses a different key and a plain short name.
				Intent intent = new Intent(SettingActivity.this,
						ScanSettingActivity.class);
				// 起動元Activity名
				intent.putExtra("FromActivityName", SettingActivity.class.getName());
				SettingActivity.this.startActivity(intent);

				logger.trace("$View.OnClickListener.onClick(View) - end");
			}
		});


		// プリンタ管理
		printersBtn = (SettingActivityItemBt) findViewById(R.id.bt_printers);
		printersBtn.setTextViewText(R.string.HOME_SCN_PRINTERS);
		printersBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				logger.trace("$View.OnClickListener.onClick(View) - start");

				Intent intent = new Intent(SettingActivity.this,
						PrinterActivity.class);
				// Passes the literal string SettingActivity under the fromActivity key, not the
				// class name that the scan row sends.
				intent.putExtra("fromActivity", "SettingActivity");
				SettingActivity.this.startActivity(intent);

				logger.trace("$View.OnClickListener.onClick(View) - end");
			}
		});

		// 端末設定
		deviceSettingBtn = (SettingActivityItemBt) findViewById(R.id.bt_device_setting);
		deviceSettingBtn.setTextViewText(R.string.HOME_SCN_OTHER);
		deviceSettingBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This listener, unlike the others, writes no trace log.
				Intent intent = new Intent(SettingActivity.this,
						DeviceSettingActivity.class);
				SettingActivity.this.startActivity(intent);
			}
		});

		// 認証設定
		authBtn = (SettingActivityItemBt) findViewById(R.id.bt_auth_setting);
		authBtn.setTextViewText(R.string.PROPERTY_AUTHORIZATION);
		authBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				logger.trace("$View.OnClickListener.onClick(View) - start");

				Intent intent = new Intent(SettingActivity.this,
						AuthenticationSettingActivity.class);
				SettingActivity.this.startActivity(intent);

				logger.trace("$View.OnClickListener.onClick(View) - end");
			}
		});

		// NFCタグ設定（NFC対応端末かつ日本語以外の場合のみ表示）
		nfcSettingBtn = (SettingActivityItemBt) findViewById(R.id.bt_nfc_setting);
		// Both conditions must hold: an NFC device set to Japanese hides the row, and so does any
		// device without the NFC feature whatever its language.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)
				&& !LocaleUtil.isLanguageJapanese()) {
			nfcSettingBtn.setTextViewText(R.string.nfc_tag_setting_write_button);
			nfcSettingBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					logger.trace("$View.OnClickListener.onClick(View) - start");

					Intent intent = new Intent(SettingActivity.this,
							NfcSettingActivity.class);
					SettingActivity.this.startActivity(intent);

					logger.trace("$View.OnClickListener.onClick(View) - end");
				}
			});
		} else {
			// A hidden row gets no label or listener, and GONE removes it from layout so the rows
			// below close up.
			nfcSettingBtn.setVisibility(View.GONE);
		}

		// ヘルプ
		helpBtn = (SettingActivityItemBt) findViewById(R.id.bt_help);
		helpBtn.setTextViewText(R.string.HOME_MENU_HELP);
		helpBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				logger.trace("$View.OnClickListener.onClick(View) - start");

				Intent intent = new Intent(SettingActivity.this,
						HelpActivity.class);
				SettingActivity.this.startActivity(intent);

				logger.trace("$View.OnClickListener.onClick(View) - end");
			}
		});

		// バージョン情報
		versionBtn = (SettingActivityNoimgItemBt) findViewById(R.id.bt_version);
		// The version row is the no-image variant and takes only a title; the number itself goes
		// into the separate version_data view.
		versionBtn.setTitleText(R.string.VERSION);

		version = (TextView) findViewById(R.id.version_data);
		// パッケージ情報を取得
		try {
			// Looks up this app's own package; GET_ACTIVITIES asks for the activity list too,
			// though only versionName is read.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_ACTIVITIES);
			// バージョンをセット
			version.setText(packageInfo.versionName);
		} catch (NameNotFoundException e) {
			// If the lookup fails, the version view keeps whatever text the layout gave it and the
			// screen still opens.
			logger.warn("initView() - exception ignored", e);
		}

		// サポートリンク
		supportBtn = (SettingActivityItemBt) findViewById(R.id.bt_support);
		supportBtn.setTextViewText(R.string.ABOUT_SCN_SUPPORT_LINK);
		supportBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				logger.trace("$View.OnClickListener.onClick(View) - start");
				// Read at click time rather than in onCreate, so the page matches the locale in
				// force when the user taps; the result lands in the shared language field.
				language = getResources().getConfiguration().locale
						.getLanguage();
				Intent intent;
				// A language code equal to either Japanese locale string picks the second address;
				// any other code, for example en, picks the first.
				if ((!language.equals(Locale.JAPANESE.toString()))
						&& (!language.equals(Locale.JAPAN.toString()))) {
					intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://www.vendor.example/software/printandscan/"));
				} else {
					intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://www.vendor-jp.example/software/utility/smartdevice/printandscan/"));
				}
				// An ACTION_VIEW Intent with an http Uri is handed to whichever installed app
				// handles web links.
				SettingActivity.this.startActivity(intent);
				logger.trace("$View.OnClickListener.onClick(View) - end");
			}
		});

		// お問い合わせリンク
		contactBtn = (SettingActivityItemBt) findViewById(R.id.bt_contact);
		contactBtn.setTextViewText(R.string.ABOUT_SCN_CONTACT_LINK);
		contactBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				logger.trace("$View.OnClickListener.onClick(View) - start");
				// Same locale test as the support row, again overwriting the shared language
				// field.
				language = getResources().getConfiguration().locale
						.getLanguage();
				Intent intent;
				if ((!language.equals(Locale.JAPANESE.toString()))
						&& (!language.equals(Locale.JAPAN.toString()))) {
					intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://www.vendor.example/contact/"));
				} else {
					intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://www.vendor-jp.example/SOUDAN/product.html"));
				}
				SettingActivity.this.startActivity(intent);
				logger.trace("$View.OnClickListener.onClick(View) - end");
			}
		});

		// プライバシーポリシー
		SettingActivityItemBt privacyPolicyBtn =
				(SettingActivityItemBt) findViewById(R.id.bt_privacy_policy);
		privacyPolicyBtn.setTextViewText(R.string.privacy_policy);
		privacyPolicyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri;
				// Unlike the link rows above, this compares the whole default locale, language and
				// country: ja_JP picks the first address, while plain ja or ja with another
				// country falls to the second.
				if (Locale.JAPAN.equals(Locale.getDefault())) {
					uri = Uri.parse("http://jp.vendor.example/privacy/index_2.html");
				} else {
					uri = Uri.parse("https://www.vendor.example/privacy/index_2.html");
				}

				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// Resolves to the enclosing activity's startActivity, since the anonymous listener
				// has no method of that name.
				startActivity(intent);
			}
		});

		logger.trace("initView() - end");
	}
}
