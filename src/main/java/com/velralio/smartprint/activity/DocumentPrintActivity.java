/*
 * Shows a PDF page by page in a gallery and feeds it into the inherited print-job flow. onCreate
 * builds the views and resolves the file path from the intent: a direct path, a controller file
 * list, or a stream or data URI that may first be copied into an app folder. URI-opened documents
 * pass PDFAuthTask before showDocument. showDocument waits for the gallery's first layout to learn
 * its size, then LoadImageTask renders up to three pages into previewImageMap and installs
 * PreviewImageAdapter. onItemSelected prefetches neighbours on worker threads, getView renders any
 * missing page, and full-screen toggles, restarts and configuration changes empty the cache and
 * redraw.
 */
package com.velralio.smartprint.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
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

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;
import com.velralio.smartprint.pdf.PDFAuthTask;
import com.velralio.smartprint.pdf.PreviewInfo;
import com.velralio.smartprint.pdf.PreviewInfoManager;
import com.velralio.smartprint.print.DeviceInfo;
import com.velralio.smartprint.print.JobAttributes;
import com.velralio.smartprint.print.PrintJob;
import com.velralio.smartprint.print.PrintManager;
import com.velralio.smartprint.setting.ControllerPrintSetting;
import com.velralio.smartprint.setting.PrintPreviewSetting;
import com.velralio.smartprint.util.DataManager;
import com.velralio.smartprint.util.PdfFileUtil;
import com.velralio.smartprint.util.SettingUtil;
import com.velralio.smartprint.util.ViewManager;
import com.velralio.smartprint.widget.PdfInfo;
import com.velralio.smartprint.widget.PreviewBitmap;
import com.velralio.smartprint.widget.PreviewGallery;
import com.velralio.smartprint.widget.PrintPageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The gallery fires item-selected events to prefetch neighbour pages, and item-click events to
 * toggle full screen.
 */
