/*
 * Shows a swipeable preview of one or more images and starts a print job for them. onCreate
 * collects file paths from the launching intent, either as a list or as one Uri, copying
 * content-only images into a temp folder. It then waits for the gallery's first layout to learn
 * its size and runs LoadImageTask to render the first pages. The adapter draws each page from
 * previewImageMap or renders it on demand, while onItemSelected preloads neighbours on worker
 * threads and posts results back through handler. Settings changes, restarts, full-screen toggles
 * and rotations clear the bitmap cache so pages re-render with the current PreviewBitmap static
 * parameters.
 */
package com.velralio.smartprint.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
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
import com.velralio.smartprint.setting.ControllerPrintSetting;
import com.velralio.smartprint.setting.PrintPreviewSetting;
import com.velralio.smartprint.util.DataManager;
import com.velralio.smartprint.util.SettingUtil;
import com.velralio.smartprint.util.ViewManager;
import com.velralio.smartprint.widget.PreviewBitmap;
import com.velralio.smartprint.widget.PreviewGallery;
import com.velralio.smartprint.widget.PrintPageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The print button calls startConnection, and createJob overrides the parent's hook to turn
 * pathList and the chosen device into a PrintJob.
 */
public class PhotoPreviewActivity extends PrintJobExecutionActivity implements View.OnClickListener,
		OnItemSelectedListener, OnItemClickListener {

	private static final Logger logger = LoggerFactory.getLogger(PhotoPreviewActivity.class);
	private TextView header_file_name, header_page;

	private ImageView colorSettingView;

	private Button printSettingBtn, printBtn;

	/**
	 * Defaults to 2, is replaced by the "FromActivity" extra, and is set to -1 when a content Uri
	 * has no name; the value 1 makes the header show the "webUrl" extra instead of a file name.
	 */
	public int printJobType = 2;
	/**
	 * Stays null until LoadImageTask.onPostExecute, so code that can run before the first load
	 * finishes checks it first.
	 */
	private PreviewImageAdapter mAdapter;

	private PreviewGallery mGallery;
	/**
	 * Gallery positions index this list; it stays null when the intent carries neither a list nor
	 * a Uri, and onCreate then finishes.
	 */
	private ArrayList<String> pathList;
	private LinearLayout previewHeader, previewBottom;
	private Intent intent;
	private final static int PRESETTING_REQUEST_CODE = 1;

	/**
	 * Replaced with a fresh instance after the settings screen returns and on restart, so later
	 * renders read the saved values.
	 */
	public PrintPreviewSetting mSetting;
	private LoadImageTask mTask;

	/**
	 * Measured only after layout, then copied into PreviewBitmap's static fields before renders
	 * that depend on them.
	 */
	public int galleryWidth, galleryHeight;
	/**
	 * Keys are gallery positions; the map is cleared whenever size or print settings change, so
	 * getView renders those pages again.
	 */
	private HashMap<Integer, Bitmap> previewImageMap;
	/**
	 * True while the rotation poll is running, so onPostExecute leaves the loading indicator for
	 * the poll to dismiss.
	 */
	private boolean isConfigurationChanged = false;

	/**
	 * Kept in a field so onDestroy can remove a pending rotation poll from handler.
	 */
	private Runnable runnable;
	private ControllerPrintSetting controllerDetailPrintSetting = null;

	/**
	 * Subfolder of the app's external files directory that receives copies of images reachable
	 * only as content streams; onDestroy empties it.
	 */
	private static final String CLIPBOARD_TMP_FOLDER = "/clip_temp";

	/**
	 * Stays null except for web jobs (printJobType 1), where onItemSelected fills it from the
	 * "webUrl" extra; createJob passes it on.
	 */
	private String webpageJobName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.trace("onCreate(Bundle) - start");
		super.onCreate(savedInstanceState);
		ViewManager.getInstance().addActivity(this);
		DataManager.getInstance().createSDCardDialog(this, R.string.USB_CONN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_preview_layout);

		initView();
		getIntentData();
		// An empty path still produces a one-element list, so only a missing Uri or list ends the
		// activity here.
		if (pathList == null) {
			finish();
			return;
		}
		// The gallery has no size until it is laid out, so loading waits for the first global
		// layout pass.
		ViewTreeObserver vto = mGallery.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				logger.trace("$OnGlobalLayoutListener.onGlobalLayout() - start");
				// Removed first so the listener runs once and later layout passes do not start
				// more load tasks.
				mGallery.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				galleryWidth = mGallery.getWidth();
				galleryHeight = mGallery.getHeight();
				PreviewBitmap.galleryWidth = galleryWidth;
				PreviewBitmap.galleryHeight = galleryHeight;

				// Started only after the size is known, because the rendered bitmaps depend on
				// galleryWidth and galleryHeight.
				mTask = new LoadImageTask();
				mTask.execute();
				logger.trace("$OnGlobalLayoutListener.onGlobalLayout() - end");
			}
		});
		logger.trace("onCreate(Bundle) - end");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		logger.trace("onNewIntent(Intent) - start");
		super.onNewIntent(intent);
		DataManager.getInstance().createSDCardDialog(this, R.string.USB_CONN);
		logger.trace("onNewIntent(Intent) - end");
	}

	@Override
	protected void onResume() {
		logger.trace("onResume() - start");
		super.onResume();
		// Recreates the default preview preferences if their file was deleted while the activity
		// was away, and copies device data into the preview device tab if that tab is empty.
		PrintPreviewSetting preSetting = new PrintPreviewSetting();
		if (!preSetting.getPreviewPrefsFile().exists()) {
			logger.info("PrintPreviewSetting init.");
			preSetting.setPreviewSetting();
		}
		if (!DeviceInfo.hasDataForPreviewDeviceTab() && DeviceInfo.hasDataForDeviceTab()) {
			logger.info("PrintPreviewSetting init previewDevice.");
			DeviceInfo.savePreviewDeviceInfo();
		}
		DataManager.getInstance().measureSDCard();

		// Codes 0, 1, 4, 3 and 5 each pick a color-mode icon; any other value leaves the current
		// icon unchanged.
		int color = mSetting.getShowColor();

		if (color == 0) {
			colorSettingView.setImageResource(R.drawable.setting_color_icon);
		} else if (color == 1) {
			colorSettingView.setImageResource(R.drawable.setting_bw_icon);
		} else if (color == 4) {
			colorSettingView.setImageResource(R.drawable.setting_bm_icon);
		} else if (color == 3) {
			colorSettingView.setImageResource(R.drawable.setting_bc_icon);
		} else if (color == 5) {
			colorSettingView.setImageResource(R.drawable.setting_by_icon);
		}
		logger.trace("onResume() - end");
	}

	private void initView() {
		logger.trace("initView() - start");
		mSetting = new PrintPreviewSetting();
		if (!mSetting.getPreviewPrefsFile().exists()) {
			mSetting.setPreviewSetting();
		}
		if (!DeviceInfo.hasDataForPreviewDeviceTab() && DeviceInfo.hasDataForDeviceTab()) {
			DeviceInfo.savePreviewDeviceInfo();
		}
		// The loading indicator stays up until LoadImageTask.onPostExecute or a rotation poll
		// dismisses it.
		showLoading();
		printSettingBtn = (Button) findViewById(R.id.btn_print_preview_setting);
		printSettingBtn.setText(R.string.HOME_SCN_PREF);
		printSettingBtn.setVisibility(View.VISIBLE);
		printSettingBtn.setOnClickListener(this);

		printBtn = (Button) findViewById(R.id.print_preview_bottom_print_button);

		printBtn.setOnClickListener(this);

		// Created here, before getIntentData and before any listener can fire, so every later
		// access finds a map.
		previewImageMap = new HashMap<Integer, Bitmap>();

		mGallery = (PreviewGallery) findViewById(R.id.print_preview_image_gallery);
		mGallery.setOnItemSelectedListener(this);
		mGallery.setOnItemClickListener(this);

		previewHeader = (LinearLayout) findViewById(R.id.print_preview_header);
		previewBottom = (LinearLayout) findViewById(R.id.print_preview_bottom);
		header_file_name = (TextView) findViewById(R.id.print_preview_filename);
		header_page = (TextView) findViewById(R.id.print_preview_page);

		colorSettingView = (ImageView) findViewById(R.id.print_preview_color);

		logger.trace("initView() - end");
	}

	private void getIntentData() {
		logger.trace("getIntentData() - start");
		Intent intent = getIntent();
		String action = intent.getAction();
		// Remote-controller requests carry both the paths and a print setting; printJobType keeps
		// its default of 2.
		if ("remote_controller_detail_print".equals(action)) {
			Bundle extras = intent.getExtras();
			pathList = extras.getStringArrayList("file_path_array");

			controllerDetailPrintSetting = SettingUtil.setControllerPrintSetting(extras);

		} else {

			if (intent.hasExtra("FromActivity")) {
				printJobType = intent.getExtras().getInt("FromActivity");
				logger.info("pprintJobType : " + printJobType);
			}

			if (intent.hasExtra("selectImageId")) {
				pathList = intent.getExtras().getStringArrayList("selectImageId");
				logger.info("pathList size : " + pathList.size());
			} else {
				String uri_path;
				String path;
				Uri localUri;
				// A shared stream takes precedence over the intent's data Uri.
				if (intent.hasExtra(Intent.EXTRA_STREAM)) {
					localUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
				} else {
					localUri = intent.getData();
				}
				if (localUri == null || localUri.equals("")) {
					logger.info("localUri == null || localUri.equals(\"\")");
				} else {
					uri_path = localUri.getEncodedPath();
					if (uri_path.toLowerCase().endsWith(".jpeg") || uri_path.toLowerCase().endsWith(".jpg")
							|| uri_path.toLowerCase().endsWith(".png")) {
						if (uri_path.startsWith("file://")) {
							path = uri_path = Uri.decode(uri_path).substring(7);
						} else {
							path = uri_path = Uri.decode(uri_path);
						}
					} else {
						// Any other Uri is resolved through the content resolver, which may copy
						// the image to the temp folder.
						path = getFilePathFormCursor(localUri);
					}
					pathList = new ArrayList<String>();
					pathList.add(path);
				}
			}
		}

		logger.trace("getIntentData() - end");
	}

	/**
	 * Asks MediaStore for the file path first and returns it when it ends in .jpeg or .jpg;
	 * otherwise it copies the stream into CLIPBOARD_TMP_FOLDER under the content's name and
	 * returns the copy's path, or "" when the stream cannot be opened.
	 */
	private String getFilePathFormCursor(Uri uri) {
		logger.trace("getFilePathFormCursor(Uri) - start");
		String filePath = "";
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = getContentResolver().query(uri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			filePath = cursor.getString(column_index);
			// A null column value becomes "" so the extension checks below cannot throw.
			if (filePath == null)
				filePath = "";
		} catch (Exception e) {
			// Any query failure, such as a provider without a DATA column, falls through to the
			// stream copy.
			logger.warn("getFilePathFormCursor(Uri)", e);
			filePath = "";
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (filePath.toLowerCase().endsWith(".jpeg") || filePath.toLowerCase().endsWith(".jpg")) {
			logger.trace("getFilePathFormCursor(Uri) - end");
			return filePath;
		}
		String name = DataManager.getInstance().getContentName(getContentResolver(), uri);
		if (name.equals("")) {
			name = "Img.jpg";
			// An unnamed source switches printJobType to -1 for the job created later.
			printJobType = -1;
		}
		// Keeps only the last path segment, e.g. "x/y/photo.png" becomes "photo.png", so the copy
		// lands inside the temp folder; ".", ".." and empty names are replaced.
		name = new File(name).getName();
		if (name.equals("") || name.equals(".") || name.equals("..")) {
			name = "Img.jpg";
		}
		InputStream is = null;
		try {
			is = getContentResolver().openInputStream(uri);
			File path = getExternalFilesDir(null);
			// Without external storage nothing is copied and filePath keeps the value read from
			// the cursor.
			if (path != null) {
				File folder = new File(path + CLIPBOARD_TMP_FOLDER);
				if (!folder.exists()) {
					folder.mkdirs();
				}
				File mPdfFile = new File(folder, name);
				DataManager.getInstance().inputstreamtofile(is, mPdfFile);
				filePath = mPdfFile.getPath();
			}
		} catch (FileNotFoundException e1) {
			logger.warn("getFilePathFormCursor(Uri)", e1);
			e1.printStackTrace();
			filePath = "";
		} finally {
			DataManager.closeQuietly(is);
		}
		logger.trace("getFilePathFormCursor(Uri) - end");
		return filePath;
	}

	public void onClick(View v) {
		logger.trace("onClick(View) - start");
		switch (v.getId()) {
		case R.id.btn_print_preview_setting:
			// The request code sends the return to onActivityResult, which reloads settings and
			// redraws.
			intent = new Intent(this, PhotoSettingActivity.class);
			startActivityForResult(intent, PRESETTING_REQUEST_CODE);
			overridePendingTransition(R.anim.push_up_in, R.anim.push_down_out);
			break;

		case R.id.print_preview_bottom_print_button:
			startConnection();
			break;

		}
		logger.trace("onClick(View) - end");
	}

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
	 * Toggles full screen together with the header and bottom bars, then hides the gallery, clears
	 * the cache and waits for the next layout to measure the new size before redrawing.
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
		showLoading();
		previewImageMap.clear();

		ViewTreeObserver vto = mGallery.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				logger.trace("$OnGlobalLayoutListener.onGlobalLayout() - start");
				mGallery.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				galleryWidth = mGallery.getWidth();
				galleryHeight = mGallery.getHeight();
				PreviewBitmap.galleryWidth = galleryWidth;
				PreviewBitmap.galleryHeight = galleryHeight;
				// Without an adapter the first load is still running; its onPostExecute shows the
				// gallery and hides the loading indicator.
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
					// The 100 ms delay gives the gallery time to redraw with the new size before
					// it is shown again.
					new Handler().postDelayed(new Runnable() {

						public void run() {
							logger.trace("$Runnable.run() - start");
							dismissLoading();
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

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		logger.trace("onItemClick(AdapterView<?>, View, int, long) - start");
		// A tap anywhere on a page toggles full-screen mode.
		switchFullScreen();
		logger.trace("onItemClick(AdapterView<?>, View, int, long) - end");
	}

	/**
	 * Created with the activity on the main thread, so runnables posted from worker threads run on
	 * the UI thread.
	 */
	private Handler handler = new Handler();

	public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
		logger.trace("onItemSelected(AdapterView<?>, View, int, long) - start");

		// The header shows the last path segment; e.g. position 2 of 10 gives "3/10 ".
		String[] paths = pathList.get(position).split(File.separator);
		String fileName = paths[paths.length - 1];
		if (printJobType == 1) {
			Intent intent = getIntent();
			fileName = intent.getExtras().getString("webUrl");
			webpageJobName = fileName;
		}
		header_file_name.setText(fileName);
		header_page.setText((position + 1) + "/" + pathList.size() + " ");
		// For lists of three or more, each interior selection keeps its neighbours cached: if the
		// next page is missing it evicts position - 2 and renders position + 1, and if the
		// previous page is missing it evicts position + 2 and renders position - 1. Selecting 5
		// after 4 renders 6 and drops 3; the first and last pages skip this.
		if (pathList.size() >= 3) {
			if (position != 0 && position != pathList.size() - 1) {
				if (!previewImageMap.containsKey(position + 1)) {
					if (previewImageMap.containsKey(position - 2)) {
						previewImageMap.remove(position - 2);
						System.gc();
					}
					// Rendering runs off the UI thread, and only the finished bitmap is put into
					// the map on the UI thread through handler.
					new Thread() {
						@Override
						public void run() {
							logger.trace("$Thread.run() - start");
							final Bitmap bitmap = creatMyBitmap(pathList.get(position + 1));
							handler.post(new Runnable() {
								public void run() {
									previewImageMap.put(position + 1, bitmap);
								}
							});
							logger.trace("$Thread.run() - end");
						}
					}.start();

				}
				if (!previewImageMap.containsKey(position - 1)) {
					if (previewImageMap.containsKey(position + 2)) {
						previewImageMap.remove(position + 2);
						System.gc();
					}
					new Thread() {
						@Override
						public void run() {
							logger.trace("$Thread.run() - start");
							final Bitmap bitmap = creatMyBitmap(pathList.get(position - 1));
							handler.post(new Runnable() {
								public void run() {
									previewImageMap.put(position - 1, bitmap);
								}
							});
							logger.trace("$Thread.run() - end");
						}
					}.start();

				}
			}
		}
		logger.trace("onItemSelected(AdapterView<?>, View, int, long) - end");
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Supplies one PrintPageView per path; getItem and getItemId return placeholders (null and 0).
	 */
	class PreviewImageAdapter extends BaseAdapter {

		Context mContext;

		public PreviewImageAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			logger.trace("getCount() - start");
			int count = pathList.size();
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			logger.trace("getView(int, View, ViewGroup) - start");
			PrintPageView view;
			// A new view is created with the current gallery size; a recycled view carries itself
			// as its tag and receives the latest size.
			if (convertView == null) {
				view = new PrintPageView(mContext, galleryWidth, galleryHeight);
				view.setLayoutParams(new Gallery.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				convertView = view;
			} else {
				view = (PrintPageView) convertView.getTag();
				view.setParentWidth(galleryWidth);
				view.setParentHeight(galleryHeight);
			}
			Bitmap bitmap = previewImageMap.get(position);
			// A cache miss renders synchronously on the UI thread without storing the result,
			// under the lock on PreviewBitmap.class so the static parameters are not changed
			// mid-render.
			if (bitmap == null) {
				synchronized (PreviewBitmap.class) {
					PreviewBitmap.paperType = mSetting.getPaperSize();
					PreviewBitmap.orientation = mSetting.getOrientation();
					PreviewBitmap.color = mSetting.getPrintColor();
					bitmap = PreviewBitmap.getMyBitmapByFilePath(pathList.get(position));
				}
			}
			view.setImageBitmap(bitmap);
			convertView.setTag(view);
			logger.trace("getView(int, View, ViewGroup) - end");
			return convertView;
		}
	}

	/**
	 * Renders the first min(3, n) pages into the cache in the background, e.g. positions 0 and 1
	 * for two images and 0 to 2 for ten, then builds the adapter on the UI thread.
	 */
	class LoadImageTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			logger.trace("doInBackground(Void) - start");

			PreviewBitmap.paperType = mSetting.getPaperSize();
			PreviewBitmap.orientation = mSetting.getOrientation();
			PreviewBitmap.color = mSetting.getPrintColor();

			if (pathList.size() < 3) {
				for (int i = 0; i < pathList.size(); i++) {
					previewImageMap.put(i, PreviewBitmap.getMyBitmapByFilePath(pathList.get(i)));
				}
			} else {
				for (int i = 0; i < 3; i++) {
					previewImageMap.put(i, PreviewBitmap.getMyBitmapByFilePath(pathList.get(i)));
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
			printSettingBtn.setEnabled(true);
			mAdapter = new PreviewImageAdapter(PhotoPreviewActivity.this);
			mGallery.setAdapter(mAdapter);
			mGallery.setVisibility(View.VISIBLE);
			// During a rotation the poll in onConfigurationChanged hides the loading indicator
			// instead.
			if (!isConfigurationChanged) {
				dismissLoading();
			}
			logger.trace("onPostExecute(Void) - end");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.trace("onActivityResult(int, int, Intent) - start");
		switch (requestCode) {
		// Runs for every return from the settings screen, including a cancel, so settings are
		// always re-read and every page redrawn.
		case PRESETTING_REQUEST_CODE:
			mSetting = new PrintPreviewSetting();
			previewImageMap.clear();
			mAdapter.notifyDataSetChanged();
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
		logger.trace("onActivityResult(int, int, Intent) - end");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		logger.trace("onConfigurationChanged(Configuration) - start");
		super.onConfigurationChanged(newConfig);
		isConfigurationChanged = true;
		mGallery.setVisibility(View.INVISIBLE);
		showLoading();

		// Poll until the gallery has been laid out with its new width
		runnable = new Runnable() {
			private int tries;

			public void run() {
				logger.trace("$Runnable.run() - start");
				if (mGallery.getVisibility() == View.INVISIBLE) {
					mGallery.setVisibility(View.VISIBLE);
				}

				int newGalleryWidth = mGallery.getWidth();
				int newGalleryHeight = mGallery.getHeight();

				// Reposts itself every 100 ms while the width still equals the stored one, at most
				// 20 times (2 s). Then the current sizes are taken, the bitmaps cleared and the
				// pending configuration change ended.
				if (newGalleryWidth == galleryWidth && ++tries < 20) {
					handler.postDelayed(runnable, 100);
				} else {
					galleryWidth = newGalleryWidth;
					galleryHeight = newGalleryHeight;
					PreviewBitmap.galleryWidth = newGalleryWidth;
					PreviewBitmap.galleryHeight = newGalleryHeight;
					// With no adapter yet, the running first load attaches one when it finishes.
					if (mAdapter != null) {
						previewImageMap.clear();
						mAdapter.notifyDataSetChanged();
					}
					dismissLoading();
					isConfigurationChanged = false;
				}
				logger.trace("$Runnable.run() - end");
			}
		};

		handler.postDelayed(runnable, 100);
		logger.trace("onConfigurationChanged(Configuration) - end");
	}

	@Override
	protected PrintJob createJob(PrintManager printManager) {

		printManager.setPrintJobType(printJobType);

		PrintJob job = printManager.createJob(new JobAttributes(1, pathList
				.toArray(new String[0]), null, controllerDetailPrintSetting), mDeviceInfo);

		job.setWebpageJobName(webpageJobName);
		return job;
	}

	/**
	 * Runs on worker threads from onItemSelected; the lock keeps the three static parameters and
	 * the render together, so renders under the same lock cannot interleave their settings.
	 */
	public Bitmap creatMyBitmap(String path) {
		logger.trace("creatMyBitmap(String) - start");
		Bitmap returnBitmap;
		synchronized (PreviewBitmap.class) {
			PreviewBitmap.paperType = mSetting.getPaperSize();
			PreviewBitmap.orientation = mSetting.getOrientation();
			PreviewBitmap.color = mSetting.getPrintColor();

			returnBitmap = PreviewBitmap.getMyBitmapByFilePath(path);
		}
		logger.trace("creatMyBitmap(String) - end");
		return returnBitmap;
	}

	@Override
	protected void onRestart() {
		logger.trace("onRestart() - start");
		super.onRestart();

		mSetting = new PrintPreviewSetting();
		// Copies the displayed color mode into the print color before re-rendering.
		mSetting.setPrintColor(String.valueOf(mSetting.getShowColor()));

		previewImageMap.clear();
		// With an adapter, clearing and notifying re-renders on demand; without one, a load
		// cancelled by onStop before it finished is started again.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		} else if (mTask != null && mTask.isCancelled()) {
			mTask = new LoadImageTask();
			mTask.execute();
		}
		logger.trace("onRestart() - end");
	}

	@Override
	protected void onDestroy() {
		logger.trace("onDestroy() - start");
		super.onDestroy();
		ViewManager.getInstance().removeActivity(this);
		// Stops a rotation poll that would otherwise run after the views are gone.
		handler.removeCallbacks(runnable);
		previewImageMap.clear();
		// Deletes copied stream images off the UI thread, since the folder may hold several
		// full-size files.
		new Thread() {
			@Override
			public void run() {
				logger.trace("$Thread.run() - start");
				File path = getExternalFilesDir(null);
				if (path != null) {
					File dir = new File(path, CLIPBOARD_TMP_FOLDER);
					DataManager.getInstance().deleteFiles(dir);
				}
				logger.trace("$Thread.run() - end");
			}
		}.start();

		logger.trace("onDestroy() - end");
	}

	@Override
	protected void onStop() {
		logger.trace("onStop() - start");
		super.onStop();
		if (mTask != null) {
			// A cancelled AsyncTask skips onPostExecute, which is why onRestart restarts the load
			// when no adapter exists.
			mTask.cancel(true);
		}
		logger.trace("onStop() - end");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		logger.trace("onKeyDown(int, KeyEvent) - start");
		// In full screen any key only leaves full-screen mode and is consumed.
		if (isFullScreen()) {
			switchFullScreen();
			logger.trace("onKeyDown(int, KeyEvent) - end");
			return true;
		}
		// Only the first back press, not an auto-repeat, closes the preview.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			logger.trace("onKeyDown(int, KeyEvent) - end");
			return true;
		} else {
			boolean booleanValue = super.onKeyDown(keyCode, event);
			logger.trace("onKeyDown(int, KeyEvent) - end");
			return booleanValue;
		}
	}
}
