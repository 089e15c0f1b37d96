/*
 * Lists every folder under external storage that directly holds files whose extension is in
 * ThumbnailUtil.getExtens(), showing a thumbnail of its first match and a count. onCreate shows a
 * progress dialog and starts MyThread, which walks the tree with getFiles and posts one message
 * per visited folder to handler. Only UPDATELIST rows are appended to infoList, but the first
 * message of either kind dismisses the dialog. Tapping a row passes that folder's paths to
 * PhotoChoiceActivity. onDestroy recycles bitmaps, clears the lists, interrupts the scan and sets
 * thread to null, which the handler checks so it can drop late messages.
 */
package com.velralio.smartprint.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.util.DataManager;
import com.velralio.smartprint.util.ThumbnailUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhotoSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * logger
     */
    private static final Logger logger = LoggerFactory.getLogger(PhotoSelectActivity.class);

    /**
     * Message codes: UPDATELIST carries an ImageFolderInfo in obj; NULLLIST carries nothing and
     * only ends the waiting dialog.
     */
    public static final int UPDATELIST = 1;
    public static final int NULLLIST = 0;

    /**
     * Rows shown in the list; changed only by handler on the main thread, in the order the scan
     * posts them.
     */
    private List<ImageFolderInfo> infoList;
    private ImageFolderInfo info;
    private ListView folderList;
    private BaseAdapter mAdapter;
    private TextView title;
    private ProgressDialog progressDialog = null;
    /**
     * Set to null in onDestroy; handler treats null as the sign that the screen is gone.
     */
    private MyThread thread;
    private ThumbnailUtil thumbnail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.trace("onCreate(Bundle) - start");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_select_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_text_view_webpage);
        title = (TextView)findViewById(R.id.title_view);
        title.setText(R.string.PHOTO_SELECT_TITLE);

        // progressDialog starts null on a new instance, so the dialog is created and shown here
        // before the scan begins.
        if (progressDialog == null) {
            progressDialog = creatProgressDialog();
            progressDialog.show();
        }

        thumbnail = ThumbnailUtil.getInstance();
        infoList = new ArrayList<PhotoSelectActivity.ImageFolderInfo>();
        thread = new MyThread();
        // handler belongs to the main thread, so posted messages run only after onCreate returns,
        // when mAdapter is already attached.
        thread.start();
        folderList = (ListView)findViewById(R.id.photo_search_list_view);
        folderList.setOnItemClickListener(this);
        mAdapter = new MyListAdapter();
        folderList.setAdapter(mAdapter);

        logger.trace("onCreate(Bundle) - end");
    }

    class MyThread extends Thread {
        @Override
        public void run() {
            logger.trace("run() - start");

            super.run();
            // The scan root is the external storage directory; every folder below it is visited
            // recursively.
            String mCardPath = Environment.getExternalStorageDirectory().getPath();
            getFiles(mCardPath);

            logger.trace("run() - end");
        }
    }

    /**
     * Depth-first. Subfolders are scanned and posted before the current folder, so a parent's row
     * follows its children's rows. A folder counts only its direct files. A hidden folder is not
     * listed or descended into, yet it still sends NULLLIST. Every visited folder sends exactly
     * one message unless the scan is interrupted.
     */
    private void getFiles(String path) {
        logger.trace("getFiles(String) - start");

        // The interrupt checks let onDestroy stop the recursion; each level returns without
        // posting anything.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        ImageFolderInfo folderInfo = new ImageFolderInfo();
        File file = new File(path);
        String fPath = null;

        // A hidden folder keeps a null folderName and an empty pathList, so it falls through to
        // the NULLLIST branch.
        if (!file.isHidden()) {
            folderInfo.folderName = file.getName();
            // listFiles returns null for a non-directory or on an I/O error, and the folder then
            // counts as empty.
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        getFiles(f.getPath());
                    } else {
                        fPath = getPathForEnd(f);
                        if (fPath != null) {
                            folderInfo.pathList.add(fPath);
                        }
                    }
                }
            }
        }

        // Checked again after the children so that a scan stopped during recursion posts nothing
        // for this folder.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        if (folderInfo.pathList.size() > 0) {
            folderInfo.photoNum = folderInfo.pathList.size();
            String imagePath = folderInfo.pathList.get(0);
            // The thumbnail comes from the first matching file in the listing order that listFiles
            // returned.
            folderInfo.photo = thumbnail.getDrawable(imagePath, this);
            Message msg = new Message();
            msg.what = PhotoSelectActivity.UPDATELIST;
            msg.obj = folderInfo;
            // From here folderInfo belongs to handler, which either shows it or recycles its
            // bitmap.
            handler.sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.what = PhotoSelectActivity.NULLLIST;
            handler.sendMessage(msg);
        }

        logger.trace("getFiles(String) - end");
    }

    private String getPathForEnd(File f) {
        logger.trace("getPathForEnd(File) - start");

        String fName = f.getName();
        String fPath = null;
        // The extension starts after the last dot and is upper-cased. "photo.jpg" gives "JPG",
        // and "a.b.jpg" gives "JPG". A name without a dot never matches.
        int suffix = fName.lastIndexOf(".");
        String end = null;
        if (suffix > (-1)) {
            end = fName.substring(suffix + 1, fName.length()).toUpperCase();
            // Matches only entries of getExtens() that equal the upper-cased extension exactly.
            if (ThumbnailUtil.getExtens().contains(end)) {
                fPath = f.getPath();
            }
        }

        logger.trace("getPathForEnd(File) - end");

        return fPath;
    }

    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            logger.trace("$Handler.handleMessage(Message) - start");

            // After onDestroy a late UPDATELIST bitmap is recycled here, because nothing else
            // refers to it; returning early leaves the cleared infoList untouched.
            if (thread == null) {
                if (msg.obj instanceof ImageFolderInfo && ((ImageFolderInfo)msg.obj).photo != null) {
                    ((ImageFolderInfo)msg.obj).photo.recycle();
                }
                return;
            }
            switch (msg.what) {
                case PhotoSelectActivity.UPDATELIST:
                    infoList.add((ImageFolderInfo)msg.obj);
                    mAdapter.notifyDataSetChanged();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    break;
                case PhotoSelectActivity.NULLLIST:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    break;
                default:
                    break;
            }

            logger.trace("$Handler.handleMessage(Message) - end");
        }
    };

    /**
     * Row count follows infoList. getItem returns null and getItemId returns 0, so onItemClick
     * indexes infoList by position itself.
     */
    class MyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            logger.trace("getCount() - start");

            int count = infoList.size();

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

            info = infoList.get(position);

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.photo_select_list_item, null);
            }
            // Applied on every call, so recycled rows keep the selector background.
            convertView.setBackgroundResource(R.drawable.list_item_selector);

            ImageView thumb = (ImageView)convertView.findViewById(R.id.photo_search_item_thumbnail);
            thumb.setImageBitmap(info.photo);

            TextView title = (TextView)convertView.findViewById(R.id.photo_search_item_folder_name);
            title.setText(info.folderName);

            TextView num = (TextView)convertView.findViewById(R.id.photo_search_item_fold_number);
            // The count is wrapped in parentheses, for example "(12)".
            num.setText("(" + info.photoNum + ")");

            logger.trace("getView(int, View, ViewGroup) - end");

            return convertView;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        logger.trace("onItemClick(AdapterView<?>, View, int, long) - start");

        Intent intent = new Intent(this, PhotoChoiceActivity.class);
        // Hands over the folder's own pathList; PhotoChoiceActivity reads element 0 of it as soon
        // as it opens.
        intent.putStringArrayListExtra("selectImagePath", infoList.get(position).pathList);
        startActivity(intent);

        logger.trace("onItemClick(AdapterView<?>, View, int, long) - end");
    }

    private ProgressDialog creatProgressDialog() {
        logger.trace("creatProgressDialog() - start");

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.WAITING_DIALOG));
        progressDialog.setCancelable(false);

        logger.trace("creatProgressDialog() - end");

        return progressDialog;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        logger.trace("onKeyDown(int, KeyEvent) - start");

        boolean z;
        // Back discards the paths gathered in DataManager before closing, so leaving the folder
        // list drops any pending selection.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            DataManager.getInstance().clearPathList();
            finish();
            z = true;

            logger.trace("onKeyDown(int, KeyEvent) - end");

            return z;
        } else {
            z = super.onKeyDown(keyCode, event);

            logger.trace("onKeyDown(int, KeyEvent) - end");

            return z;
        }
    }

    @Override
    protected void onDestroy() {
        logger.trace("onDestroy() - start");

        // Rows already in infoList are freed here; messages still queued are caught by the
        // null-thread branch in handler.
        destroyImage(infoList);
        thumbnail.destroyList(infoList);
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();

        logger.trace("onDestroy() - end");
    }

    private void destroyImage(List<ImageFolderInfo> list) {
        logger.trace("destroyImage(List<ImageFolderInfo>) - start");

        for (ImageFolderInfo info : list) {
            // Bitmap destroy
            if (info.photo != null) {
                info.photo.recycle();
            }

            // list destroy
            if (info.pathList.size() > 0) {
                info.pathList.clear();
            }
        }

        logger.trace("destroyImage(List<ImageFolderInfo>) - end");
    }

    /**
     * photoNum is copied from pathList.size() when the folder is posted; destroyImage later clears
     * pathList but leaves photoNum as it was.
     */
    static class ImageFolderInfo {
        Bitmap photo;
        String folderName;
        int photoNum;
        ArrayList<String> pathList = new ArrayList<String>();
    }
}
