/*
 * Runs a browser screen that loads a page, supports back, forward, reload, stop and bookmarks, and
 * turns the rendered page into image files for a print preview. A preview click starts a
 * GetWebViewImgThread worker. The worker sends messages to mHandler, which scrolls, zooms and
 * captures the WebView on the UI thread and then calls notify on the worker, until a success,
 * failure or cancel message ends the run. clickedFlag and the transparent cover view block
 * repeated actions while a capture or a child screen is open; the handler's end cases and
 * onActivityResult clear them. The URL starts from the saved preferences or a shared link, follows
 * navigation and page loads, and the URL box text is saved again in onStop.
 */
package com.velralio.smartprint.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.cnst.Const;
import com.velralio.smartprint.util.DataManager;
import com.velralio.smartprint.util.GetWebViewImgThread;
import com.velralio.smartprint.util.WebManager;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web画面のActivityクラス.
 * <p>
 * WEB画面機能の処理を担当する。
 * </p>
 */
public class WebPageActivity extends BaseActivity implements View.OnClickListener {

    /** ロガー */
    private static final Logger logger = LoggerFactory.getLogger(WebPageActivity.class);

    /** ダイアログキャンセルを示す値 */
    public static final int WHAT_CANCEL_DIALOG = 0;
    /** 画像が取得済みを示す値 */
    public static final int WHAT_GET_IMG_SUCCESS = 1;
    /** Webページのスクロールを示す値 */
    public static final int WHAT_WEBVIEW_SCROOL = 2;
    /** WebビューをA4の大きさに合わせたことを示す値 */
    public static final int WHAT_ZOOM_WEBVIEW = 3;
    /** Webビューをキャプチャー画像することを示す値 */
    public static final int WHAT_CAPTUR_WEBVIEW_PICTURE = 4;
    /** 画像の取得に失敗を示す値 */
    public static final int WHAT_GET_IMG_FAIL = 5;

    /** URLとして使用可能なプロトコル */
    private static final String[] ACCEPTABLE_URL_STARTS = { "http:", "https:", "about:", "data:", "javascript:",
            "file:", "content:" };

    /**
     * URLとして利用可能かチェックを行う.
     *
     * @param url チェック対象のURL
     *
     * @return 判定結果の真偽値
     */
    static boolean urlHasAcceptableScheme(String url) {
        logger.trace("urlHasAcceptableScheme(String) - start");

        // Returns on the first matching scheme, so the order of ACCEPTABLE_URL_STARTS does not
        // change the result.
        for (int i = 0; i < ACCEPTABLE_URL_STARTS.length; i++) {
            if (url.startsWith(ACCEPTABLE_URL_STARTS[i])) {
                logger.trace("urlHasAcceptableScheme(String) - end");
                return true;
            }
        }
        
        logger.trace("urlHasAcceptableScheme(String) - end");
        return false;
    }

    /** アクティビティのアクティビティの結果 ブックマークリスト画面用 */
    private static final int BOOKMARKSLIST_RESULT = 0;
    /** アクティビティのアクティビティの結果 プレビュー画面用 */
    private static final int PREVIEW_RESULT = 1;
    /** アクティビティのアクティビティの結果 ブックマーク追加画面用 */
    private static final int ADD_PREVIEW_RESULT = 2;

    /** URL文字列を入力するテキストボックス */
    private EditText urlText;
    /** プレビューボタン */
    private Button previewBtn;
    /** キャンセルボタン */
    private Button cancelBtn;
    /** リフレッシュボタン */
    private Button refreshBtn;
    /** 戻るボタン */
    private Button previousBtn;
    /** 進むボタン */
    private Button nextBtn;
    /** ブックマークへ追加ボタン */
    private Button addMarkBtn;
    /** ブックマークボタン */
    private Button bookMarksBtn;
    /** タイトルバーのタイトル */
    private TextView mTitle;
    /** WebView */
    private WebView webView;
    /** プログレスバー */
    private ProgressBar mProgressBar;
    /** 画面を覆う透明ビュー */
    private View cover;
    /** ロード中の処理を表示するプログレスバーダイアログ */
    private ProgressDialog progressDialog;

