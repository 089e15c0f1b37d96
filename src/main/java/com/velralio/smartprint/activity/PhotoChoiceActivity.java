/*
 * Shows a grid of thumbnails for the image paths passed in the "selectImagePath" extra, lets the
 * user toggle a check mark on each one, and sends the combined selection to PhotoActivity.
 * initView shows a progress dialog that cannot be cancelled, then starts LoadImageTask. That task
 * builds one entry per path on a background thread, and onPostExecute appends the entries to mList
 * and dismisses the dialog. mList and pathList share indexes, so the check mark on entry i decides
 * whether pathList.get(i) is sent. Paths already held by DataManager go first in the sent list and
 * keep the button enabled.
 */
package com.velralio.smartprint.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.util.DataManager;
import com.velralio.smartprint.util.ThumbnailUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhotoChoiceActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    /**
     * logger
     */
    private static final Logger logger = LoggerFactory.getLogger(PhotoChoiceActivity.class);

    private GridView photoGrid;
    private BaseAdapter mAdapter;
    /**
     * Grid entries in the same order as pathList, filled only in onPostExecute; onClick relies on
     * index i here matching pathList index i.
     */
    private List<ThumbnailUtil.SelectPhotoInfo> mList;
    private TextView title;
    private Button selectBtn;
    private ArrayList<String> pathList;
    private ArrayList<String> selectList;
    private ProgressDialog mDialog;
    /**
     * Scratch reference to the most recently touched entry; it carries no state from one call to
     * the next.
     */
    private ThumbnailUtil.SelectPhotoInfo pInfo;
    /**
     * True when DataManager already held paths at startup; the select button then stays enabled
     * whatever the user toggles.
     */
    private boolean isSelected = false;
    /**
     * Screen density used to turn 105 dp into pixels for the column width and the image height.
     */
    private float systemDensity;
    private ThumbnailUtil thumbnail;
    private LoadImageTask mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.trace("onCreate(Bundle) - start");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_choice_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_text_view_webpage);
        initView();

        logger.trace("onCreate(Bundle) - end");
    }

    private void initView() {
        logger.trace("initView() - start");

        title = (TextView)findViewById(R.id.title_view);
        title.setText(R.string.HOME_SCN_PHOTO);
        // The dialog is shown before the task starts and is dismissed in onPostExecute, or in
        // onDestroy if the activity ends first.
        createSearchDialog();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        systemDensity = displaymetrics.density;
        mList = new ArrayList<ThumbnailUtil.SelectPhotoInfo>();
        thumbnail = ThumbnailUtil.getInstance();
        mTask = new LoadImageTask();

        pathList = getIntent().getStringArrayListExtra("selectImagePath");

        /* 查询folderName */
        String paths = pathList.get(0);
        // The folder name is the second-to-last path segment: "/sdcard/DCIM/a.jpg" splits into "",
        // "sdcard", "DCIM", "a.jpg", giving "DCIM".
        String[] folders = paths.split(File.separator);
        final String folderName = folders[folders.length - 2];
        title.setText(folderName);

        mAdapter = new MyGridAdapter();
        photoGrid = (GridView)findViewById(R.id.photo_choice_grid_view);
        // 105 dp rounded to the nearest pixel: at density 1.5, 157.5 + 0.5 = 158; at density 2.0,
        // 210.5 truncates to 210.
        photoGrid.setColumnWidth((int)(105.0f * systemDensity + 0.5f));
        photoGrid.setOnItemClickListener(this);
        photoGrid.setAdapter(mAdapter);
        selectBtn = (Button)findViewById(R.id.photo_choice_bottom_select_button);
        selectBtn.setOnClickListener(this);

        if (pathList != null) {
            mTask.execute();
        }

        // The button starts enabled only if earlier choices exist in DataManager, because onClick
        // always includes those.
        if (DataManager.getInstance().getPathList() == null
                || DataManager.getInstance().getPathList().size() == 0) {
            isSelected = false;
            selectBtn.setEnabled(false);
        } else {
            isSelected = true;
            selectBtn.setEnabled(true);
        }

        logger.trace("initView() - end");
    }

    private void createSearchDialog() {
        logger.trace("createSearchDialog() - start");

        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getText(R.string.WAITING_DIALOG));
        mDialog.setCancelable(false);
        mDialog.show();

        logger.trace("createSearchDialog() - end");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        logger.trace("onItemClick(AdapterView<?>, View, int, long) - start");

        pInfo = mList.get(position);
        // choice stores a View visibility constant, which getView passes straight to the
        // check-mark image.
        pInfo.choice = pInfo.choice == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
        mAdapter.notifyDataSetChanged();

        // With nothing preselected, the button tracks whether at least one entry is checked; the
        // scan stops at the first checked entry.
        if (!isSelected) {
            boolean isVisible = false;
            for (int i = 0; i < mList.size(); i++) {
                if (mList.get(i).choice == View.VISIBLE) {
                    isVisible = true;
                    break;
                }
            }

            selectBtn.setEnabled(isVisible);
        }

        logger.trace("onItemClick(AdapterView<?>, View, int, long) - end");
    }

    @Override
    public void onClick(View view) {
        logger.trace("onClick(View) - start");

        Intent intent = new Intent(this, PhotoActivity.class);
        intent.putExtra("fromActivity", "PhotoChoiceActivity");
        // Rebuilt on each click: earlier DataManager paths first, then the checked paths in grid
        // order.
        selectList = new ArrayList<String>();
        ArrayList<String> selectedList = DataManager.getInstance().getPathList();
        if (selectedList != null) {
            selectList.addAll(selectedList);
        }
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).choice == View.VISIBLE) {
                selectList.add(pathList.get(i));
            }
        }

        intent.putStringArrayListExtra("selectImageId", selectList);
        startActivity(intent);
        overridePendingTransition(R.anim.push_up_in, R.anim.push_down_out);

        try {
            // The 500 ms pause runs on the UI thread after PhotoActivity is started; finish() sits
            // in finally so this screen closes even if the sleep is interrupted.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            logger.warn("onClick(View)", e);
            e.printStackTrace();
        } finally {
            finish();
        }

        logger.trace("onClick(View) - end");
    }

    /**
     * Count follows mList. getItem returns null and getItemId returns 0, so callers must index
     * mList by position directly, as onItemClick does.
     */
    class MyGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            logger.trace("getCount() - start");

            int count = mList.size();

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

            // pInfo is a shared field that onItemClick also overwrites.
            pInfo = mList.get(position);
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.photo_grid_view_item, null);
            ImageView image = (ImageView)convertView.findViewById(R.id.photo_grid_view_photo);
            image.setImageBitmap(pInfo.photo);
            // The fixed height uses the same rounding as the column width in initView, so each
            // cell is about as tall as it is wide.
            image.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                    (int)(105.0f * systemDensity + 0.5f)));
            ImageView choiceImage = (ImageView)convertView
                    .findViewById(R.id.photo_grid_view_item_choice);
            choiceImage.setVisibility(pInfo.choice);

            logger.trace("getView(int, View, ViewGroup) - end");

            return convertView;
        }
    }

    class LoadImageTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Written only in doInBackground and read only in onPostExecute, so the grid never sees a
         * partially built list.
         */
        private final List<ThumbnailUtil.SelectPhotoInfo> loaded = new ArrayList<ThumbnailUtil.SelectPhotoInfo>();

        @Override
        protected Void doInBackground(Void... params) {
            logger.trace("doInBackground(Void) - start");

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                logger.warn("doInBackground(Void)", e);
                e.printStackTrace();
            }

            // Entries are collected on the background thread. They are added to mList and the grid
            // is notified only once, in onPostExecute, after every path has been loaded.
            for (String path : pathList) {
                ThumbnailUtil.SelectPhotoInfo info = thumbnail.getSelectPhotoInfo(path, PhotoChoiceActivity.this);
                loaded.add(info);
            }

            logger.trace("doInBackground(Void) - end");

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            logger.trace("onPostExecute(Void) - start");

            mList.addAll(loaded);
            mAdapter.notifyDataSetChanged();
            super.onPostExecute(result);

            // 记载dialog结束
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }

            logger.trace("onPostExecute(Void) - end");
        }
    }

    @Override
    protected void onDestroy() {
        logger.trace("onDestroy() - start");

        if (mTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so entries loaded after this point
            // never reach mList.
            mTask.cancel(true);
        }

        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        // Bitmaps and the lists are handed to ThumbnailUtil for release after the task is stopped;
        // selectList may still be null if the button was never pressed.
        thumbnail.destroyImage(mList);
        thumbnail.destroyList(mList, pathList, selectList);

        super.onDestroy();

        logger.trace("onDestroy() - end");
    }
}
