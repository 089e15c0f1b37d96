/*
 * Shows help pages bundled in the app's assets in a WebView, picking the Japanese or English book
 * by the device language. onCreate loads the page and shows a spinner that the WebViewClient
 * closes when a page finishes loading. The language is kept in a field so onResume reloads only
 * when it has changed, and onDestroy closes a spinner that is still showing.
 */
package com.velralio.smartprint.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velralio.smartprint.R;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ヘルプ画面のActivityクラス。
 */
public class HelpActivity extends BaseActivity {

    /** Logger */
    private static final Logger logger = LoggerFactory.getLogger(HelpActivity.class);

    /** 英語のURL */
    private static final String URL_EN = "file:///android_asset/sdps-EN_CD/en-GB/booklist/int/index_book.htm";

    /** 日本語のURL */
    private static final String URL_JA = "file:///android_asset/sdps-JA_CD/ja/booklist/int/index_book.htm";

    /** 画面表示用のWebView */
    private WebView help;

    /** 待ち受けダイアログ */
    private ProgressDialog progressDialog;

    /** 現在のロケール */
    private String language;

    /** URL */
    private String url;

    /** 画面タイトル */
    private TextView mTitle;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.trace("onCreate(Bundle) - start");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_text_view_webpage);

        help = (WebView) findViewById(R.id.helpWeb);

        // タイトルを変更
        mTitle = (TextView) findViewById(R.id.title_view);
        mTitle.setText(R.string.HOME_SCN_TITLE);

        // 現在のロケールを取得する。
        language = getResources().getConfiguration().locale.getLanguage();

        // ロケールに対応したURLをWebViewに設定する。
        reLoadUrl(language);

        progressDialog = creatProgressDialog();
        progressDialog.show();

        WebSettings settings = help.getSettings();
        settings.setBuiltInZoomControls(true);
        // Wide viewport with overview mode opens each page zoomed out to the screen width, and the
        // built-in controls let the user zoom in.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        help.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                logger.trace("$WebViewClient.onPageFinished(WebView, String) - start");

                // Runs for each finished page, including links followed inside the help book.
                progressDialog.cancel();

                logger.trace("$WebViewClient.onPageFinished(WebView, String) - end");
            }
        });

        logger.trace("onCreate(Bundle) - end");
    }

    /**
     * 待ち受けダイアログを作成する。
     * 
     * @return 待ち受けダイアログ
     */
    private ProgressDialog creatProgressDialog() {
        logger.trace("creatProgressDialog() - start");

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.WAITING_DIALOG));
        // Not cancelable, so the back key cannot close it; only onPageFinished or onDestroy closes
        // it.
        progressDialog.setCancelable(false);

        logger.trace("creatProgressDialog() - end");

        return progressDialog;
    }

    /**
     * ロケールに合わせたURLを設定する。
     * 
     * @param myLanguage 現在設定されているロケール
     */
    private void reLoadUrl(String myLanguage) {
        logger.trace("reLoadUrl(String) - start");

        // getLanguage yields only the language code, so "ja" matches Locale.JAPANESE and selects
        // URL_JA, while "en", "fr" or any other code selects URL_EN.
        if (!myLanguage.equals(Locale.JAPANESE.toString()) && !myLanguage.equals(Locale.JAPAN.toString())) {
            url = URL_EN;
        } else {
            url = URL_JA;
        }

        help.loadUrl(url);
        // Logs the field language, which both callers set to myLanguage before calling.
        logger.info("language : " + language + ", loadUrl : " + url);

        logger.trace("reLoadUrl(String) - end");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        logger.trace("onResume() - start");

        super.onResume();

        // 言語を基に表示するサイトを変更する
        String newLanguage = getResources().getConfiguration().locale.getLanguage();
        // Only a changed language reloads, so coming back to the screen otherwise keeps the page
        // the user navigated to.
        if (!newLanguage.equals(language)) {
            language = newLanguage;
            reLoadUrl(newLanguage);
        }

        logger.trace("onResume() - end");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        logger.trace("onDestroy() - start");

        // Dismissing before super.onDestroy keeps the dialog's window from outliving the activity
        // when it is closed mid-load.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();

        logger.trace("onDestroy() - end");
    }
}