public class DocumentPrintActivity extends PrintJobExecutionActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

    private static final Logger logger = LoggerFactory.getLogger(DocumentPrintActivity.class);

    /**
     * Set to the page count of the PDF each time the non-controller path lays out the gallery; it
     * is static, so every instance of this activity shares it.
     */
    public static int OriginalToValue = 1;

    /**
     * Gallery of page previews; bitmaps are sized from its measured width and height.
     */
    private PreviewGallery mGallery;

    private PreviewImageAdapter mAdapter;

    private Button settingBtn;

    private Button printBtn;

    /**
     * Preview print settings read from the preferences file; onRestart replaces it so changes made
     * in DocumentSettingActivity reach later renders.
     */
    public PrintPreviewSetting mSetting;

    /**
     * One entry per PDF page; a gallery position indexes this list and keys previewImageMap.
     */
    private ArrayList<PreviewInfo> previewInfoList;

    /**
     * Cache of rendered pages keyed by gallery position, shared by the UI thread and worker
     * threads and only touched inside synchronized blocks on the map. A value can be null when
     * rendering ran out of memory, which getView treats as a miss.
     */
    private HashMap<Integer, Bitmap> previewImageMap;

    private LinearLayout previewHeader;

    private LinearLayout previewBottom;

    private TextView header_file_name;

    private TextView header_page;

    /**
     * Loads the first pages in the background; onPostExecute installs the adapter.
     */
    private LoadImageTask mTask;

    private String filePath;

    private PdfInfo mPDFInfo;

    /**
     * Stays true for controller and documentPath intents; getIntentData sets it false for URI
     * intents, which makes onCreate run PDFAuthTask first.
     */
    private Boolean isOpenDocumentFromSdp = true;

    /**
     * Built from filePath at the end of getIntentData and used by createJob.
     */
    private File file;

    /**
     * Non-null only for the controller action with a non-empty file list; passed into the job
     * attributes.
     */
    private ControllerPrintSetting controllerDetailPrintSetting = null;

    /**
     * Last measured gallery width; the configuration-change runnable compares the new width
     * against it to tell that layout has happened.
     */
    public int galleryWidth;

    public int galleryHeight;

    /**
     * True from a configuration change until its polling finishes; while set, onPostExecute leaves
     * the loading indicator for the polling runnable to dismiss.
     */
    private boolean isConfigurationChanged = false;

    /**
     * Runs the configuration-change polling; onDestroy removes all its pending callbacks.
     */
    private Handler handler = new Handler();

    private Runnable runnable;

    private ImageView colorSettingView;

    /**
     * Subfolder of the app's external files directory that receives content copied from a URI;
     * onDestroy deletes its files.
     */
    private static final String CLIPBOARD_TMP_FOLDER = "/clip_temp";

    /**
     * Creates the views before reading the intent because showDocument needs mGallery. The
     * document is only shown once a path exists and, for URI sources, authorisation succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        logger.trace("onCreate(Bundle) - start");

        super.onCreate(savedInstanceState);
        ViewManager.getInstance().addActivity(this);

        DataManager.getInstance().createSDCardDialog(this, R.string.USB_CONN);

        // The window feature has to be requested before setContentView; Android rejects it once
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo_preview_layout);

        initView();
        getIntentData();
        // getIntentData has already called finish for a missing path; returning stops showDocument
        // from running on a null path.
        if (filePath == null) {
            return;
        }

        // URI-opened documents are checked first. Success shows the document, and either the
        // failure dialog's button or a cancel closes the activity.
        if (!isOpenDocumentFromSdp) {
            PDFAuthTask task = new PDFAuthTask(this.filePath, this);
            task.setSucceedListener(new PDFAuthTask.PDFAuthListener() {

                @Override
                public void onFinished() {
                    showDocument();
                }
            });
            task.setAuthFailureDialogOnClickListener(new PDFAuthTask.PDFAuthListener() {

                @Override
                public void onFinished() {
                    finish();
                }
            });
            task.setCancelListener(new PDFAuthTask.PDFAuthListener() {

                @Override
                public void onFinished() {
                    finish();
                }
            });
            task.start();
        } else {
            showDocument();
        }

        logger.trace("onCreate(Bundle) - end");
    }

    /**
     * Builds the page list now but defers rendering to the gallery's first layout, since a view's
     * width and height are zero before it has been laid out, and the bitmaps are sized from them.
     */
    private void showDocument() {

        logger.trace("showDocument() - start");

        this.previewInfoList = PreviewInfoManager.createPreviewInfoList(this.filePath, this);

        ViewTreeObserver vto = this.mGallery.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                logger.trace("$OnGlobalLayoutListener.onGlobalLayout() - start");

                postShowLoading();

                PdfFileUtil pdfFileUtil = PdfFileUtil.getInstance();
                mPDFInfo = pdfFileUtil.getPdfInfo(filePath, DocumentPrintActivity.this);

                // for pdf controller print
                final String action = getIntent().getAction();
                // The controller action carries its own settings, so the default page range is
                // only prepared for other intents.
                if (!"remote_controller_detail_print".equals(action)) {
                    // Pdf default settings
                    PrintPreviewSetting setting = new PrintPreviewSetting();
                    // The range runs from "1" to the page count, e.g. a 12-page PDF gives "1" to
                    // "12". A page count of zero gives an empty to-page.
                    OriginalToValue = mPDFInfo.getPages();
                    if (OriginalToValue == 0) {
                        setting.setToForPage("");
                    } else {
                        setting.setToForPage("" + OriginalToValue);
                    }
                    setting.setFromForPage("1");
                }

                // Removing the listener makes this run once; otherwise every later layout pass
                // would start another LoadImageTask.
                mGallery.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                galleryWidth = mGallery.getWidth();
                galleryHeight = mGallery.getHeight();
                // PreviewBitmap reads the gallery size from static fields when scaling a page.
                PreviewBitmap.galleryWidth = galleryWidth;
                PreviewBitmap.galleryHeight = galleryHeight;
                // Only started after the size is stored, so the first bitmaps use the real gallery
                // dimensions.
                mTask = new LoadImageTask();
                mTask.execute();

                logger.trace("$OnGlobalLayoutListener.onGlobalLayout() - end");

            }
        });

        logger.trace("showDocument() - end");
    }

    /**
     * Recreates the preference file and preview device data if they have gone missing, then
     * refreshes the colour icon, which may have changed in the settings screen.
     */
    @Override
    protected void onResume() {

        logger.trace("onResume() - start");

        super.onResume();
        PrintPreviewSetting preSetting = new PrintPreviewSetting();
        // recreate the settings file if it is missing
        if (!preSetting.getPreviewPrefsFile().exists()) {
            preSetting.setPreviewSetting();
        }

        // recreate the preview device data if it is missing
        if (!DeviceInfo.hasDataForPreviewDeviceTab() && DeviceInfo.hasDataForDeviceTab()) {
            logger.info("PrintPreviewSetting init previewDevice.");
            DeviceInfo.savePreviewDeviceInfo();
        }

        // Picks a drawable for show-colour values 0, 1, 3, 4 and 5; any other value, such as 2,
        // leaves the icon as it was.
        int color = this.mSetting.getShowColor();
        if (color == 0) {
            this.colorSettingView.setImageResource(R.drawable.setting_color_icon);
        } else if (color == 1) {
            this.colorSettingView.setImageResource(R.drawable.setting_bw_icon);
        } else if (color == 4) {
            this.colorSettingView.setImageResource(R.drawable.setting_bm_icon);
        } else if (color == 3) {
            this.colorSettingView.setImageResource(R.drawable.setting_bc_icon);
        } else if (color == 5) {
            this.colorSettingView.setImageResource(R.drawable.setting_by_icon);
        }

        logger.trace("onResume() - end");
    }

    /**
     * Creates mSetting first, and the preference file if it is missing, so later reads of paper
     * size, orientation and colour have a file behind them.
     */
    private void initView() {

        logger.trace("initView() - start");

        this.mSetting = new PrintPreviewSetting();
        if (!this.mSetting.getPreviewPrefsFile().exists()) {
            this.mSetting.setPreviewSetting();
        }

        // recreate the preview device data if it is missing
        if (!DeviceInfo.hasDataForPreviewDeviceTab() && DeviceInfo.hasDataForDeviceTab()) {
            DeviceInfo.savePreviewDeviceInfo();
        }

        this.settingBtn = (Button) this.findViewById(R.id.btn_print_preview_setting);
        this.settingBtn.setText(R.string.HOME_SCN_PREF);
        this.settingBtn.setVisibility(View.VISIBLE);
        this.settingBtn.setOnClickListener(this);

        this.printBtn = (Button) this.findViewById(R.id.print_preview_bottom_print_button);
        this.printBtn.setOnClickListener(this);
        // The cache exists before the gallery gets its listeners, since onItemSelected and getView
        // both lock on it.
        this.previewImageMap = new HashMap<Integer, Bitmap>();

        this.mGallery = (PreviewGallery) this.findViewById(R.id.print_preview_image_gallery);
        this.mGallery.setOnItemSelectedListener(this);
        this.mGallery.setOnItemClickListener(this);

        // full screen
        this.previewHeader = (LinearLayout) this.findViewById(R.id.print_preview_header);
        this.previewBottom = (LinearLayout) this.findViewById(R.id.print_preview_bottom);
        this.header_file_name = (TextView) this.findViewById(R.id.print_preview_filename);
        this.header_page = (TextView) this.findViewById(R.id.print_preview_page);
        this.colorSettingView = (ImageView) this.findViewById(R.id.print_preview_color);

        logger.trace("initView() - end");
    }

    /**
     * Fills filePath from one of three intent shapes and closes the activity when none yields a
     * path.
     */
    private void getIntentData() {

        logger.trace("getIntentData() - start");

        Intent intent = getIntent();
        final String action = intent.getAction();
        // Controller print takes only the first entry of file_path_array. A missing or empty list
        // leaves filePath null, so the activity finishes below.
        if ("remote_controller_detail_print".equals(action)) {
            // for pdf controller print
            List<String> fileList = intent.getStringArrayListExtra("file_path_array");
            if (fileList != null && fileList.size() > 0) {
                this.filePath = fileList.get(0);
                controllerDetailPrintSetting = SettingUtil.setControllerPrintSetting(intent.getExtras());
            }
        } else {
            // A documentPath extra is used as given and skips authorisation, because
            // isOpenDocumentFromSdp keeps its true default.
            if (intent.hasExtra("documentPath")) {
                this.filePath = intent.getExtras().getString("documentPath");
            } else {
                Uri localUri = null;
                // A shared stream takes priority over the intent's data URI.
                if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                    localUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                } else {
                    localUri = intent.getData();
                }
                if (localUri != null && !localUri.equals("")) {
                    logger.info("localUri : " + localUri);

                    String path = "";
                    String uri_path = localUri.getEncodedPath();
                    // An encoded path ending in ".pdf", in any case, is decoded and used directly,
                    // e.g. "/sdcard/a%20b.PDF" becomes "/sdcard/a b.PDF". Any other URI is
                    // resolved through the content resolver.
                    if (uri_path.toLowerCase().endsWith(".pdf")) {

                        if (uri_path.startsWith("file://")) {
                            path = Uri.decode(uri_path).substring(7);
                        } else {
                            path = Uri.decode(uri_path);
                        }
                    } else {
                        path = getFilePathFormCursor(localUri);
                    }
                    // Every URI route marks the document for PDFAuthTask in onCreate.
                    this.isOpenDocumentFromSdp = false;
                    this.filePath = path;
                }
            }
        }

        if (filePath == null) {
            finish();
            return;
        }
        // Kept as a File because createJob sends its path with the print job.
        file = new File(filePath);

        logger.trace("getIntentData() - end");
    }

    /**
     * Asks the provider for the MediaStore DATA column first. If that does not give a path ending
     * in ".pdf", including the empty string after a failed query, it copies the content into the
     * clip_temp folder under its display name and returns the copy's path, or "" if that fails.
     */
    private String getFilePathFormCursor(Uri uri) {

        logger.trace("getFilePathFormCursor(Uri) - start");

        String filePath = "";
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            // getColumnIndexOrThrow throws when the provider has no DATA column; the catch below
            // turns that into an empty path.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            filePath = cursor.getString(column_index);
            if (filePath == null) {
                filePath = "";
            }

        } catch (Exception ex) {
            logger.warn("getFilePathFormCursor(Uri)", ex);
            filePath = "";
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A provider path that already names a PDF is returned as is, without copying.
        if (!filePath.toLowerCase().endsWith(".pdf")) {
            String name = DataManager.getInstance().getContentName(getContentResolver(), uri);
            InputStream is = null;
            try {
                is = getContentResolver().openInputStream(uri);

                // copy the content into the app's temporary folder
                File path = getExternalFilesDir(null);
                // With no external files directory, no copy is made and the cursor's value is
                // returned.
                if (path != null) {
                    File folder = new File(path + CLIPBOARD_TMP_FOLDER);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    // Only the last name segment is kept, so a display name "dir/x.pdf" is written
                    // as "x.pdf". Empty, "." and ".." are rejected, so the copy always lands
                    // directly inside the folder.
                    String fileName = new File(name).getName();
                    if (fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName)) {
                        filePath = "";
                    } else {
                        File mPdfFile = new File(folder, fileName);
                        DataManager.getInstance().inputstreamtofile(is, mPdfFile);

                        filePath = mPdfFile.getPath();
                    }
                }
            } catch (FileNotFoundException e) {
                logger.warn("getFilePathFormCursor(Uri)", e);
                e.printStackTrace();
                filePath = "";
            } finally {
                // Runs on every route out of the try, so the stream opened above is always closed.
                DataManager.closeQuietly(is);
            }
        }

        logger.trace("getFilePathFormCursor(Uri) - end");
        return filePath;

    }

    /**
     * A PDF that PdfFileUtil reports as not printable stops the job with an alert before the
     * inherited checks run.
     */
    @Override
    protected boolean isStartable() {

        Context context = MyApplication.getInstance().getApplicationContext();
        if (!PdfFileUtil.isPrintable(filePath, context)) {
            showOkAlert(R.string.ERROR_PRINT_LOCKED_PDF);

            return false;
        }

        return super.isStartable();
    }

    /**
     * The settings button opens the settings screen for the "pdf" document type. The print button
     * hands over to the inherited connection flow.
     */
    @Override
    public void onClick(View view) {

        logger.trace("onClick(View) - start");

        switch (view.getId()) {
            case R.id.btn_print_preview_setting: {
                Intent intent = new Intent(this, DocumentSettingActivity.class);
                intent.putExtra("documentType", "pdf");
                startActivity(intent);
                overridePendingTransition(R.anim.push_up_in, R.anim.push_down_out);
            }
                break;

            case R.id.print_preview_bottom_print_button:
                startConnection();
                break;

            default:
                break;
        }

        logger.trace("onClick(View) - end");
    }

    /**
     * Runs on return from the settings screen. It reloads the settings, copies the show colour
     * into the print colour, and empties the cache so getView re-renders every visible page with
     * them.
     */
    @Override
    protected void onRestart() {

        logger.trace("onRestart() - start");

        super.onRestart();

        // Replaced before the cache is cleared, so the re-renders triggered by
        // notifyDataSetChanged read the new values.
        mSetting = new PrintPreviewSetting();
        this.mSetting.setPrintColor(String.valueOf(this.mSetting.getShowColor()));
        synchronized (previewImageMap) {
            previewImageMap.clear();
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        logger.trace("onRestart() - end");

    }

    /**
     * Drops any pending configuration-change polling, releases cached bitmaps and deletes copies
     * made by getFilePathFormCursor.
     */
    @Override
    protected void onDestroy() {

        logger.trace("onDestroy() - start");

        super.onDestroy();
        ViewManager.getInstance().removeActivity(this);

        handler.removeCallbacksAndMessages(null);
        synchronized (previewImageMap) {
            previewImageMap.clear();
        }
        File path = getExternalFilesDir(null);
        if (path != null) {
            File dir = new File(path, CLIPBOARD_TMP_FOLDER);
            DataManager.getInstance().deleteFiles(dir);
        }

        logger.trace("onDestroy() - end");
    }

    /**
     * In full screen, any key only leaves full screen and is consumed. Otherwise a first back
     * press closes the activity, and other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = true;
        logger.trace("onKeyDown(int, KeyEvent) - start");

        if (isFullScreen()) {
            switchFullScreen();
            logger.trace("onKeyDown(int, KeyEvent) - end");
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.finish();
            logger.trace("onKeyDown(int, KeyEvent) - end");
        } else {
            handled = super.onKeyDown(keyCode, event);
            logger.trace("onKeyDown(int, KeyEvent) - end");
        }

        return handled;
    }

    /**
     * Synchronized on the activity, so only one page renders at a time and the static
     * PreviewBitmap fields set here are not changed by another render holding the same lock. It
     * returns null when rendering runs out of memory.
     */
    public synchronized Bitmap creatMyBitmap(PreviewInfo previewInfo) {

        logger.trace("creatMyBitmap(String) - start");

        Bitmap m = null;
        PreviewBitmap.paperType = this.mSetting.getPaperSize();
        PreviewBitmap.color = this.mSetting.getPrintColor();
        this.mSetting.getOrientation();
        try {
            PdfFileUtil pdfFileUtil = PdfFileUtil.getInstance();
            PointF pointF = pdfFileUtil.getPointF(previewInfo.filePath, previewInfo.pageNo, this);

            // Landscape (1) when the page is wider than tall, e.g. a 842 x 595 point page gives 1
            // and 595 x 842 gives 0.
            PreviewBitmap.orientation = (pointF.x > pointF.y) ? 1 : 0;
            m = pdfFileUtil.createBitmap(previewInfo.filePath, PdfFileUtil.ImageType.PREVIEW, previewInfo.pageNo, this);
            m = PreviewBitmap.getMyBitmapByBitmap(m);
        } catch (OutOfMemoryError ex) {
            logger.warn("creatMyBitmap(PreviewInfo) - exception ignored", ex);
        }

        logger.trace("creatMyBitmap(String) - end");

        return m;
    }

    /**
     * Updates the header with the file name and "position+1/total", e.g. the fifth of ten pages
     * shows "5/10". For three or more pages it also fills in the neighbours of an inner position
     * on worker threads.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {

        logger.trace("onItemSelected(AdapterView<?>, View, int, long) - start");

        String[] paths = this.previewInfoList.get(position).filePath.split(File.separator);
        String _filename = paths[paths.length - 1];
        this.header_file_name.setText(_filename);
        this.header_page.setText((position + 1) + "/" + this.previewInfoList.size());

        // First and last positions get no prefetch; a list under three pages was fully loaded by
        // LoadImageTask, and getView renders any other miss itself.
        if (previewInfoList.size() >= 3) {
            if (position != 0 && position != (previewInfoList.size() - 1)) {
                // 描画higher
                boolean hasHigher;
                synchronized (previewImageMap) {
                    hasHigher = previewImageMap.containsKey(position + 1);
                }
                if (!hasHigher) {
                    new Thread() {
                        public void run() {

                            logger.trace("run() - start");

                            synchronized (previewImageMap) {
                                if (previewImageMap.containsKey(position - 2)) {
                                    previewImageMap.remove((position - 2));
                                    System.gc();
                                }
                            }
                            Bitmap bitmap = creatMyBitmap(previewInfoList.get(position + 1));
                            synchronized (previewImageMap) {
                                previewImageMap.put((position + 1), bitmap);
                            }

                            logger.trace("run() - end");

                        }
                    }.start();
                }
                // 描画low
                boolean hasLower;
                synchronized (previewImageMap) {
                    hasLower = previewImageMap.containsKey(position - 1);
                }
                if (!hasLower) {
                    new Thread() {
                        public void run() {

                            logger.trace("run() - start");

                            synchronized (previewImageMap) {
                                if (previewImageMap.containsKey(position + 2)) {
                                    previewImageMap.remove((position + 2));
                                    System.gc();
                                }
                            }
                            Bitmap bitmap = creatMyBitmap(previewInfoList.get(position - 1));
                            synchronized (previewImageMap) {
                                previewImageMap.put((position - 1), bitmap);
                            }

                            logger.trace("run() - end");

                        }
                    }.start();
                }
            }
        }

        logger.trace("onItemSelected(AdapterView<?>, View, int, long) - end");

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * A tap on a page toggles full-screen mode.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        logger.trace("onItemClick(AdapterView<?>, View, int, long) - start");

        switchFullScreen();
        logger.trace("onItemClick(AdapterView<?>, View, int, long) - end");
    }

    /**
     * Toggles the full-screen flag together with the header and bottom bars. The gallery changes
     * size, so the cache is emptied and redrawing waits for the next layout.
     */
    private void switchFullScreen() {

        logger.trace("switchFullScreen() - start");

        if (!isFullScreen()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            previewHeader.setVisibility(View.GONE);
            previewBottom.setVisibility(View.GONE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            previewHeader.setVisibility(View.VISIBLE);
            previewBottom.setVisibility(View.VISIBLE);
        }

        // ギャラリーを隠す
        mGallery.setVisibility(View.INVISIBLE);

        // プログレスバーを表示させる
        postShowLoading();
        // Cached bitmaps were scaled for the old gallery size.
        synchronized (previewImageMap) {
            previewImageMap.clear();
        }

        ViewTreeObserver vto = mGallery.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                logger.trace("$OnGlobalLayoutListener.onGlobalLayout() - start");

                mGallery.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                galleryWidth = mGallery.getWidth();
                galleryHeight = mGallery.getHeight();
                // Written under the lock creatMyBitmap holds, so the size does not change in the
                // middle of a render.
                synchronized (DocumentPrintActivity.this) {
                    PreviewBitmap.galleryWidth = galleryWidth;
                    PreviewBitmap.galleryHeight = galleryHeight;
                }
                // Without an adapter, LoadImageTask is still running and onPostExecute shows the
                // gallery instead.
                if (mAdapter != null) {

                    mAdapter.notifyDataSetChanged();
                    // The short delay gives the gallery time to rebuild its pages before it is
                    // shown and the indicator removed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            logger.trace("$Runnable.run() - start");

                            // プログレスバーを消す
                            postDismissLoading();
                            // ギャラリーを表示する
                            mGallery.setVisibility(View.VISIBLE);

                            logger.trace("$Runnable.run() - end");

                        }
                    }, 100);
                }

                logger.trace("$OnGlobalLayoutListener.onGlobalLayout() - end");
            }
        });

        logger.trace("switchFullScreen() - end");
    }

    /**
     * Full screen is read from the window's FLAG_FULLSCREEN bit, which switchFullScreen sets and
     * clears.
     */
    private boolean isFullScreen() {

        logger.trace("isFullScreen() - start");

        System.out.println("getWindow().getAttributes().flags = " + (getWindow().getAttributes().flags));
        System.out.println("WindowManager.LayoutParams.FLAG_FULLSCREEN = "
                + (WindowManager.LayoutParams.FLAG_FULLSCREEN));
        System.out.println("getWindow().getAttributes().flags | WindowManager.LayoutParams.FLAG_FULLSCREEN = "
                + (getWindow().getAttributes().flags | WindowManager.LayoutParams.FLAG_FULLSCREEN));

        boolean fullScreen = ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        logger.trace("isFullScreen() - end");

        return fullScreen;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        logger.trace("onConfigurationChanged(Configuration) - start");

        // Setting the flag first keeps an onPostExecute that finishes now from removing the
        // indicator before the new size is known.
        super.onConfigurationChanged(newConfig);
        // プログレスバーを表示させる
        isConfigurationChanged = true;
        // ギャラリーを隠す
        mGallery.setVisibility(View.INVISIBLE);
        postShowLoading();
        // This polls every 100 ms while the gallery width still equals the old width. It treats a
        // changed width as the sign that layout has finished, then stores the new size, empties
        // the cache and redraws. It stops reposting after 20 tries (2 s), even if the width stays
        // the same.
        runnable = new Runnable() {
            private int tries;
            public void run() {

                logger.trace("$Runnable.run() - start");

                // Made visible on the first run; the loading indicator stays up until the final
                // run.
                if (mGallery.getVisibility() == View.INVISIBLE) {
                    mGallery.setVisibility(View.VISIBLE);
                }
                int newGalleryWidth = mGallery.getWidth();
                int newGalleryHeight = mGallery.getHeight();
                // poll until the gallery has been laid out with its new width
                if (newGalleryWidth == galleryWidth && ++tries < 20) {
                    // The same runnable reposts itself until the width has changed or 2 s have passed.
                    handler.postDelayed(runnable, 100);
                } else {
                    // If the width never changes, the 20th run still lands here and keeps the same
                    // size, e.g. the old 480 px stays 480 px.
                    galleryWidth = newGalleryWidth;
                    galleryHeight = newGalleryHeight;
                    synchronized (DocumentPrintActivity.this) {
                        PreviewBitmap.galleryWidth = newGalleryWidth;
                        PreviewBitmap.galleryHeight = newGalleryHeight;
                    }
                    // The cache is only cleared once an adapter exists to redraw from it.
                    if (mAdapter != null) {
                        synchronized (previewImageMap) {
                            previewImageMap.clear();
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                    // プログレスバーを消す
                    postDismissLoading();
                    isConfigurationChanged = false;
                }

                logger.trace("$Runnable.run() - end");

            }
        };
        handler.postDelayed(runnable, 100);

        logger.trace("onConfigurationChanged(Configuration) - end");
    }

    /**
     * Builds a job of type 3 for the single file path with the page info and, for controller
     * prints, the controller settings.
     */
    @Override
    protected PrintJob createJob(PrintManager manager) {
        manager.setPrintJobType(3);
        String[] strings = {
            file.getPath()
        };
        return manager.createJob(new JobAttributes(0, strings, mPDFInfo, controllerDetailPrintSetting), mDeviceInfo);
    }

    /**
     * Bitmapを表示するアダプターです。
     */
    public class PreviewImageAdapter extends BaseAdapter {

        Context mContext;

        public PreviewImageAdapter(Context context) {
            mContext = context;
        }

        /**
         * The count follows previewInfoList, so a position here is also a key of previewImageMap.
         */
        public int getCount() {

            logger.trace("getCount() - start");

            int count = previewInfoList.size();

            logger.trace("getCount() - end");

            return count;
        }

        /**
         * Pages are not looked up through items or ids; getView reads previewImageMap directly.
         */
        public Object getItem(int position) {

            logger.trace("getItem(int) - start");

            logger.trace("getItem(int) - end");

            return null;
        }

        public long getItemId(int position) {

            logger.trace("getItemId(int) - start");

            logger.trace("getItemId(int) - end");

            return 0;
        }

        /**
         * Fresh views are created at the current gallery size, while recycled ones take the new
         * size, because that size changes after full-screen and rotation.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            logger.trace("getView(int, View, ViewGroup) - start");

            PrintPageView v;
            if (convertView == null) {
                v = new PrintPageView(mContext, galleryWidth, galleryHeight);
                v.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,
                        Gallery.LayoutParams.MATCH_PARENT));
                convertView = v;
            } else {
                // The tag is the view itself, set below on every call.
                v = (PrintPageView) convertView.getTag();
                v.setParentWidth(galleryWidth);
                v.setParentHeight(galleryHeight);
            }
            Bitmap bitmap;
            synchronized (previewImageMap) {
                bitmap = previewImageMap.get(position);
            }
            // On a cache miss the page is rendered here on the UI thread with the current
            // settings. The result is shown but not stored, so a later miss at the same position
            // renders it again.
            if (bitmap == null) {
                synchronized (DocumentPrintActivity.this) {
                    PreviewBitmap.paperType = mSetting.getPaperSize();
                    PreviewBitmap.orientation = mSetting.getOrientation();
                    PreviewBitmap.color = mSetting.getPrintColor();
                    bitmap = creatMyBitmap(previewInfoList.get(position));
                }
            }

            v.setImageBitmap(bitmap);
            convertView.setTag(v);

            logger.trace("getView(int, View, ViewGroup) - end");

            return convertView;
        }
    }

    /**
     * Bitmapを読み込むタスクです。
     */
    class LoadImageTask extends AsyncTask<Void, Void, Void> {

        /**
         * Pushes the current settings into PreviewBitmap, then renders pages 0 to min(3, count) -
         * 1 into the cache. A 10-page PDF gives keys 0, 1 and 2, a 2-page PDF gives 0 and 1, and
         * an empty list gives none.
         */
        @Override
        protected Void doInBackground(Void... params) {

            logger.trace("doInBackground(Void) - start");

            synchronized (DocumentPrintActivity.this) {
                PreviewBitmap.paperType = mSetting.getPaperSize();
                PreviewBitmap.orientation = mSetting.getOrientation();
                PreviewBitmap.color = mSetting.getPrintColor();
            }

            if (previewInfoList.size() < 3) {
                for (int i = 0; i < previewInfoList.size(); i++) {
                    Bitmap bitmap = creatMyBitmap(previewInfoList.get(i));
                    synchronized (previewImageMap) {
                        previewImageMap.put(i, bitmap);
                    }
                }
            } else {
                for (int i = 0; i < 3; i++) {
                    Bitmap bitmap = creatMyBitmap(previewInfoList.get(i));
                    synchronized (previewImageMap) {
                        previewImageMap.put(i, bitmap);
                    }
                }
            }

            logger.trace("doInBackground(Void) - end");

            return null;
        }

        /**
         * Runs on the UI thread after the first pages are cached. The adapter is only installed
         * now, so the gallery never asks for pages before that.
         */
        @Override
        protected void onPostExecute(Void result) {

            logger.trace("onPostExecute(Void) - start");

            super.onPostExecute(result);
            logger.info("isConfigurationChanged : " + isConfigurationChanged);
            printBtn.setEnabled(true);
            mAdapter = new PreviewImageAdapter(DocumentPrintActivity.this);
            mGallery.setAdapter(mAdapter);

            // Galleryを表示する
            mGallery.setVisibility(View.VISIBLE);
            // During a configuration change the polling runnable removes the indicator once the
            // new size is known.
            if (!isConfigurationChanged) {
                // プログレスバーを消す
                postDismissLoading();
            }

            logger.trace("onPostExecute(Void) - end");
        }
    }

}
