/*
 * Shows scanned images or the pages of a PDF in a swipeable gallery and lets the user delete,
 * print or share the item on screen. The items come either from a scan this screen starts,
 * delivered through onScanCompleted, or from a single document path passed in the intent.
 * setPreviewInfoList turns them into previewInfoList, which the adapter, the header and the delete
 * flow all index by gallery position. LoadImageTask decodes the first three items into
 * previewImageMap before the adapter is attached, and onItemSelected then prefetches the
 * neighbours of the selected item on plain threads while dropping entries two positions away.
 * Full-screen switches and configuration changes hide the gallery until the next layout pass
 * reports its new size, and then the item views are rebuilt.
 */
package com.velralio.smartprint.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import com.velralio.smartprint.cnst.Const;
import com.velralio.smartprint.pdf.PreviewInfo;
import com.velralio.smartprint.pdf.PreviewInfoManager;
import com.velralio.smartprint.util.DataManager;
import com.velralio.smartprint.util.PdfFileUtil;
import com.velralio.smartprint.util.ShareIntentUtil;
import com.velralio.smartprint.util.ViewManager;
import com.velralio.smartprint.widget.PreviewBitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ScanPreviewActivity is showing 'Scan Preview' screen. <br>
 * This class inherits ScanJobExecutionActivity class.
 * 
 */