    /** WebPageActivityの設定を保存するPreferences */
    private SharedPreferences settingPrefs;
    /** Preferencesを編集するEditor */
    private SharedPreferences.Editor editPrefs;

    /** WebManager */
    private WebManager webManager;

    /** アクセスするURL(初期値はホーム) */
    private String mUrl = "";
    /** 選択した画像群のファイル名リスト */
    private ArrayList<String> mImgList;

    /** 画像を取得するスレッド */
    private GetWebViewImgThread myThread = null;
    /** 多重クリック防止のためのフラグ */
    private boolean clickedFlag = false;

    /**
     * Handler class
     */
    private Handler mHandler = new Handler() {
        // The handler is built without a looper during activity construction, so it runs on the UI
        // thread, where WebView calls belong. WHAT_CANCEL_DIALOG, WHAT_GET_IMG_SUCCESS and
        // WHAT_GET_IMG_FAIL end a capture; the scroll, zoom and capture cases are intermediate
        // steps that end by waking the worker.
        public void handleMessage(Message msg) {
            logger.trace("$Handler.handleMessage(Message) - start");

            switch (msg.what) {
                // Dialogをキャンセルする場合
                case WHAT_CANCEL_DIALOG:
                    logger.info("WHAT_CANCEL_DIALOG");

                    // Cancel frees the drawing cache, closes the dialog, hides the cover and
                    // clears clickedFlag so the preview button works again; unlike the success
                    // case it leaves myThread as it is.
                    webManager.destroyDrawingCache(); // キャッシュ解放

                    // The dialog may already be closed by an earlier end message, hence the check;
                    // setting it to null also lets onDestroy skip it.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                        progressDialog = null;
                    }

                    cover.setVisibility(View.INVISIBLE);
                    clickedFlag = false;
                    break;
                case WHAT_GET_IMG_SUCCESS:
                    logger.info("WHAT_GET_IMG_SUCCESS");

                    webManager.destroyDrawingCache(); // キャッシュ解放

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                        progressDialog = null;
                    }

                    // Stopping and dropping the worker here means the next preview click builds a
                    // fresh thread and onDestroy finds nothing to interrupt.
                    if (myThread != null) {
                        myThread.interrupt();
                        myThread = null;
                    }

                    // Shrinks the page scale again once the capture steps are done.
                    webManager.scaleToMin(); // 縮小

                    @SuppressWarnings("unchecked")
                    ArrayList<String> arrayList = (ArrayList<String>) msg.obj;
                    // msg.obj carries the worker's list of captured image file names, kept in
                    // mImgList for the preview screen.
                    mImgList = arrayList;

                    // A null or empty list ends quietly, with the cover hidden and clicks
                    // re-enabled. With entries, the cover and clickedFlag stay set until
                    // onActivityResult handles PREVIEW_RESULT.
                    if (mImgList == null || mImgList.size() <= 0) {
                        cover.setVisibility(View.INVISIBLE);
                        clickedFlag = false;
                    } else {
                        // プレビューダイアログを表示
                        Intent it = new Intent(WebPageActivity.this, PhotoPreviewActivity.class);
                        Bundle bundle = new Bundle();
                        // The preview screen receives the source marker 1, the image file names
                        // and the current page URL.
                        bundle.putInt("FromActivity", 1); // 1はWeb画面をいう意味
                        bundle.putStringArrayList("selectImageId", mImgList);
                        bundle.putString("webUrl", mUrl);
                        it.putExtras(bundle);
                        startActivityForResult(it, PREVIEW_RESULT);
                    }
                    break;
                case WHAT_WEBVIEW_SCROOL:
                    logger.info("WHAT_WEBVIEW_SCROOL");

                    // msg.obj is a Point holding the scroll offset the worker asks for. For
                    // example, Point(0, 1200) scrolls to x 0, y 1200, and the drawing cache taken
                    // at that position is handed to the worker.
                    Point p = (Point) msg.obj;

                    webManager.scrollTo(p.x, p.y); // スクロール
                    logger.info("p.x = " + p.x + ", p.y = " + p.y);

                    // スレッドに通知
                    myThread.setmBitmap(webManager.getDrawingCache(true));
                    // notify has to be called while holding myThread's monitor, or Java throws
                    // IllegalMonitorStateException. The bitmap is set before this so the woken
                    // worker already has it.
                    synchronized (myThread) {
                        myThread.notify();
                    }
                    break;
                // The value returned by scaleToFitA4 is passed to the worker as its zoom count
                // before the page is moved back to the top-left and the worker is woken.
                case WHAT_ZOOM_WEBVIEW: // WebViewサイズをA4に正確にフィットするとき
                    logger.info("WHAT_ZOOM_WEBVIEW");

                    // スレッドに通知
                    myThread.setZoomCount(webManager.scaleToFitA4());
                    webManager.scrollTo(0, 0); // ページを左上に戻る
                    synchronized (myThread) {
                        myThread.notify();
                    }
                    break;
                case WHAT_CAPTUR_WEBVIEW_PICTURE: // Pictureをキャプチャー画像する
                    logger.info("WHAT_CAPTUR_WEBVIEW_PICTURE");

                    // Below API 18 the worker gets a Picture from capturePicture; from API 18 on
                    // it gets a Bitmap from webManager.draw, through a different setter.
                    if (Build.VERSION.SDK_INT < 18) {
                        // Pictureを取得し、スレッドに通知
                        myThread.setPicture(webManager.capturePicture());
                    } else {
                        // Bitmapを取得し、スレッドに通知
                        myThread.setmBitmap(webManager.draw());
                    }

                    synchronized (myThread) {
                        myThread.notify();
                    }
                    break;
                case WHAT_GET_IMG_FAIL:
                    logger.info("WHAT_GET_IMG_FAIL Enter");

                    // Failure does the same cleanup as cancel: cache freed, dialog closed, cover
                    // hidden and clicks re-enabled.
                    webManager.destroyDrawingCache(); // キャッシュ解放

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                        progressDialog = null;
                    }
                    cover.setVisibility(View.INVISIBLE);
                    clickedFlag = false;
                    break;
            }
            logger.trace("$Handler.handleMessage(Message) - end");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.trace("onCreate(Bundle) - start");

        // enableSlowWholeDocumentDraw only takes effect if called before any WebView exists. It
        // therefore comes before setContentView, which inflates the WebView, and lets later draws
        // cover the whole page, not just the visible part.
        super.onCreate(savedInstanceState);

        // API21以降のために下記メソッドを追加
        if (Build.VERSION.SDK_INT >= 21) {
            WebView.enableSlowWholeDocumentDraw();
        }

        setContentView(R.layout.web_page_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_printer_image);

        // 設定値を取得
        settingPrefs = getSharedPreferences("homePrefs", 0);
        // The URL saved by the last onStop, or empty when nothing was saved.
        mUrl = settingPrefs.getString("webUrl", "");
        
        // 共有からの処理
        if ((Intent.ACTION_SEND).equals(getIntent().getAction())) {
            CharSequence cs = getIntent().getExtras().getCharSequence(Intent.EXTRA_TEXT);
            if (cs != null && ! "".equals(cs)) {
                String sharedUrl = cs.toString().trim();
                if (URLUtil.isHttpUrl(sharedUrl) || URLUtil.isHttpsUrl(sharedUrl)) {
                    mUrl = sharedUrl;
                }
            }
        }

        // Runs after mUrl is settled so the URL box shows it, and before the WebManager is built
        // because it looks up the webView that WebManager wraps.
        initView();

        // The result is ignored here: when offline the alert appears, but the setup and the first
        // load still go ahead.
        checkInternet(); // ネットワークチェック

        // Create the WebManager
        webManager = new WebManager(webView);

        // Add an WebViewClient
        webManager.setWebViewClient(new myWebViewClient());

        // 進捗表示のために
        webManager.setWebChromeClient(new myWebChromeClient());

        // 設定のボタン表示状態を設置する
        setBtnState();

        // Listen for the "enter" key
        urlText.setOnKeyListener(new View.OnKeyListener() {
            // Enter on key-down navigates only when online and returns true to consume the key;
            // every other key, and Enter while offline, returns false so default handling runs.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                logger.trace("$View.OnKeyListener.onKey(View, int, KeyEvent) - start");

                // If the event is a key-down event on the "enter" button
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (checkInternet()) {
                        navigateToUrl();
                        logger.trace("$View.OnKeyListener.onKey(View, int, KeyEvent) - end");
                        return true;
                    }
                }
                logger.trace("$View.OnKeyListener.onKey(View, int, KeyEvent) - end");
                return false;
            }
        });

        // キャッシュ一時ファイルをクリア
        new Thread() {
            // Deletes leftover files in the temporary folder on a separate thread so the file work
            // does not hold up the UI thread.
            public void run() {
                logger.trace("$Thread.run() - start");
                File folder = new File(Const.TEMP_FILE_RELATIVE_PATH);
                DataManager.getInstance().deleteFiles(folder);
                logger.trace("$Thread.run() - end");
            }
        }.start();

        // mUrl can still be empty here when nothing was saved or shared.
        webManager.loadUrl(mUrl);

        logger.trace("onCreate(Bundle) - end");
    }

    /**
     * 画面の初期化をする.
     * <p>
     * ボタンイベントの登録  / テキストボックスの初期値
     * </p>
     */
    private void initView() {
        // Looks up the views and sets their start state. Preview, add-bookmark and refresh stay
        // disabled and cancel stays hidden until the page callbacks below switch them.
        logger.trace("initView() - start");
        
        webView = (WebView) findViewById(R.id.webView);
        mTitle = (TextView) findViewById(R.id.title_view);
        mTitle.setText(R.string.WEB_TITLE);

        previewBtn = (Button) findViewById(R.id.btn_title_print_setting);
        previewBtn.setVisibility(View.VISIBLE);
        previewBtn.setEnabled(false);
        previewBtn.setBackgroundResource(R.drawable.scan_preview_print_button_selector);

        cover = (View) findViewById(R.id.overcover);
        cover.setVisibility(View.INVISIBLE);

        mProgressBar = (ProgressBar) findViewById(R.id.WebViewProgress);
        // A maximum of 100 matches the 0 to 100 progress values given to onProgressChanged.
        mProgressBar.setMax(100);
        mProgressBar.setVisibility(View.INVISIBLE);

        previewBtn.setOnClickListener(this);

        urlText = (EditText) findViewById(R.id.urlText);
        urlText.clearFocus();
        urlText.setText(mUrl);

        urlText.setOnFocusChangeListener(new FocusListener());
        // Returning true consumes the long press, so the URL box gets no default long-press
        // action.
        urlText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                logger.trace("$View.OnLongClickListener.onLongClick(View) - start");
                logger.trace("$View.OnLongClickListener.onLongClick(View) - end");
                return true;
            }
        });

        TextWatcher mTextWatcher = new MyTextWatcher();
        urlText.addTextChangedListener(mTextWatcher);

        // ボタンの値を設定
        cancelBtn = (Button) findViewById(R.id.cancelBtn);
        refreshBtn = (Button) findViewById(R.id.refreshBtn);
        previousBtn = (Button) findViewById(R.id.previousBtn);
        nextBtn = (Button) findViewById(R.id.nextBtn);
        addMarkBtn = (Button) findViewById(R.id.addMarkBtn);
        bookMarksBtn = (Button) findViewById(R.id.bookMarksBtn);

        cancelBtn.setOnClickListener(this);
        refreshBtn.setOnClickListener(this);
        previousBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        addMarkBtn.setOnClickListener(this);
        bookMarksBtn.setOnClickListener(this);

        addMarkBtn.setEnabled(false);

        refreshBtn.setVisibility(View.VISIBLE);
        refreshBtn.setEnabled(false);
        cancelBtn.setVisibility(View.GONE);

        logger.trace("initView() - end");
    }

    /**
     * ProgressDialogの生成処理.
     *
     * @param id 文字列のリソースID
     * @return ProgressDialogクラスのインスタンス
     */
    private ProgressDialog creatProgressDialog(int id) {
        // The dialog cannot be cancelled with the back key, so only the handler's end cases and
        // onDestroy close it.
        logger.trace("creatProgressDialog(int) - start");

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(id));
        progressDialog.setCancelable(false);

        logger.trace("creatProgressDialog(int) - end");
        return progressDialog;
    }

    /**
     * URLテキストでフォーカスを取得するか否かのListener.
     * <p>
     * <ul>
     * <li>フォーカスを取得したら全文選択する。
     * <li>ソフトキーボードの表示を切り替える。
     * </ul>
     * </p>
     */
    class FocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            logger.trace("onFocusChange(View, boolean) - start");

            // Select-all is only switched on when focus is gained, but the keyboard toggle below
            // runs on both gain and loss of focus.
            if (hasFocus) {
                logger.info("hasFocus = true");
                ((EditText) v).setSelectAllOnFocus(true);
            }
            // ソフトキーボードの表示を切り替える。
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

            logger.trace("onFocusChange(View, boolean) - end");
        }

    }

    /**
     * URLテキストが変わるときのListener.
     * <p>
     * ブックマーク追加ボタンの活性・非活性の設定
     * </p>
     */
    class MyTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            logger.trace("afterTextChanged(Editable) - start");

            // The add-bookmark button follows whether the trimmed text is empty. For example, "  "
            // trims to "" and disables it, while "a.b" enables it. The watcher also fires on the
            // setText call in onPageStarted.
            String urlString = urlText.getText().toString().trim();
            if (urlString != null && ! urlString.equals("")) {
                addMarkBtn.setEnabled(true);
            } else {
                addMarkBtn.setEnabled(false);
            }

            logger.trace("afterTextChanged(Editable) - end");
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * onClick event.
     *
     * @param v View instance
     */
    @Override
    public void onClick(View v) {
        logger.trace("onClick(View) - start");

        // Clearing focus first ends URL editing, and through FocusListener toggles the keyboard,
        // before any button action runs.
        urlText.clearFocus();
        logger.info("v.getId()=" + v.getId());
        switch (v.getId()) {
            // プレビューボタンクリック
            case R.id.btn_title_print_setting:
                // clickedFlag blocks a second capture while one is running. The dialog is shown
                // and the cover made visible before the worker starts, so nothing else can be
                // touched meanwhile.
                if (! clickedFlag) {
                    // プログレスバーを表示
                    progressDialog = creatProgressDialog(R.string.WAITING_DIALOG);
                    progressDialog.show();

                    // 画像取得用スレッドを起動
                    if (myThread != null) {
                        myThread.interrupt();
                        myThread = null;
                    }
                    cover.setVisibility(View.VISIBLE);
                    // The worker gets webManager and mHandler and drives the capture by sending
                    // the messages handled above.
                    myThread = new GetWebViewImgThread(webManager, mHandler);
                    myThread.start();

                    clickedFlag = true;
                }

                break;
            case R.id.cancelBtn:
                webManager.stopLoading();
                break;
            case R.id.refreshBtn:
                // Reloads mUrl, which onPageFinished keeps at the last finished URL.
                webManager.reload(mUrl);
                break;
            case R.id.previousBtn:
                // After going back, this only disables previous when no history is left and only
                // enables next; setBtnState in onPageFinished later sets both buttons in full.
                webManager.goBack();
                if (! webManager.canGoBack()) {
                    previousBtn.setEnabled(false);
                }
                if (webManager.canGoForward()) {
                    nextBtn.setEnabled(true);
                }

                break;
            case R.id.nextBtn:
                webManager.goForward();
                if (webManager.canGoBack()) {
                    previousBtn.setEnabled(true);
                }
                if (! webManager.canGoForward()) {
                    nextBtn.setEnabled(false);
                }
                break;
            case R.id.addMarkBtn:
                // Opens the bookmark editor with -1L as the bookmark id and the current title, URL
                // and favicon; clickedFlag stays set until ADD_PREVIEW_RESULT comes back.
                if (! clickedFlag) {
                    Intent i = new Intent(WebPageActivity.this, EditBookmarkActivity.class);
                    i.putExtra("EXTRA_ID_BOOKMARK_ID", -1L);
                    i.putExtra("EXTRA_ID_BOOKMARK_TITLE", webManager.getTitle());
                    i.putExtra("EXTRA_ID_BOOKMARK_URL", webManager.getUrl());
                    i.putExtra("EXTRA_ID_BOOKMARK_FAVICON", webManager.getFavicon());
                    startActivityForResult(i, ADD_PREVIEW_RESULT);

                    clickedFlag = true;
                }

                break;
            case R.id.bookMarksBtn:
                // Opens the bookmark list; a URL it returns is loaded in onActivityResult.
                if (! clickedFlag) {
                    // ブックマークリスト画面を表示
                    Intent i = new Intent(WebPageActivity.this, BookmarksListActivity.class);
                    startActivityForResult(i, BOOKMARKSLIST_RESULT);
                    clickedFlag = true;
                }
                break;
            default:
                break;
        }
        logger.trace("onClick(View) - end");
    }

    /**
     * イベント処理.
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        logger.trace("onDestroy() - start");

        // Interrupts the worker and dismisses a showing dialog before super.onDestroy, so no
        // dialog window stays attached to the finished activity.
        if (myThread != null) {
            myThread.interrupt();
            myThread = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();

        logger.trace("onDestroy() - end");
    }

    /**
     * イベント処理.
     *
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.trace("onActivityResult(int, int, Intent) - start");

        super.onActivityResult(requestCode, resultCode, data);
        // Every request code clears clickedFlag whatever the resultCode, so a child screen that is
        // cancelled still re-enables the buttons.
        switch (requestCode) {
            case BOOKMARKSLIST_RESULT:
                logger.info("BOOKMARKSLIST_RESULT");
                // Only a returned Intent loads a URL; it is read from the EXTRA_ID_BOOKMARK_URL
                // extra.
                if (data != null) {
                    mUrl = data.getExtras().getString("EXTRA_ID_BOOKMARK_URL");
                    webManager.loadUrl(mUrl);
                }
                clickedFlag = false;
                break;
            case PREVIEW_RESULT:
                logger.info("PREVIEW_RESULT");
                // When the preview closes, the page goes back to the top-left and the cover from
                // the capture is removed.
                webManager.scrollTo(0, 0);
                cover.setVisibility(View.INVISIBLE);
                urlText.clearFocus();
                clickedFlag = false;
                break;
            case ADD_PREVIEW_RESULT:
                clickedFlag = false;
                break;
        }

        logger.trace("onActivityResult(int, int, Intent) - end");
    }

    /**
     * URLテキストボックスのURLを再取得する
     * <p>
     * 空の場合、WebManagerの現在のURLを使用する
     * </p>
     */
    private void navigateToUrl() {
        logger.trace("navigateToUrl() - start");

        mUrl = urlText.getText().toString();
        urlText.clearFocus();

        if (mUrl != null && mUrl.length() > 0) {
            // If we don't have a URL scheme, prepend http://.
            if (! urlHasAcceptableScheme(mUrl)) {
                mUrl = "http://" + mUrl;
            }
        } else {
            mUrl = webManager.getUrl();
        }

        // Load the fixed URL.
        webManager.loadUrl(mUrl);

        logger.trace("navigateToUrl() - end");
    }

    /**
     * ボタンの状態を設定.
     */
    private void setBtnState() {
        logger.trace("setBtnState() - start");

        // Sets both history buttons from the WebManager's current back and forward state.
        if (webManager.canGoBack()) {
            previousBtn.setEnabled(true);
        } else {
            previousBtn.setEnabled(false);
        }
        if (webManager.canGoForward()) {
            nextBtn.setEnabled(true);
        } else {
            nextBtn.setEnabled(false);
        }

        logger.trace("setBtnState() - end");
    }

    /**
     * ネット接続状態をチェック.
     *
     * @return 判定結果の真偽値
     */
    private boolean checkInternet() {
        logger.trace("checkInternet() - start");

        // When offline, shows an alert with only an OK button and returns false, so the Enter key
        // handler skips navigation.
        if (! DataManager.getInstance().isConnectingToInternet()) {
            new AlertDialog.Builder(this).setMessage(R.string.GOOGLE_DRIVE_ERROR_HTTP)
                    .setPositiveButton(getResources().getString(R.string.BTN_OK), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");

                            dialog.dismiss();

                            logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
                        }
                    }).create().show();

            logger.trace("checkInternet() - end");
            return false;
        }

        logger.trace("checkInternet() - end");
        return true;
    }

    /**
     * イベント処理.
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        logger.trace("onKeyDown(int, KeyEvent) - start");

        // A first back press with no repeat closes the screen, not the WebView history, and
        // super.onKeyDown still runs after finish.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // 戻るキーで画面を終了する
            finish();
        }
        boolean returnboolean = super.onKeyDown(keyCode, event);

        logger.trace("onKeyDown(int, KeyEvent) - end");
        return returnboolean;
    }

    @Override
    protected void onStop() {
        logger.trace("onStop() - start");

        super.onStop();

        // 設定値を保存
        settingPrefs = getSharedPreferences("homePrefs", 0);
        editPrefs = settingPrefs.edit();
        String urlString = urlText.getText().toString().trim();
        if (! TextUtils.isEmpty(urlString)) {
            editPrefs.putString("webUrl", urlString);
        } else {
            editPrefs.putString("webUrl", "");
        }
        editPrefs.commit();

        logger.trace("onStop() - end");
    }

    /**
     * プロキシ設定ダイアログを表示する
     *
     * @param username ユーザ名
     * @param password パスワード
     * @param handler WebViewClientHandler
     * @param host ホスト
     * @param realm レルム
     */
    public void alertHostSettingDialog(String username, String password, final HttpAuthHandler handler,
            final String host, final String realm) {
        // Fills in any known user name and password, titles the dialog with host and realm, and
        // answers the WebView's pending auth request.
        logger.trace("alertHostSettingDialog(String, String, HttpAuthHandler, String, String) - start");

        final View v = LayoutInflater.from(this).inflate(R.layout.host_setting_layout, null);
        if (username != null) {
            ((EditText) v.findViewById(R.id.username_edit)).setText(username);
        }
        if (password != null) {
            ((EditText) v.findViewById(R.id.password_edit)).setText(password);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(String.format(getString(R.string.WEB_NEED_PROXY), host, realm));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setView(v);

        // OK saves the typed credentials for this host and realm through webManager, then
        // continues the request with them.
        builder.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");

                String nm = ((EditText) v.findViewById(R.id.username_edit)).getText().toString();
                String pw = ((EditText) v.findViewById(R.id.password_edit)).getText().toString();
                webManager.setHttpAuthUsernamePassword(host, realm, nm, pw);
                handler.proceed(nm, pw);

                logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
            }
        });

        // The cancel button and the dialog's cancel listener both call handler.cancel, so the
        // request gets an answer whether the user confirms, presses cancel or dismisses the
        // dialog.
        builder.setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");

                handler.cancel();

                logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                logger.trace("$DialogInterface.OnCancelListener.onCancel(DialogInterface) - start");

                handler.cancel();

                logger.trace("$DialogInterface.OnCancelListener.onCancel(DialogInterface) - end");
            }
        });
        AlertDialog dialog = builder.create();
        // Asks for the soft keyboard when the dialog opens; focus goes to the user name field
        // after show.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        v.findViewById(R.id.username_edit).requestFocus();

        logger.trace("alertHostSettingDialog(String, String, HttpAuthHandler, String, String) - end");
    }

    /**
     * プログレス状態を表示するWebClient
     */
    class myWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            logger.trace("onProgressChanged(WebView, int) - start");

            // Feeds the 0 to 100 load progress into the bar that onPageStarted makes visible.
            mProgressBar.setProgress(newProgress);

            logger.trace("onProgressChanged(WebView, int) - end");
        }

    }

    /**
     * WebViewClient class
     */
    class myWebViewClient extends WebViewClient {

        /**
         * Saved credentials are reused only when the handler allows it, a view is given and the
         * store returns exactly two entries. Otherwise the dialog asks the user, and any exception
         * from it is logged rather than thrown back into the WebView callback.
         */
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            logger.trace("onReceivedHttpAuthRequest(WebView, HttpAuthHandler, String, String) - start");

            String username = null;
            String password = null;

            // 保存済みの認証情報を再利用できる場合は取得する
            boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword();
            if (reuseHttpAuthUsernamePassword && view != null) {
                String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
                if (credentials != null && credentials.length == 2) {
                    username = credentials[0];
                    password = credentials[1];
                }
            }

            if (username != null && password != null) {
                handler.proceed(username, password);
            } else {
                try {
                    alertHostSettingDialog(username, password, handler, host, realm);
                } catch (Exception e) {
                    logger.warn("onReceivedHttpAuthRequest(WebView, HttpAuthHandler, String, String)", e);
                    e.printStackTrace();
                }
            }

            logger.trace("onReceivedHttpAuthRequest(WebView, HttpAuthHandler, String, String) - end");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            logger.trace("onPageFinished(WebView, String) - start");

            // Re-enables the actions that onPageStarted turned off, swaps the cancel button back
            // to refresh and updates the history buttons.
            previewBtn.setEnabled(true);
            addMarkBtn.setEnabled(true);

            refreshBtn.setEnabled(true);
            refreshBtn.setVisibility(View.VISIBLE);

            mProgressBar.setVisibility(View.INVISIBLE);
            cancelBtn.setVisibility(View.GONE);

            setBtnState();
            view.requestFocus();

            // Records the URL that actually finished, such as the target of a redirect, so refresh
            // and the preview's webUrl use it.
            mUrl = url;

            logger.trace("onPageFinished(WebView, String) - end");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            logger.trace("onPageStarted(WebView, String, Bitmap) - start");

            // ロードする時、フォーカスをクリアし、urlの更新を行う。
            urlText.clearFocus();
            // setText fires MyTextWatcher, which may enable add-bookmark; the lines below then
            // disable it until the page finishes.
            urlText.setText(url);

            previewBtn.setEnabled(false);
            addMarkBtn.setEnabled(false);

            refreshBtn.setEnabled(false);
            refreshBtn.setVisibility(View.GONE);

            mProgressBar.setVisibility(View.VISIBLE);
            cancelBtn.setVisibility(View.VISIBLE);

            logger.trace("onPageStarted(WebView, String, Bitmap) - end");
        }
    }
}
