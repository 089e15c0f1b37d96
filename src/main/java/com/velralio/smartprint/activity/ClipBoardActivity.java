/*
 * Renders clipboard text as paged preview images in a Gallery and prints those pages. onCreate
 * builds the views and registers a one-shot layout listener. Once the gallery has been measured,
 * that listener reads the clipboard and starts LoadTextBitmapTask, which renders pages off the UI
 * thread. onPostExecute then swaps the pages into bitList, saves each one as a JPEG whose path
 * goes into pathList, and refreshes the adapter. Gallery size is kept both in this activity's
 * fields and in PreviewBitmap's static fields, and isStartable and createJob read pathList to
 * print.
 */
package com.velralio.smartprint.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.print.DeviceInfo;
import com.velralio.smartprint.print.JobAttributes;
import com.velralio.smartprint.print.PrintJob;
import com.velralio.smartprint.print.PrintManager;
import com.velralio.smartprint.setting.PrintPreviewSetting;
import com.velralio.smartprint.util.DataManager;
import com.velralio.smartprint.util.TextUtil;
import com.velralio.smartprint.util.ViewManager;
import com.velralio.smartprint.widget.PreviewBitmap;
import com.velralio.smartprint.widget.PreviewGallery;
import com.velralio.smartprint.widget.PrintPageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * クリップボードのテキストのプレビュー画面を持つActivityクラス
 */