public class ScanPreviewActivity extends ScanJobExecutionActivity implements AdapterView.OnItemSelectedListener,
        AdapterView.OnItemClickListener, View.OnClickListener, DialogInterface.OnClickListener {

    private static final Logger logger = LoggerFactory.getLogger(ScanPreviewActivity.class);
    /**
     * Request code for the share chooser; onActivityResult matches it to turn the share component
     * setting back on.
     */
    private static final int REQUEST_CODE_SHARE = 1;
    /**
     * Polling task built in showScanImg; it reposts itself until the gallery has a width.
     */
    Runnable newThread = null;

    // delete
    private Button deleteBtn;
    /**
     * Kept so onDestroy can dismiss the confirmation if it is still showing.
     */
    private AlertDialog deleteDialog = null;

    // print
    private Button printBtn;

    // share
    private Button shareBtn;
    /**
     * Bottom popup offering cloud save or another app; each of its buttons cancels it before
     * acting.
     */
    private AlertDialog selectDialog;

    /**
     * Decoded bitmaps keyed by position in previewInfoList; positions shift after a delete, so the
     * delete flow clears the whole map.
     */
    private Map<Integer,Bitmap> previewImageMap;

    private Gallery mGallery;
    private PreviewImageAdapter mAdapter;
    private LinearLayout previewHeader;
    private LinearLayout previewImage;
    private LinearLayout previewBottom;
    private TextView header_file_name;
    private TextView header_page;
    private ArrayList<String> pathList;
    /**
     * Gallery size at the last measurement; creatMyBitmap uses it to pick the downsampling factor
     * and passes it on for PDF pages.
     */
    private int galleryWidth;
    private int galleryHeight;
    private LoadImageTask mTask;
    private ArrayList<PreviewInfo> previewInfoList;
    /**
     * True from onConfigurationChanged until its layout listener runs; onPostExecute leaves the
     * loading indicator up while it is set.
     */
    private boolean isConfigurationChanged = false;
    private int fromType = 0; // ScanSettingActivity:0 others:1
    /**
     * Index into previewInfoList of the shown item, set by onItemSelected and by the delete flow.
     */
    private int currentPostion = 0;
    /**
     * Path of the shown item, used by delete in browse mode, by print, cloud save and share.
     */
    private String currentFullPath;
    /**
     * Whether the items are pages of one PDF; decides how setPreviewInfoList builds the list and
     * whether the page counter is shown.
     */
    private boolean isPdf = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	logger.trace("onCreate(Bundle) - start");
        super.onCreate(savedInstanceState);

        // Registered with ViewManager here and removed again in onDestroy.
        ViewManager.getInstance().addActivity(this);

        DataManager.getInstance().createSDCardDialog(this, R.string.USB_CONN);

        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scan_preview_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_text_view_webpage);

        mGallery = (Gallery) findViewById(R.id.scan_preview_image_gallery);
        // The prefetch threads and the UI thread share the map.
        previewImageMap = Collections.synchronizedMap(new HashMap<Integer,Bitmap>());

        // initView reads the intent, so it runs after the gallery and the map exist; the browse
        // path calls showScanImg, which needs both.
        initView();
        logger.trace("onCreate(Bundle) - end");
    }

    @Override
    protected void onResume() {
    	logger.trace("onResume() - start");
    	super.onResume();
        // The SD card is measured again each time the screen comes back to the front.
        DataManager.getInstance().measureSDCard();
        logger.trace("onResume() - end");
    }

    /**
     * Receives the scan result paths; only then are the list built and the panels shown, so in
     * scan mode the buttons have no click handlers until results arrive.
     */
    @Override
    void onScanCompleted(ArrayList<String> result) {
        pathList = result;
        setPreviewInfoList();
        showScanImg();
    }

    /**
     * Picks the mode from the FromActivityName extra: the scan settings screen starts a scan here,
     * while any other caller, including one that sets no extra, opens an existing document.
     */
    private void initView() {
    	logger.trace("initView() - start");
        String fromClass = getIntent().getStringExtra("FromActivityName");

        if (ScanSettingActivity.class.getName().equals(fromClass)) {
            fromType = 0;
            initView(true);
        } else {
            fromType = 1;
            // initView(false) replaces this list with one holding only the documentPath extra.
            pathList = getIntent().getStringArrayListExtra("selectImageId");
            initView(false);
        }
        logger.trace("initView() - end");
    }

    /**
     * Does nothing while pathList is null, as in scan mode before results arrive; onScanCompleted
     * calls it again then.
     */
    private void setPreviewInfoList() {
        if (pathList != null) {
            if (isPdf) {
                // In PDF mode only the first path is used; PreviewInfoManager expands it into the
                // list of pages.
                previewInfoList = PreviewInfoManager.createPreviewInfoList(pathList.get(0), this);
            } else {
                // Each image is its own entry with page number 0.
                previewInfoList = new ArrayList<PreviewInfo>();
                for (int i = 0; i < pathList.size(); i++) {
                    PreviewInfo pI = new PreviewInfo();
                    pI.filePath = pathList.get(i);
                    pI.pageNo = 0;
                    previewInfoList.add(pI);
                }
            }
        }
    }

    /**
     * Finds the buttons and panels, then either starts a scan with everything hidden and no click
     * handlers, or loads the single document at once. isPdf is set in each branch before
     * setPreviewInfoList reads it.
     */
    private void initView(boolean isScan) {
    	logger.trace("initView(boolean) - start");
        deleteBtn = (Button) findViewById(R.id.scan_preview_delete_button);
        printBtn = (Button) findViewById(R.id.scan_preview_print_button);
        shareBtn = (Button) findViewById(R.id.scan_preview_share_button);
        previewHeader =  (LinearLayout) findViewById(R.id.scan_preview_header);
        previewImage =  (LinearLayout) findViewById(R.id.scan_preview_image);
        previewBottom =  (LinearLayout) findViewById(R.id.scan_preview_bottom);

        if (isScan) {
            // 'scan preview' is called from 'scan setting' screen
            deleteBtn.setOnClickListener(null);
            printBtn.setOnClickListener(null);
            shareBtn.setOnClickListener(null);
            previewHeader.setVisibility(View.INVISIBLE);
            previewImage.setVisibility(View.INVISIBLE);
            previewBottom.setVisibility(View.INVISIBLE);
            // The scan result arrives later through onScanCompleted.
            startConnection();
            // A scanFileType of "0" in the scanPrefsTemp preferences sets PDF mode; a missing
            // value gives the default "" and so image mode.
            isPdf = "0".equals(getSharedPreferences("scanPrefsTemp", MODE_PRIVATE).getString("scanFileType","")) ? true : false;
        } else {
            pathList = new ArrayList<String>();
            String filePath = getIntent().getStringExtra("documentPath");
            pathList.add(filePath);
            showScanImg();
            // The check ignores case, so "file.pdf" and "FILE.PDF" both count; no dot is required
            // before the extension.
            isPdf = filePath.toUpperCase().endsWith("PDF") ? true : false;
        }
        setPreviewInfoList();
        logger.trace("initView(boolean) - end");
    }

    /**
     * Shows the panels, wires the buttons and gallery listeners, and starts LoadImageTask once the
     * gallery has been laid out. The loading indicator shown here is dismissed by
     * LoadImageTask.onPostExecute or by a layout listener.
     */
    private void showScanImg() {
    	logger.trace("showScanImg() - start");
        showLoading();

        previewHeader.setVisibility(View.VISIBLE);
        previewImage.setVisibility(View.VISIBLE);
        previewBottom.setVisibility(View.VISIBLE);

        header_file_name = (TextView) findViewById(R.id.scan_preview_filename);
        header_page = (TextView) findViewById(R.id.scan_preview_page);
        
        // In PDF mode the page counter stays hidden even though onItemSelected still sets its
        // text.
        if (isPdf) {
            header_page.setVisibility(View.INVISIBLE);
        }

        deleteBtn.setOnClickListener(this);
        printBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);

        mGallery.setOnItemSelectedListener(this);
        mGallery.setOnItemClickListener(this);

        // Created on the UI thread, so the retries it posts run there too.
        final Handler handler = new Handler();
        
        newThread = new Runnable() {
            public void run() {
            	logger.trace("$Runnable.run() - start");

                // galleryWidth may still be 0 before layout;
                // check galleryWidth before showing previewImage
                galleryWidth = mGallery.getWidth();
                if (galleryWidth > 0) {
                    System.out.println("galleryWidth = " + galleryWidth);
                    mTask = new LoadImageTask();
                    mTask.execute();
                } else {
                    System.out.println("galleryWidth = " + 0);
                    handler.postDelayed(newThread, 100);
                }
                logger.trace("$Runnable.run() - end");
            }};
            // The first attempt runs at once; if the gallery has no width yet, further attempts
            // follow every 100 ms until it does.
            newThread.run();
            logger.trace("showScanImg() - end");
    }

    /**
     * Tests only the FLAG_FULLSCREEN bit of the window flags; other flags do not change the
     * result.
     */
    private boolean isFullScreen() {
    	logger.trace("isFullScreen() - start");
        System.out.println("getWindow().getAttributes().flags = " + getWindow().getAttributes().flags);
        System.out.println("WindowManager.LayoutParams.FLAG_FULLSCREEN = "
                + WindowManager.LayoutParams.FLAG_FULLSCREEN);
        System.out.println("getWindow().getAttributes().flags | WindowManager.LayoutParams.FLAG_FULLSCREEN = "
                + (getWindow().getAttributes().flags | WindowManager.LayoutParams.FLAG_FULLSCREEN));

        if ((WindowManager.LayoutParams.FLAG_FULLSCREEN) == (getWindow().getAttributes().flags
                & (WindowManager.LayoutParams.FLAG_FULLSCREEN))) {
        	logger.trace("isFullScreen() - end");
            return true;
        }
        logger.trace("isFullScreen() - end");
        return false;
    }

    /**
     * Toggles the window's full-screen flag together with the header and bottom bars, then hides
     * the gallery until the next layout pass so its item views can be rebuilt for the new size.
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

        mGallery.setVisibility(View.INVISIBLE);
        ViewTreeObserver vto = mGallery.getViewTreeObserver();
        // Runs once, since it removes itself first; it reads the gallery size here because the new
        // size is known only after layout, then rebuilds the item views.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            	logger.trace("$OnGlobalLayoutListener.onGlobalLayout() - start");
                mGallery.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                galleryWidth = mGallery.getWidth();
                galleryHeight = mGallery.getHeight();
                // Before LoadImageTask has attached an adapter there are no views to rebuild, and
                // the gallery is shown later by onPostExecute.
                if (mAdapter != null) {
                    // destroy old ImageViews and create new ImageViews
                	mAdapter.notifyDataSetChanged();
                	// The gallery is made visible again 100 ms after the rebuild is requested.
                	new Handler().postDelayed(new Runnable() {
                        public void run() {
                        	logger.trace("$Runnable.run() - start");
                            dismissLoading();
                            mGallery.setVisibility(View.VISIBLE);
                            logger.trace("$Runnable.run() - end");
                        }}, 100);
                }

                logger.trace("$OnGlobalLayoutListener.onGlobalLayout() - end");
            }
        });
        logger.trace("switchFullScreen() - end");
    }

    /**
     * A tap on any item toggles full screen; the position is not used.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	logger.trace("onItemClick(AdapterView<?>, View, int, long) - start");
        switchFullScreen();
        logger.trace("onItemClick(AdapterView<?>, View, int, long) - end");
    }

    /**
     * Updates the header for the selected item and, for a middle item of a list with at least
     * three entries, prefetches its neighbours in the background. Example with five items and
     * position 2 selected: if key 3 is missing, one thread drops key 0 and decodes item 3; if key
     * 1 is missing, another thread drops key 4 and decodes item 1.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    	logger.trace("onItemSelected(AdapterView<?>, View, int, long) - start");
        if (position <= (previewInfoList.size() - 1)) {
        	// only accept positions inside previewInfoList
        	currentPostion = position;
        }
        // The file name is the last segment after splitting the path on the platform separator.
        String[] paths = previewInfoList.get(currentPostion).filePath.split(File.separator);
        currentFullPath = previewInfoList.get(currentPostion).filePath;
        String fileName = paths[paths.length - 1];

        header_file_name.setText(fileName);
        // The counter is one-based, so position 2 of five items shows "3/5 ".
        header_page.setText((currentPostion + 1) + "/" + previewInfoList.size() + " ");

        // The first and last positions are skipped because one of their neighbours would lie
        // outside the list.
        if ((previewInfoList.size() < 3) || (currentPostion == 0) || (currentPostion == (previewInfoList.size() - 1))) {
        	// The number of previewInfoList less than three,or the position is the start or end,none background cache load task.
        } else {
        	// the position is neither the first nor the last
            // The threads work on the position and the pages selected when they start, so a quick
            // swipe or a deleted page does not move them past the end of the list.
            final int selected = currentPostion;
            final PreviewInfo next = previewInfoList.get(selected + 1);
            final PreviewInfo previous = previewInfoList.get(selected - 1);
            // containsKey is true even for a null value stored after a failed decode, so such a
            // position is not decoded again here.
            if (!previewImageMap.containsKey(currentPostion + 1)) {
            	new Thread() {
                    public void run() {
                    	logger.trace("$Thread.run() - start");
                    	// Dropping the entry two positions back limits how many decoded bitmaps
                    	// stay in memory while moving forward.
                    	if (previewImageMap.containsKey(selected - 2)) {
                            	previewImageMap.remove(selected - 2);
                                System.gc();
                    	}
                    	previewImageMap.put(selected + 1,creatMyBitmap(next));
    	            logger.trace("$Thread.run() - end");
                    }
                }.start();
            }
            if (!previewImageMap.containsKey(currentPostion - 1)) {
            	new Thread() {
                    public void run() {
                    	logger.trace("$Thread.run() - start");
                            // Mirrors the forward case: the entry two positions ahead is dropped
                            // while moving backward.
                            if (previewImageMap.containsKey(selected + 2)) {
                            	previewImageMap.remove(selected + 2);
                                System.gc();
                            }
                    	previewImageMap.put(selected - 1,creatMyBitmap(previous));
                    	logger.trace("$Thread.run() - end");
                    }
                }.start();
            }
    	}

        logger.trace("onItemSelected(AdapterView<?>, View, int, long) - end");
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Cached bitmaps were sized for the old gallery, so the map is cleared and the views are
     * rebuilt at the next layout pass, where getView decodes each item again at the new size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	logger.trace("onConfigurationChanged(Configuration) - start");
        super.onConfigurationChanged(newConfig);
        isConfigurationChanged = true;
        mGallery.setVisibility(View.INVISIBLE);

        previewImageMap.clear();
        ViewTreeObserver vto = mGallery.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            	logger.trace("$OnGlobalLayoutListener.onGlobalLayout() - start");
                mGallery.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                galleryWidth = mGallery.getWidth();
                galleryHeight = mGallery.getHeight();
                if (mAdapter != null) {
                    // destroy old ImageViews and create new ImageViews
                    mAdapter.notifyDataSetChanged();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                        	logger.trace("$Runnable.run() - start");
                            dismissLoading();
                            mGallery.setVisibility(View.VISIBLE);
                            logger.trace("$Runnable.run() - end");
                        }}, 100);
                }
                // Reset once the new size has been read; onPostExecute checks this flag.
                isConfigurationChanged = false;
                logger.trace("$OnGlobalLayoutListener.onGlobalLayout() - end");
            }
        });
        logger.trace("onConfigurationChanged(Configuration) - end");
    }

    /**
     * Decodes one preview: PDF pages go through PdfFileUtil, other files through BitmapFactory,
     * downsampled by a power of two to suit the gallery size. Returns null when decoding runs out
     * of memory; the prefetch threads then store the null, and getView shows no image.
     */
    private Bitmap creatMyBitmap(PreviewInfo pI) {
    	logger.trace("creatMyBitmap(String) - start");
        int scale = 1;
        Bitmap bm = null;
        try {
            // This test needs the dot, while the checks on the displayed file name elsewhere only
            // look for the letters.
            if (pI.filePath.toUpperCase().endsWith(".PDF")) {
                // The current gallery size is stored on PreviewBitmap before the page is rendered.
                PreviewBitmap.galleryWidth = galleryWidth;
                PreviewBitmap.galleryHeight = galleryHeight;

                PdfFileUtil pdfFileUtil = PdfFileUtil.getInstance();
                bm = pdfFileUtil.createBitmap(pI.filePath, PdfFileUtil.ImageType.PREVIEW, pI.pageNo, this);
            } else {
                // The first pass reads only the image size without allocating pixels.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(pI.filePath, opts);

                int w = opts.outWidth;
                int h = opts.outHeight;
                int screenW = galleryWidth;
                int screenH = galleryHeight;

                // An image that fits the gallery in both directions is decoded at full size.
                if (screenW >= w && screenH >= h) {
                    scale = 1;
                } else {
                    // The exponent is the base-two logarithm of the longest side over the gallery
                    // width, rounded; only the width enters the ratio. Example: a 2000x1500 image
                    // and a 480x800 gallery give 480/2000 = 0.24, log 0.24 / log 0.5 ≈ 2.06,
                    // rounded to 2, so a sample size of 4 and a 500x375 bitmap. A 300x900 image
                    // fails the fit test on height, 480/900 ≈ 0.53 gives ≈ 0.91, rounded to 1, so
                    // a sample size of 2.
                    scale = (int) Math.pow(2,
                            (int) Math.round(Math.log(screenW / (double) Math.max(w, h)) / Math.log(0.5)));
                }
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = scale;
                bm = BitmapFactory.decodeFile(pI.filePath, opts);
            }
            logger.trace("creatMyBitmap(String) - end");
            return bm;
        } catch (OutOfMemoryError e) {
        	// Running out of memory is logged and reported as null instead of ending the activity.
        	logger.warn("creatMyBitmap(String)", e);
        	logger.trace("creatMyBitmap(String) - end");
        	return null;
        }
    }

    /**
     * Serves one ImageView per previewInfoList entry, taking the bitmap from previewImageMap or
     * decoding it on the spot.
     */
    class PreviewImageAdapter extends BaseAdapter {

        Context mContext;

        public PreviewImageAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
        	logger.trace("getCount() - start");
            int returnint = previewInfoList.size();
            logger.trace("getCount() - end");
            return returnint;
        }

        /**
         * getView reads previewInfoList and the cache directly, not through these two methods,
         * which return fixed values.
         */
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	logger.trace("getView(int, View, ViewGroup) - start");

            ImageView view;
            // A new view fills the gallery slot; its tag is set to the view itself further down,
            // so a recycled view is recovered from its tag.
            if (convertView == null) {
            	view = new ImageView(mContext);
            	view.setLayoutParams(new Gallery.LayoutParams(
                            Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
            	convertView = view;
            } else {
            	view = (ImageView) convertView.getTag();
            }

            // A cache miss is decoded synchronously on the calling thread, and that result is not
            // stored in the map.
            Bitmap bitmap = previewImageMap.get(position);
            if (bitmap == null) {
            	bitmap = creatMyBitmap(previewInfoList.get(position));
            }

            view.setImageBitmap(bitmap);
            convertView.setTag(view);

            logger.trace("getView(int, View, ViewGroup) - end");
            return convertView;
        }
    }
    /**
     * Decodes the first three items, or all of them when there are fewer, into previewImageMap off
     * the UI thread, then attaches the adapter. mAdapter stays null until this finishes, which
     * onRestart and the layout listeners check.
     */
    class LoadImageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params){
            logger.trace("doInBackground(Void) - start");
            galleryWidth = mGallery.getWidth();
            galleryHeight = mGallery.getHeight();
            // Two items fill keys 0 and 1; ten items fill keys 0, 1 and 2, and onItemSelected
            // prefetches the rest as the user swipes.
            if(previewInfoList.size()<3){
            	for (int i = 0; i < previewInfoList.size(); i++) {
            		previewImageMap.put(i, creatMyBitmap(previewInfoList.get(i)));
                }
            }else{
            	for (int i = 0; i < 3; i++) {
                	previewImageMap.put(i, creatMyBitmap(previewInfoList.get(i)));
            	}           
            }
            logger.trace("doInBackground(Void) - end");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            logger.trace("onPostExecute(Void) - start");
            super.onPostExecute(result);

            logger.info("isConfigurationChanged : " + isConfigurationChanged);
            // During a configuration change the loading indicator stays up. The layout listener
            // set in onConfigurationChanged dismisses it once the new size is known.
            // Otherwise the gallery, which a configuration change before this point hid, is shown.
            if (!isConfigurationChanged) {
                dismissLoading();
                mGallery.setVisibility(View.VISIBLE);
            }
            // The adapter is created only now, so the first calls to getView find the preloaded
            // bitmaps.
            mAdapter = new PreviewImageAdapter(ScanPreviewActivity.this);
            mGallery.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            logger.trace("onPostExecute(Void) - end");
            }
    }

    @Override
    protected void onRestart() {
    	logger.trace("onRestart() - start");
        super.onRestart();
        // An image load that onStop cancelled before it had attached the adapter starts again.
        if (mTask != null && mAdapter == null) {
            mTask = new LoadImageTask();
            mTask.execute();
        }
        logger.trace("onRestart() - end");
    }

    /**
     * Deletes the files under the temporary scan folder in both modes, unregisters from
     * ViewManager, drops the cached bitmaps and closes the delete confirmation and the loading and
     * executing indicators.
     */
    @Override
    protected void onDestroy() {
    	logger.trace("onDestroy() - start");
        super.onDestroy();
        DataManager.getInstance().deleteFiles(new File(Const.SCAN_DATA_PATH_TEMP));
        ViewManager.getInstance().removeActivity(this);
        if (previewImageMap != null) {
        	previewImageMap.clear();
        }
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        dismissLoading();
        dismissExecuting();
        logger.trace("onDestroy() - end");
    }

    @Override
    protected void onStop() {
    	logger.trace("onStop() - start");
        super.onStop();
        // The image load is cancelled whenever the screen stops, so it does not keep decoding in
        // the background. onRestart starts it again if it had not finished.
        if (mTask != null) {
            mTask.cancel(true);
        }
        logger.trace("onStop() - end");
    }

    /**
     * In full screen any key, back included, only leaves full screen and is consumed. Otherwise a
     * first back press closes the screen, and other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	logger.trace("onKeyDown(int, KeyEvent) - start");
        if (isFullScreen()) {
            switchFullScreen();
            logger.trace("onKeyDown(int, KeyEvent) - end");
            return true;
        } else {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
                finish();
                logger.trace("onKeyDown(int, KeyEvent) - end");
                return true;
            }
        }
        boolean returnboolean = super.onKeyDown(keyCode, event);
        logger.trace("onKeyDown(int, KeyEvent) - end");
        return returnboolean;
    }

    /**
     * Dispatches the three bottom buttons: delete asks for confirmation, print opens a print or
     * photo preview screen depending on the file type, and share shows a popup with cloud save and
     * other-app options.
     */
    @Override
    public void onClick(View v) {
    	logger.trace("onClick(View) - start");
        switch (v.getId()) {
        case R.id.scan_preview_delete_button: {
            String fileTitle = header_file_name.getText().toString();
            int id = R.string.SCAN_DATA_DELETE_IMAGE_MSG;
            if (fileTitle.toUpperCase().endsWith("PDF")) {
                id = R.string.SCAN_DATA_DELETE_IMAGE_MSG;
            } else {
                id = R.string.SCAN_DATA_DELETE_IMAGE_MSG;
            }
            String tips = getResources().getString(id);
            deleteDialog = new AlertDialog.Builder(this)
            .setMessage(tips)
            .setPositiveButton(R.string.BTN_OK,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");

                    // Browse mode: the single document is deleted and the screen closes.
                    if (fromType == 1){
                        File file = new File(currentFullPath);
                        file.delete();
                        finish();
                    } else if (fromType == 0) {
                        // Scan mode: the entry is removed, its file deleted, and the gallery
                        // reloaded at a neighbouring position.
                        logger.info("currentPostion == " + currentPostion);
                        String tempFullPath = previewInfoList.get(currentPostion).filePath;
                        int tempPostion = 0;
                        // The next item takes the deleted one's place; only when the last item is
                        // deleted does the selection move back. Example with three items: deleting
                        // position 2 selects 1, while deleting position 0 selects 0, which then
                        // holds the former item 1.
                        if (currentPostion == (previewInfoList.size() - 1)) {
                            tempPostion = currentPostion - 1;
                        } else {
                            tempPostion = currentPostion;
                        }
                        logger.info("tempPostion == " + tempPostion);

                        previewInfoList.remove(currentPostion); // remove item of image to show in gallery
                        // Only the first matching path is removed. In PDF mode pathList holds the
                        // single PDF path, so deleting any page removes it, deletes the whole file
                        // and closes the screen below.
                        for (int i = 0; i <pathList.size();i++) { // remove the path of the deleted file
                            if ((tempFullPath).equals(pathList.get(i))) {
                                pathList.remove(i);
                                break;
                            }
                        }
                        logger.info("pathList size == " + pathList.size());

                        // Keys are positions, which have shifted after the removal, so every
                        // cached bitmap is discarded.
                        previewImageMap.clear();
                        File file = new File(tempFullPath);
                        file.delete();
                        if (pathList.size() == 0) {
                            finish();
                            logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
                            return;
                        }
                        // Setting the adapter to null and back makes the gallery rebuild its views
                        // from the shortened list.
                        mGallery.setAdapter(null);
                        mGallery.setAdapter(mAdapter);

                        mGallery.setSelection(tempPostion);
                        currentPostion = tempPostion;

                        // The header is refreshed here for the new current item, the same way
                        // onItemSelected does it.
                        String[] paths = previewInfoList.get(currentPostion).filePath.split(File.separator);
                        currentFullPath = previewInfoList.get(currentPostion).filePath;
                        String fileName = paths[paths.length - 1];

                        header_file_name.setText(fileName);
                        // The page counter is hidden in PDF mode, so only image mode updates it.
                        if (!isPdf) {
                            header_page.setText((currentPostion + 1) + "/" + previewInfoList.size() + " ");
                        }
                        logger.info("currentPostion2 == " + currentPostion);
                    }
                	logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
                }}).setNegativeButton(R.string.BTN_CANCEL, this)
                .create();
            deleteDialog.show();
            break;
        }



        case R.id.scan_preview_print_button: {
            String fileTitle = header_file_name.getText().toString();
            // This local flag comes from the displayed file name and shadows the field; a PDF goes
            // to DocumentPrintActivity with its file path, an image to PhotoPreviewActivity with
            // every path in pathList.
            boolean isPdf = fileTitle.toUpperCase().endsWith("PDF") ? true : false;
            if (isPdf) {
                Intent intent = new Intent(this, DocumentPrintActivity.class);  // start document print activity
                Bundle bundle = new Bundle();
                bundle.putString("documentPath", currentFullPath);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, PhotoPreviewActivity.class);  // start photo preview activity
                Bundle bundle = new Bundle();
                bundle.putInt("FromActivity", 2);
                bundle.putStringArrayList("selectImageId", pathList);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            break;
        }

        case R.id.scan_preview_share_button: {
            // share to other app
            Context mContext = getApplicationContext();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.popup_dialog,
                (ViewGroup) findViewById(R.id.popup_dialog_layout_root));
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            selectDialog = builder.create();
            // The popup sits at the bottom of the screen at 75% opacity, using the
            // dialog_animation style.
            Window window = selectDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.alpha = 0.75f;
            window.setAttributes(lp);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.dialog_animation);

            // The print button of the popup_dialog layout is reused and relabelled as the cloud
            // save button.
            Button cloudSave = (Button) layout.findViewById(R.id.popup_dialog_print);
            cloudSave.setText(R.string.CLOUD_SAVE_BUTTON);
            cloudSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	logger.trace("$OnClickListener.onClick(View) - start");
                    selectDialog.cancel();
                    Intent intent = new Intent(ScanPreviewActivity.this, CloudActivity.class);
                    intent.putExtra("cloud_from_activity_key", "ScanActivity");
                    // Cloud save receives only the path of the item on screen.
                    intent.putExtra("cloud_save_local_path_string_key", currentFullPath);
                    startActivity(intent);
                    logger.trace("$OnClickListener.onClick(View) - end");
                }
            });

            // The print-setting button is reused and relabelled to open the file in another app.
            Button otherApp = (Button) layout.findViewById(R.id.popup_dialog_print_setting);
            otherApp.setText(R.string.OTHERAPP_OPEN_BUTTON);
            otherApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	logger.trace("$OnClickListener.onClick(View) - start");
                    selectDialog.cancel();
    
                    ArrayList<String> filePathList = new ArrayList<String>();
                    filePathList.add(currentFullPath);
                    showShareIntentDialog(filePathList);
                    logger.trace("$OnClickListener.onClick(View) - end");
                }
            });

            Button shareCancel = (Button) layout.findViewById(R.id.popup_dialog_cancel);
            shareCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	logger.trace("$OnClickListener.onClick(View) - start");
                    selectDialog.cancel();
                    logger.trace("$OnClickListener.onClick(View) - end");
                }
            });

            // Touching outside the popup also dismisses it.
            selectDialog.setCanceledOnTouchOutside(true);
            selectDialog.show();
            break;
        }

        default:
            break;
        }
        logger.trace("onClick(View) - end");
    }
    /**
     * The cancel button of the delete confirmation needs no action beyond the dialog closing.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    /**
     * When the share chooser returns, the component setting that showShareIntentDialog turned off
     * is turned back on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case REQUEST_CODE_SHARE: {
            ShareIntentUtil.setComponentEnabledSetting(this, true);
            break;
        }

        default:
            break;
        }
    }

    /**
     * Opens the system chooser for the given paths, using ACTION_SEND for one path and
     * ACTION_SEND_MULTIPLE for more. The component setting is off while the chooser is open and is
     * restored in onActivityResult; a null list does nothing.
     */
    private void showShareIntentDialog(ArrayList<String> pathList) {
        String actionType = Intent.ACTION_SEND;

        if (pathList != null) {
            if (pathList.size() > 1) {
                actionType = Intent.ACTION_SEND_MULTIPLE;
            }

            ShareIntentUtil.setComponentEnabledSetting(this, false);
            Intent chooser = ShareIntentUtil.createChooser(actionType, getString(R.string.MENU_APP_CHOOSE), pathList);
            startActivityForResult(chooser, REQUEST_CODE_SHARE);
        }
    }
}
