/*
 * Lists two cloud services, Dropbox and Google Drive, and opens the matching browser activity when
 * one is tapped. onCreate turns two parallel resource arrays into CloudHolder entries that
 * MyListAdapter draws as rows. Each resume checks connectivity and empties the cloud download
 * folder, so files fetched on an earlier visit are removed. The caller names itself in the
 * CLOUD_FROM_ACTIVITY_KEY extra. When the caller is not the home screen, the local save path from
 * the incoming intent is passed on, and this screen finishes after starting the next one.
 */
package com.velralio.smartprint.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.cloud.NetworkChecker;
import com.velralio.smartprint.cnst.Const;
import com.velralio.smartprint.util.DataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * クラウド画面
 */
public class CloudActivity extends BaseActivity
        implements AdapterView.OnItemClickListener {

    private static final Logger logger = LoggerFactory.getLogger(CloudActivity.class);

    /**
     * Values compared against the CLOUD_FROM_ACTIVITY_KEY extra. Only the home value changes
     * behaviour here; the match ignores case.
     */
    public static final String CLOUD_FROM_ACTIVITY_HOME = "HomeActivity";
    public static final String CLOUD_FROM_ACTIVITY_SCAN = "ScanActivity";

    /**
     * Extra keys shared with the Dropbox and Google Drive screens that this activity starts.
     */
    public static final String CLOUD_FROM_ACTIVITY_KEY  = "cloud_from_activity_key";
    public static final String CLOUD_SAVE_LOCAL_PATH_STRING_KEY = "cloud_save_local_path_string_key";
    public static final String CLOUD_FROM_ACTIVITY_SCAN_DATA    = "ScanDataActivity";

    /**
     * Array order fixes the list positions: 0 is Dropbox and 1 is Google Drive. onItemClick
     * switches on these positions, so reordering this array also means changing that switch.
     */
    int[] itemTitleId = new int[] {
            R.string.CLOUD_DROPBOX,
            R.string.CLOUD_GOOGLE_DRIVE
            };

    /**
     * Read by the same index as itemTitleId in onCreate, so it must have at least as many entries.
     */
    int[] itemIconId  = new int[] {
            R.drawable.home_browser_icon,
            R.drawable.home_browser_icon,
            };

    private TextView  mTitle;
    private ListView  mCloudList;
    private BaseAdapter mAdapter;
    /**
     * Backing data for MyListAdapter; its size is the row count.
     */
    private List<CloudHolder> itemInfoList;
    /**
     * Reused as the loop variable in onCreate. Each pass creates a new holder, so the list entries
     * are distinct objects.
     */
    private CloudHolder mHolder;

    /**
     * Read once in onCreate and forwarded to whichever cloud screen is opened.
     */
    private String fromActivity;

    /**
     * クラウドアイテムのタイトルとアイコン情報を保持する
     */
    static class CloudHolder {
        /**
         * String resource id used for the row text.
         */
        int title;
        /**
         * Drawable resource id.
         */
        int icon;
    }

    /**
     * OnCreateの処理
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.trace("onCreate(Bundle) - start");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_layout);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_text_view_webpage);
        // タイトル情報を画面表示
        mTitle = (TextView) this.findViewById(R.id.title_view);
        mTitle.setText(R.string.CLOUD_TITLE);

        // リスト構造の情報を変数に格納します。
        itemInfoList = new ArrayList<CloudHolder>();
        // With two titles this makes two holders, at positions 0 and 1.
        for (int i=0; i< itemTitleId.length; i++) {
            mHolder = new CloudHolder();
            mHolder.title = itemTitleId[i];
            mHolder.icon  = itemIconId[i];
            itemInfoList.add(mHolder);
        }

        mCloudList = (ListView)findViewById(R.id.cloud_list_view);
        mAdapter = new MyListAdapter(); // アダープタを作成
        mCloudList.setAdapter(mAdapter); // アダープタを設定
        // The activity itself handles row taps through onItemClick.
        mCloudList.setOnItemClickListener(this);
        fromActivity = getIntent().getStringExtra(CLOUD_FROM_ACTIVITY_KEY);

        logger.trace("onCreate(Bundle) - end");
    }

    /**
     * 終了時の処理
     */
    @Override
    protected void onDestroy() {
        logger.trace("onDestroy() - start");
        super.onDestroy();
        logger.trace("onDestroy() - end");
    }

    /**
     * Pause時の処理
     */
    @Override
    protected void onPause() {
        logger.trace("onPause() - start");
        super.onPause();
        logger.trace("onPause() - end");
    }

    /**
     * Resume時の処理
     */
    @Override
    protected void onResume() {
        logger.trace("onResume() - start");
        super.onResume();

        // The result is ignored here; with no network the user only sees the warning dialog.
        checkNetworkAvailability();
        // 前回入手したファイルを削除
        deleteCloudFilePath();
        logger.trace("onResume() - end");
    }

    /**
     * Stop時の処理
     */
    @Override
    protected void onStop() {
        logger.trace("onStop() - start");
        super.onStop();
        logger.trace("onStop() - end");
    }

    /**
     * クラウドアイテムを選択した際の処理
     * @param parent parent
     * @param view view
     * @param position position
     * @param id id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
        logger.trace("onItemClick(AdapterView<?>, View, int, long) - start");

        // Checked again at tap time because connectivity can change after resume. Without a
        // network the dialog is shown and no screen is started.
        if (! checkNetworkAvailability()) {
            logger.trace("onItemClick(AdapterView<?>, View, int, long) - end");
            return;
        }

        switch (position) {
             case 0: // Dropbox
            {
                Intent intent = new Intent(this, DropboxActivity.class);
                // The save path is forwarded only for callers other than the home screen. A home
                // caller gets just the from-activity value.
                if (! fromActivity.equalsIgnoreCase(CLOUD_FROM_ACTIVITY_HOME)) {
                    intent.putExtra(CLOUD_SAVE_LOCAL_PATH_STRING_KEY,
                            getIntent().getStringExtra(CLOUD_SAVE_LOCAL_PATH_STRING_KEY));
                }
                intent.putExtra(CLOUD_FROM_ACTIVITY_KEY, fromActivity);
                // Only Dropbox receives a starting path of "/" and a clearTimeFlag of "0"; the
                // Google Drive intent carries neither.
                intent.putExtra("currentPath", "/");
                intent.putExtra("clearTimeFlag", "0");
                startActivity(intent);

                // スキャン設定から遷移した場合は、クラウド画面を終了する
                if (! fromActivity.equalsIgnoreCase(CLOUD_FROM_ACTIVITY_HOME)) {
                    finish();
                }
                break;
            }
            case 1: // Google Drive
            {
                Intent intent = new Intent(this, GoogleDriveActivity.class);
                if (! fromActivity.equalsIgnoreCase(CLOUD_FROM_ACTIVITY_HOME)) {
                    intent.putExtra(CLOUD_SAVE_LOCAL_PATH_STRING_KEY,
                            getIntent().getStringExtra(CLOUD_SAVE_LOCAL_PATH_STRING_KEY));
                }
                intent.putExtra(CLOUD_FROM_ACTIVITY_KEY, fromActivity);
                startActivity(intent);

                // スキャン設定から遷移した場合は、クラウド画面を終了する
                if (! fromActivity.equalsIgnoreCase(CLOUD_FROM_ACTIVITY_HOME)) {
                    finish();
                }

                break;
            }
            default:
                break;
        }

        logger.trace("onItemClick(AdapterView<?>, View, int, long) - end");
    }

    /**
     * ネットワークチェック処理
     * @return 接続あり：true 接続なし：false
     */
    private boolean checkNetworkAvailability()  {
        logger.trace("checkNetworkAvailability() - start");

        // A new checker is created on every call, so each check reads the current network state.
        NetworkChecker mNetworkChecker = new NetworkChecker(CloudActivity.this);
        if (!mNetworkChecker.isNetworkAvailable()) {
            // The dialog's only button dismisses it, and the method returns false either way.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.BTN_OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");

                        dialog.dismiss();

                        logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
                    }
                    })
            .setMessage(R.string.PROMPT_ERROR_WIFI).show();

            logger.trace("checkNetworkAvailability() - end");
            return false;
        }
        logger.trace("checkNetworkAvailability() - end");
        return true;
    }

    /**
     * クラウド画面にキャッシュファイルを削除
     */
    private void deleteCloudFilePath() {
        logger.trace("deleteCloudFilePath() - start");

        // Runs on every resume, including when the user comes back from a cloud screen, so
        // downloads from that visit are removed as well.
        File folder     = new File(Const.CLOUD_FILE_DOWNLOAD_PATH);
        DataManager.getInstance().deleteFiles(folder);

        logger.trace("deleteCloudFilePath() - end");
    }

    /**
     * MyListAdapterクラス
     */
    class MyListAdapter extends BaseAdapter {
        int item = 0;

        /**
         * リスト数分返す
         */
        @Override
        public int getCount() {
            logger.trace("getCount() - start");

            // Two rows, one per entry in itemTitleId.
            int returnint = itemInfoList.size();
            logger.trace("getCount() - end");
            return returnint;
        }

        /**
         * アイテムに割り当てられたオブジェクト
         * @param position position
         */
        @Override
        public Object getItem(int position) {
            logger.trace("getItem(int) - start");

            // 使用しない
            logger.trace("getItem(int) - end");
            return null;
        }

        /**
         * アイテムに割り当てられたID
         * @param position position
         */
        @Override
        public long getItemId(int position) {
            logger.trace("getItemId(int) - start");

            // id = position idだと思うのでそのまま返してます。
            logger.trace("getItemId(int) - end");
            return position;
        }

        /**
         * 表示されたアイテムのViewを返します。
         * @param position position
         * @param convertView convertView
         * @param parent parent
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            logger.trace("getView(int, View, ViewGroup) - start");

            // 表示するデータ
            CloudHolder holder = itemInfoList.get(position);

            // 表示するデータからレイアウトを作成
            if (null == convertView) {
                convertView = getLayoutInflater().inflate(R.layout.home_list_item, null);
            }
            convertView.setBackgroundResource(R.drawable.list_item_selector);

            // テキストをセットする。
            TextView title = (TextView)convertView.findViewById(R.id.home_list_title);
            // setText receives the string resource id stored in the holder.
            title.setText(holder.title);

            ImageView icon = (ImageView)convertView.findViewById(R.id.home_list_icon);
            // The icon view is hidden on every row, so the icon ids stored in CloudHolder do not
            // appear on screen.
            icon.setVisibility(View.GONE);

            logger.trace("getView(int, View, ViewGroup) - end");
            return convertView;
        }
    }
}