public class ClipBoardActivity extends PrintJobExecutionActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

    private static final Logger logger = LoggerFactory.getLogger(ClipBoardActivity.class);

    /**
     * 画面に設定情報と印刷情報をもつオブジェクト
     */
    private PrintPreviewSetting mSetting;

    /**
     * 印刷ボタン
     */
    private Button printBtn;
    
    /**
     * 設定ボタン
     */
    private Button printSettingBtn;

    /**
     * 現在表示しているページ
     */
    private TextView page;

    /**
     * 現在画面ファイル名を表示する
     */
    private TextView header_file_name;

    /**
     * カラー設定情報を表示する
     */
    private ImageView header_color;
    
    /**
     * タイトル
     */
    private TextView mTitle;

    /**
     * Previewを表示するGallery
     */
    private PreviewGallery mGallery;

    /**
     * GalleryのAdapter
     */
    private TextCilpboardAdapter mAdapter;

    /**
     * StringからBitmapを生成するtask
     */
    private LoadTextBitmapTask mTask;

    /**
     * コンテンツBitmapのList
     */
    private List<Bitmap> bitList = new ArrayList<Bitmap>();

    /**
     * Starts empty and is replaced only when the clipboard returns text inside onGlobalLayout; the
     * print button is enabled at that same moment, so an empty clipboard leaves printing disabled.
     */
    private String clipboardText = "";

    /**
     * Previewヘッダ
     */
    private LinearLayout previewHeader;

    /**
     * Previewフッタ
     */
    private LinearLayout previewBottom;

    /**
     * Rebuilt on every task run from the current paper size, orientation and font size, so a
     * changed setting takes effect on the next render.
     */
    private TextUtil textUtil;

    /**
     * コンテンツBitamapを保存するディレクトリ
     */
    private static final String CLIPBOARD_TMP_FOLDER = "/clip_temp";

    /**
     * Measured gallery width in pixels, zero until the first layout pass; onConfigurationChanged
     * compares against it to detect the new layout.
     */
    private int galleryWidth;

    private int galleryHeight;

    /**
     * Becomes true once the clipboard has been read after layout, and is handed to the settings
     * screen as the "fontSizeState" extra.
     */
    private boolean fontSizeState = false;

    /**
     * Null until the first task's onPreExecute; each run replaces it with a fresh list, so paths
     * from an earlier render are never printed.
     */
    private ArrayList<String> pathList = null;

    private ClipboardManager manager;

    /**
     * Created in a field initializer on the UI thread, so the polling runnable posted to it runs
     * on the main thread.
     */
    private Handler handler = new Handler();

    /**
     * Kept in a field so onDestroy can remove a pending poll, and so run() can repost the latest
     * instance.
     */
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        logger.trace("onCreate(Bundle) - start");

        super.onCreate(savedInstanceState);
        // Registration is undone in onDestroy.
        ViewManager.getInstance().addActivity(this);

        DataManager.getInstance().createSDCardDialog(this, R.string.USB_CONN);

        // Must come before setContentView, because Android rejects window features requested after
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.clip_board_layout);

        initView();

        logger.trace("onCreate(Bundle) - end");

    }

    /**
     * 画面初期化
     */
    private void initView() {

        logger.trace("initView() - start");

        mSetting = new PrintPreviewSetting();
        // Defaults are written only when the preferences file is missing, so existing user
        // settings are kept.
        if (!mSetting.getPreviewPrefsFile().exists()) {
            mSetting.setPreviewSetting();
        }
        // Device info is copied to the preview tab only when the preview has none and the device
        // tab has some.
        if (!DeviceInfo.hasDataForPreviewDeviceTab() && DeviceInfo.hasDataForDeviceTab()) {
            DeviceInfo.savePreviewDeviceInfo();
        }

        setTitle();

        header_file_name = (TextView) findViewById(R.id.clip_board_preview_filename);
        header_file_name.setText(R.string.CLIPBOARD_COLORBAR_TITLE);

        page = (TextView) findViewById(R.id.clip_board_preview_page);

        // The loading indicator stays until the task's onPostExecute dismisses it.
        showLoading();

        printSettingBtn = (Button) findViewById(R.id.btn_clip_board_setting);
        printSettingBtn.setText(R.string.HOME_SCN_PREF);
        printSettingBtn.setVisibility(View.VISIBLE);
        printSettingBtn.setOnClickListener(this);

        printBtn = (Button) findViewById(R.id.clip_board_bottom_print_button);
        printBtn.setOnClickListener(this);
        printBtn.setEnabled(false);
        mGallery = (PreviewGallery) findViewById(R.id.clip_board_image_gallery);

        // Needs mGallery assigned above, because the listener reads its observer and size.
        setGalleryWidthAndHeight();

        mAdapter = new TextCilpboardAdapter(this);
        mGallery.setAdapter(mAdapter);
        mGallery.setOnItemSelectedListener(this);
        mGallery.setOnItemClickListener(this);

        previewHeader = (LinearLayout) findViewById(R.id.clip_board_header);
        previewBottom = (LinearLayout) findViewById(R.id.clip_board_bottom);
        header_color = (ImageView) findViewById(R.id.clip_board_preview_color);

        logger.trace("initView() - end");
    }

    private void setTitle() {
        logger.trace("setTitle() - start");

        mTitle = (TextView) findViewById(R.id.clip_board_title);
        mTitle.setText(R.string.PRV_SCN_TITLE);

        logger.trace("setTitle() - end");
    }

    /**
     * Galleryの高さと幅の設定
     */
    private void setGalleryWidthAndHeight() {
        logger.trace("setGalleryWidthAndHeight() - start");

        // レイアウト後に高さと幅を取得するためこのListenerを利用
        ViewTreeObserver vto = mGallery.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                logger.trace("$OnGlobalLayoutListener.onGlobalLayout() - start");

                // Removing itself makes the listener run once per registration; otherwise every
                // later layout pass would start another render task.
                mGallery.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                galleryWidth = mGallery.getWidth();
                galleryHeight = mGallery.getHeight();
                PreviewBitmap.galleryWidth = galleryWidth;
                PreviewBitmap.galleryHeight = galleryHeight;

                // Reading the clipboard here rather than in onCreate means every re-registration
                // (onRestart, switchFullScreen) re-reads it and re-renders all pages.
                manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                CharSequence paste = manager.getText();
                if (paste != null) {
                    // Pasteするテキストを取得
                    clipboardText = paste.toString();
                    printBtn.setEnabled(true);
                }

                fontSizeState = true;

                // コンテンツBitmapの生成
                mTask = new LoadTextBitmapTask();
                mTask.execute();

                logger.trace("$OnGlobalLayoutListener.onGlobalLayout() - end");
            }
        });

        logger.trace("setGalleryWidthAndHeight() - end");
    }

    /**
     * TextUtilオブジェクトの生成
     * 
     * @return TextUtil
     */
    private TextUtil createInstance() {

        logger.trace("createInstance() - start");

        // Captures the settings at call time; later setting changes need a new instance.
        TextUtil returnTextUtil = new TextUtil(mSetting.getPaperSize(), mSetting.getOrientation(),
                mSetting.getFontSize());

        logger.trace("createInstance() - end");

        return returnTextUtil;
    }

    /**
     * Writes each bitmap in bitList as clipboard_page<i>.jpg inside clip_temp under the app's
     * external files directory, appending paths in page order; three pages give
     * clipboard_page0.jpg to clipboard_page2.jpg. It runs on the UI thread from onPostExecute and
     * relies on pathList having been created in onPreExecute.
     */
    private void saveBitmapToSDCard() {
        logger.trace("saveBitmapToSDCard() - start");

        File path = getExternalFilesDir(null);
        if (path != null) {
            File dir = new File(path + CLIPBOARD_TMP_FOLDER);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            FileOutputStream fos = null;
            for (int i = 0; i < bitList.size(); i++) {
                try {
                    File file = new File(dir, "clipboard_page" + i + ".jpg");
                    file.createNewFile();

                    fos = new FileOutputStream(file);

                    Bitmap bit = bitList.get(i);
                    // Quality 100 is the highest JPEG quality Bitmap.compress accepts.
                    bit.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                    // A path is added only when nothing above threw an IOException. After an
                    // IOException pathList is emptied and saving stops, so no partial set is printed.
                    pathList.add(file.getPath());
                } catch (IOException e) {
                    logger.warn("saveBitmapToSDCard()", e);
                    e.printStackTrace();
                    pathList.clear();
                    break;
                } finally {
                    // Flush and close have separate try blocks, so close is still attempted when
                    // flush fails.
                    if (fos != null) {
                        try {
                            fos.flush();
                        } catch (IOException e) {
                            logger.warn("saveBitmapToSDCard()", e);
                            e.printStackTrace();
                        }
                        try {
                            fos.close();
                        } catch (IOException e) {
                            logger.warn("saveBitmapToSDCard()", e);
                            e.printStackTrace();
                        }
                    }
                }
            }

        } else {
            // 何らかの状態変化でNullが返る可能性があるため、メッセージを表示して終了する
            showOkAlert(R.string.NO_SDCARD, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }

        logger.trace("saveBitmapToSDCard() - end");

    }

    /**
     * Galleryの要素を作成する<br>
     * ・PrintPageViewに生成したBitmapを設定する
     */
    class TextCilpboardAdapter extends BaseAdapter {

        /**
         * Used only to construct each PrintPageView.
         */
        Context context;

        public TextCilpboardAdapter(Context mContext) {
            context = mContext;
        }

        /**
         * The count follows bitList, so it is zero until onPostExecute fills the list and again
         * after onStop clears it.
         */
        @Override
        public int getCount() {
            logger.trace("getCount() - start");

            int count = bitList.size();

            logger.trace("getCount() - end");

            return count;
        }

        @Override
        public Object getItem(int position) {
            logger.trace("getItem(int) - start");

            logger.trace("getItem(int) - end");

            return null;
        }

        @Override
        public long getItemId(int position) {
            logger.trace("getItemId(int) - start");

            logger.trace("getItemId(int) - end");

            return 0;
        }

        /**
         * A new PrintPageView sized to the measured gallery is built on every call. Current
         * settings are pushed into PreviewBitmap's static fields first, so a color change made on
         * the settings screen shows after the next notifyDataSetChanged.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            logger.trace("getView(int, View, ViewGroup) - start");

            PreviewBitmap.paperType = mSetting.getPaperSize();
            PreviewBitmap.orientation = mSetting.getOrientation();
            PreviewBitmap.color = mSetting.getPrintColor();
            logger.info("color === " + mSetting.getPrintColor());

            Bitmap bitmap = PreviewBitmap.getClipBoardBitmap(bitList.get(position));

            PrintPageView image = new PrintPageView(context, galleryWidth, galleryHeight);
            // -1 is MATCH_PARENT for both width and height.
            image.setLayoutParams(new Gallery.LayoutParams(-1, -1));
            image.setImageBitmap(bitmap);

            logger.trace("getView(int, View, ViewGroup) - end");

            return image;
        }
    }

    /**
     * StringからBitmapを生成するtask
     */
    class LoadTextBitmapTask extends AsyncTask<Void, Void, Void> {

        /**
         * Bitmaps generated by this task
         */
        private final List<Bitmap> pages = new ArrayList<Bitmap>();

        /**
         * Runs on the UI thread before doInBackground; the fresh pathList guarantees only this
         * run's saved files can be printed.
         */
        @Override
        protected void onPreExecute() {
            logger.trace("onPreExecute() - start");

            super.onPreExecute();

            pathList = new ArrayList<String>();

            logger.trace("onPreExecute() - end");
        }

        @Override
        protected Void doInBackground(Void... params) {
            logger.trace("doInBackground(Void) - start");

            // Old page files are deleted before rendering, so pages left by a longer earlier text
            // cannot survive alongside the new ones.
            File path = getExternalFilesDir(null);
            if (path != null) {
                File dir = new File(path, CLIPBOARD_TMP_FOLDER);
                DataManager.getInstance().deleteFiles(dir);
            }

            textUtil = createInstance();

            // テキスト部分を分解する
            List<String> autoText = textUtil.splitIntoLines(clipboardText);

            // コンテンツが複数ページの場合、改ページの処理に従いコンテンツを区切ってBitmapを生成する
            int pageNum = textUtil.getPageNum();
            // Example with pageNum 3: i runs 1 to 3, and each pass asks getSubString for the next
            // chunk; when it is null or display has finished, the whole split text is rendered
            // with page index i.
            if (pageNum > 1) {
                for (int i = 1; i <= pageNum; i++) {
                    // 改ページ情報が存在しない場合、もしくは表示が終了している場合、
                    // 分解したテキスト全体からBitmapを生成する
                    List<String> subString = textUtil.getSubString();
                    if (subString == null || textUtil.isShowFinish()) {
                        // Pages are collected in this task's own list. bitList is replaced and the
                        // adapter notified only in onPostExecute on the UI thread.
                        pages.add(textUtil.createBitmap(autoText, i));
                    } else {
                        pages.add(textUtil.createBitmap(subString, i));
                    }
                }
            } else {
                // 1ページだけの場合、コンテンツ全体からそのままBitmapを生成する
                pages.add(textUtil.createBitmap(autoText, 1));
            }

            logger.trace("doInBackground(Void) - end");

            return null;
        }

        /**
         * Runs on the UI thread and is skipped by AsyncTask when the task was cancelled, as onStop
         * does, so a cancelled render never reaches bitList. The list is refilled in place because
         * the adapter reads that same object, and files are saved before the adapter is notified.
         */
        @Override
        protected void onPostExecute(Void result) {
            logger.trace("onPostExecute(Void) - start");

            super.onPostExecute(result);
            dismissLoading();

            bitList.clear();
            bitList.addAll(pages);

            saveBitmapToSDCard();

            mAdapter.notifyDataSetChanged();

            logger.trace("onPostExecute(Void) - end");
        }
    }

    /**
     * Hides the gallery and polls its width after the configuration change. Example: width 800
     * before rotation; each poll 100 ms apart sees 800 and reposts, and once it reads 1280 the
     * sizes are updated and pages redrawn. If the width never changes, the current size is taken
     * anyway when polling ends.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        logger.trace("onConfigurationChanged(Configuration) - start");

        super.onConfigurationChanged(newConfig);

        mGallery.setVisibility(View.INVISIBLE);

        showLoading();

        // Galleryの幅が変わるまで待ってから再描画する
        runnable = new Runnable() {

            // Counted per runnable instance, so each configuration change starts a new count from
            // zero.
            private int tries;
            @Override
            public void run() {
                logger.trace("$Runnable.run() - start");

                // The gallery reappears on the first poll, while the loading indicator stays until
                // the size settles.
                if (mGallery.getVisibility() == View.INVISIBLE) {
                    mGallery.setVisibility(View.VISIBLE);

                }

                int newGalleryWidth = mGallery.getWidth();
                int newGalleryHeight = mGallery.getHeight();

                // A change in width ends the polling; height is not compared. While the width
                // stays the same, the check repeats every 100 ms, at most 20 times (2 s).
                if (newGalleryWidth == galleryWidth && ++tries < 20) {
                    handler.postDelayed(runnable, 100);
                } else {
                    // 変更後のGalleryの幅と高さを取得し更新
                    galleryWidth = newGalleryWidth;
                    galleryHeight = newGalleryHeight;
                    PreviewBitmap.galleryWidth = newGalleryWidth;
                    PreviewBitmap.galleryHeight = newGalleryHeight;

                    if (mAdapter != null) {
                        // 設定反映
                        mAdapter.notifyDataSetChanged();
                    }

                    dismissLoading();
                }

                logger.trace("$Runnable.run() - end");
            }
        };

        handler.postDelayed(runnable, 100);

        logger.trace("onConfigurationChanged(Configuration) - end");

    }

    /**
     * Shows the SD card dialog again for the new intent, as onCreate does.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        logger.trace("onNewIntent(Intent) - start");

        super.onNewIntent(intent);
        DataManager.getInstance().createSDCardDialog(this, R.string.USB_CONN);

        logger.trace("onNewIntent(Intent) - end");
    }
    
    /**
     * Re-measures the SD card and sets the header color icon from getShowColor. Only codes 0, 1,
     * 3, 4 and 5 have an icon; any other value, such as 2, leaves the current icon unchanged.
     */
    @Override
    protected void onResume() {
        logger.trace("onResume() - start");

        super.onResume();

        DataManager.getInstance().measureSDCard();
        int color = mSetting.getShowColor();
        if (color == 0) {
            header_color.setImageResource(R.drawable.setting_color_icon);
        } else if (color == 1) {
            header_color.setImageResource(R.drawable.setting_bw_icon);
        } else if (color == 4) {
            header_color.setImageResource(R.drawable.setting_bm_icon);
        } else if (color == 3) {
            header_color.setImageResource(R.drawable.setting_bc_icon);
        } else if (color == 5) {
            header_color.setImageResource(R.drawable.setting_by_icon);
        }

        logger.trace("onResume() - end");
    }

    /**
     * onStop recycled all pages, so when showLoading() returns true the layout listener is
     * registered again; that re-reads the clipboard and re-renders, and a new adapter is attached.
     */
    @Override
    protected void onRestart() {
        logger.trace("onRestart() - start");

        super.onRestart();
        page.setText("");

        if (showLoading()) {

            setGalleryWidthAndHeight();
            mAdapter = new TextCilpboardAdapter(this);
            mGallery.setAdapter(mAdapter);

            logger.trace("onRestart() - end");
        }
    }

    /**
     * Each bitmap is recycled and then the list cleared, so the adapter is never asked for a
     * recycled page. A running render task is cancelled.
     */
    @Override
    protected void onStop() {
        logger.trace("onStop() - start");

        super.onStop();

        for (Bitmap bit : bitList) {
            bit.recycle();
        }
        bitList.clear();

        if (mTask != null) {
            mTask.cancel(true);
        }

        logger.trace("onStop() - end");
    }

    @Override
    protected void onDestroy() {
        logger.trace("onDestroy() - start");

        super.onDestroy();
        ViewManager.getInstance().removeActivity(this);
        // Removes a pending size poll so it cannot run after the activity is destroyed.
        handler.removeCallbacks(runnable);

        File path = getExternalFilesDir(null);
        if (path != null) {
            File dir = new File(path, CLIPBOARD_TMP_FOLDER);
            // 生成したBitmapの保存ファイルを削除する
            DataManager.getInstance().deleteFiles(dir);
        }

        logger.trace("onDestroy() - end");
    }

    /**
     * Printing is allowed only when at least one page file was saved; the remaining checks are
     * left to the superclass.
     */
    @Override
    protected boolean isStartable() {
        if (pathList == null || pathList.isEmpty()) {
            logger.error("Clip data is empty.");
            return false;
        }

        return super.isStartable();
    }

    @Override
    public void onClick(View v) {
        logger.trace("onClick(View) - start");

        switch (v.getId()) {

        // プリント設定画面に遷移
        case R.id.btn_clip_board_setting:
            Intent intent = new Intent(this, ClipBoardSettingActivity.class);
            // Tells the settings screen whether the clipboard has already been read.
            intent.putExtra("fontSizeState", fontSizeState);
            startActivity(intent);
            overridePendingTransition(R.anim.push_up_in, R.anim.push_down_out);
            break;

        case R.id.clip_board_bottom_print_button:
            startConnection();
            break;

        default:
            break;
        }

        logger.trace("onClick(View) - end");
    }

    /**
     * The job is built from the saved JPEG paths in page order together with the superclass's
     * mDeviceInfo.
     */
    @Override
    protected PrintJob createJob(PrintManager manager) {
        manager.setPrintJobType(0);
        return manager.createJob(new JobAttributes(1, pathList.toArray(new String[0]), null),
                mDeviceInfo);
    }

    /**
     * Tapping a page toggles full-screen mode.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        logger.trace("onItemClick(AdapterView<?>, View, int, long) - start");

        switchFullScreen();

        logger.trace("onItemClick(AdapterView<?>, View, int, long) - end");
    }

    /**
     * Galleryの項目選択
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        logger.trace("onItemSelected(AdapterView<?>, View, int, long) - start");

        logger.info("position : " + position);

        // コンテンツの全Bitmap数と現在のページを表示
        page.setText((position + 1) + "/" + bitList.size() + " ");

        logger.trace("onItemSelected(AdapterView<?>, View, int, long) - end");
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * フルスクリーン表示の切り替え
     */
    private void switchFullScreen() {
        // Toggles the full-screen window flag together with the header and footer. It then
        // re-registers the layout listener, which re-measures the gallery and also re-reads the
        // clipboard and re-renders every page. The gallery is made visible again right after
        // registration.
        logger.trace("switchFullScreen() - start");

        if (!isFullScreen()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            previewHeader.setVisibility(View.GONE);
            previewBottom.setVisibility(View.GONE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            previewHeader.setVisibility(View.VISIBLE);
            previewBottom.setVisibility(View.VISIBLE);
        }

        // いったん非表示にする
        mGallery.setVisibility(View.INVISIBLE);

        if (showLoading()) {
            setGalleryWidthAndHeight();

            mGallery.setVisibility(View.VISIBLE);

            logger.trace("switchFullScreen() - end");
        }

    }

    /**
     * フルスクリーンかどうか取得
     */
    private boolean isFullScreen() {
        logger.trace("isFullScreen() - start");

        System.out.println("getWindow().getAttributes().flags = " + getWindow().getAttributes().flags);
        System.out.println("WindowManager.LayoutParams.FLAG_FULLSCREEN = " + WindowManager.LayoutParams.FLAG_FULLSCREEN);
        System.out.println("getWindow().getAttributes().flags | WindowManager.LayoutParams.FLAG_FULLSCREEN = "
                + (getWindow().getAttributes().flags | WindowManager.LayoutParams.FLAG_FULLSCREEN));

        // Tests only the FLAG_FULLSCREEN bit of the window's current flags.
        boolean fullScreen = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;

        logger.trace("isFullScreen() - end");

        return fullScreen;
    }

    /**
     * In full-screen mode any key leaves full-screen mode and is consumed by returning true.
     * Otherwise a first, non-repeated Back press finishes the activity, and every other key goes
     * to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        logger.trace("onKeyDown(int, KeyEvent) - start");

        boolean returnflag = true;
        if (isFullScreen()) {
            switchFullScreen();

            logger.trace("onKeyDown(int, KeyEvent) - end");

        } else {
            // 戻るキーの処理
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                finish();

                logger.trace("onKeyDown(int, KeyEvent) - end");

            } else {
                returnflag = super.onKeyDown(keyCode, event);

                logger.trace("onKeyDown(int, KeyEvent) - end");
            }
        }

        return returnflag;
    }
}
