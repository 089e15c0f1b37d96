/*
 * Shows the photos passed in the intent as a thumbnail grid, where each photo can be toggled on or
 * off and the selection sent to the print settings screen. LoadChoicImageTask loads thumbnails off
 * the UI thread, appending each path to buff and its SelectPhotoInfo to mList in the same order,
 * so buff at index i is the path of row i. A row is selected when its choice field is
 * View.VISIBLE, and getView uses that same value as the checkmark's visibility. The selected paths
 * are stored in DataManager on stop. The task is cancelled on stop, on destroy, or when the
 * start-up dialog leads to the photo picker.
 */
package com.velralio.smartprint.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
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
import com.velralio.smartprint.util.ThumbnailUtil.SelectPhotoInfo;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 画像選択画面のActivityクラス
 *
 *
 */
public class PhotoActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final Logger logger = LoggerFactory
			.getLogger(PhotoActivity.class);

	/**
	 * タイトル
	 */
	private TextView title;
	/**
	 * プリント設定画面遷移用ボタン
	 */
	private Button previewBtn;
	/**
	 * 選択解除用ボタン
	 */
	private Button unselectBtn;
	/**
	 * 画像一覧用のGridView
	 */
	private GridView photoGrid;
	/**
	 * 画像一覧用のアダプター
	 */
	private BaseAdapter mAdapter;
	/**
	 * 画像を画面上で管理するためのList
	 */
	private List<SelectPhotoInfo> mList;
	/**
	 * 選択情報を格納用のリスト
	 */
	private ArrayList<String> buff;
	/**
	 * 画像を格納用のオブジェクト
	 */
	private SelectPhotoInfo pInfo;
	/**
	 * 画像取得クラス
	 */
	private ThumbnailUtil thumbnail;
	/**
	 * 密度
	 */
	private float systemDensity;
	/**
	 * サムネイ取得用スレッド
	 */
	private LoadChoicImageTask task;

	/**
	 * 選択された画像のパスリスト
	 */
	private ArrayList<String> pathList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.trace("onCreate(Bundle) - start");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_printer_image);

		initView();

		Intent intent = getIntent();
		// 画像リストを取得
		pathList = intent.getStringArrayListExtra("selectImageId");
		// The incoming list is handed to DataManager as is, before any thumbnail loads; onStop
		// later replaces it with only the paths still selected.
		DataManager dataManager = DataManager.getInstance();
		dataManager.setPathList(pathList);

		// 選択した写真がないの場合、サムネイ取得処理を動作させない
		if (pathList != null && pathList.size() > 0) {
			// Nothing is loaded for a null or empty list, and no onPostExecute runs, so the
			// preview and unselect buttons stay disabled as initView left them.
			task = new LoadChoicImageTask();
			// AsyncTask.execute takes varargs and Java cannot create a generic array, so a raw
			// ArrayList array holding the one path list is built; doInBackground reads it as
			// params[0].
			@SuppressWarnings({ "unchecked", "rawtypes" })
			ArrayList<String>[] array = new ArrayList[]{pathList};
			task.execute(array);
		}

		String str = intent.getStringExtra("fromActivity");
		// Only a start from the home screen shows the prompt dialog, whose OK button discards the
		// list and opens the photo picker.
		if (str.equals("HomeActivity")) {
			// ホーム画面から遷移された場合
			createAlertDialog(R.string.PHOTO_SCN_DIALOG_PROMPT);
		}

		logger.trace("onCreate(Bundle) - end");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		logger.trace("onNewIntent(Intent) - start");

		super.onNewIntent(intent);

		// 画像リストを取得
		pathList = intent.getStringArrayListExtra("selectImageId");
		DataManager dataManager = DataManager.getInstance();
		dataManager.setPathList(pathList);

		// 選択した写真がある場合、サムネイ取得処理を動作させる
		if (pathList != null && pathList.size() > 0) {
			// Buttons are disabled while the new paths load and re-enabled by onPostExecute. The
			// new thumbnails are appended after any rows already in mList and buff, not in place
			// of them.
			setBtnEnabled(false);
			task = new LoadChoicImageTask();
			@SuppressWarnings({ "unchecked", "rawtypes" })
			ArrayList<String>[] array = new ArrayList[]{pathList};
			task.execute(array);
		}

		logger.trace("onNewIntent(Intent) - end");
	}

	/**
	 * 画面項目の初期化処理
	 */
	private void initView() {
		logger.trace("initView() - start");

		// タイトル設定
		title = (TextView) findViewById(R.id.title_view);
		title.setText(R.string.BTN_SELECT_PHOTO);
		// プリント設定ボタンを設定
		previewBtn = (Button) findViewById(R.id.btn_title_print_setting);
		previewBtn.setVisibility(View.VISIBLE);
		previewBtn
				.setBackgroundResource(R.drawable.scan_preview_print_button_selector);
		previewBtn.setOnClickListener(this);
		// 選択情報を取得するバファを設定
		buff = new ArrayList<String>();

		thumbnail = ThumbnailUtil.getInstance();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// システムの密度を取得
		systemDensity = dm.density;

		// 選択解除ボタンを設定
		unselectBtn = (Button) findViewById(R.id.photo_bottom_unselect_button);
		unselectBtn.setOnClickListener(this);
		// ボタンの初期状態を設定
		setBtnEnabled(false);

		mList = new ArrayList<SelectPhotoInfo>();

		mAdapter = new MyGridAdapter();

		photoGrid = (GridView) findViewById(R.id.photo_grid_view);
		// 列幅を画面密度に合わせて設定
		photoGrid.setColumnWidth((int) (105 * systemDensity + 0.5f));
		photoGrid.setOnItemClickListener(this);
		photoGrid.setAdapter(mAdapter);

		logger.trace("initView() - end");
	}

	/**
	 * ボタンの機能を設定
	 *
	 * @param btnEnable
	 */
	private void setBtnEnabled(boolean btnEnable) {
		logger.trace("setBtnEnabled(boolean) - start");

		previewBtn.setEnabled(btnEnable);
		unselectBtn.setEnabled(btnEnable);

		logger.trace("setBtnEnabled(boolean) - end");
	}

	@Override
	public void onClick(View v) {
		logger.trace("onClick(View) - start");

		switch (v.getId()) {
		case R.id.photo_bottom_unselect_button:
			// 選択を解除する
			for (int i = 0; i < mList.size(); i++) {
				pInfo = mList.get(i);
				// Unselect only hides every checkmark; the rows stay in mList and buff, so they
				// can be selected again.
				pInfo.choice = View.INVISIBLE;
			}
			// 画像一覧GirdViewに選択情報をリフレッシュ
			mAdapter.notifyDataSetChanged();
			// ボタンを押せないように設定
			setBtnEnabled(false);
			break;
		case R.id.btn_title_print_setting:
			// プリント設定画面へ遷移
			Intent intent = new Intent(this, PhotoPreviewActivity.class);
			Bundle bundle = new Bundle();
			// プリント設定画面の遷移元Activityのタイプを設定
			bundle.putInt("FromActivity", 2);
			ArrayList<String> selectList = new ArrayList<String>();
			// A new list of only the rows marked VISIBLE is sent. With three loaded photos of
			// which the second is unselected, it holds buff entries 0 and 2.
			for (int i = 0; i < mList.size(); i++) {
				SelectPhotoInfo info = mList.get(i);
				if (info.choice == View.VISIBLE) {
					selectList.add(buff.get(i));
				}
			}
			bundle.putStringArrayList("selectImageId", selectList);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		default:
			break;
		}

		logger.trace("onClick(View) - end");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int posi, long id) {
		logger.trace("onItemClick(AdapterView<?>, View, int, long) - start");

		// Toggles the clicked row between VISIBLE and INVISIBLE, then rescans all rows so the
		// buttons are enabled exactly when at least one photo is still selected.
		pInfo = mList.get(posi);
		// 選択情報の変更
		pInfo.choice = pInfo.choice == View.VISIBLE ? View.INVISIBLE
				: View.VISIBLE;
		// 画像一覧GirdViewに選択情報をリフレッシュ
		mAdapter.notifyDataSetChanged();
		// ボタンの機能を設定
		boolean btnEnabled = false;
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).choice == View.VISIBLE) {
				btnEnabled = true;
				break;
			}
		}
		setBtnEnabled(btnEnabled);

		logger.trace("onItemClick(AdapterView<?>, View, int, long) - end");
	}

	/**
	 * 画面一覧を管理するGirdViewアダプター
	 *
	 *
	 */
	class MyGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			logger.trace("getCount() - start");

			// The grid size follows mList, which grows by one row per published thumbnail. getItem
			// and getItemId return placeholders because rows are read from mList directly.
			int result = mList.size();

			logger.trace("getCount() - end");
			return result;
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

			pInfo = mList.get(position);
			// A recycled cell is reused when the grid offers one, and only new cells are inflated.
			// Image, height and checkmark are all set below, so a reused cell keeps nothing from
			// its previous row.
			if (null == convertView) {
				convertView = getLayoutInflater().inflate(
						R.layout.photo_grid_view_item, null);
			}
			// サムネイル画像の表示処理
			ImageView ivPhotoImage = (ImageView) convertView
					.findViewById(R.id.photo_grid_view_photo);
			ivPhotoImage.setImageBitmap(pInfo.photo);
			// 画像表示の画面パラメータを設定
			ivPhotoImage.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (int) (105 * systemDensity + 0.5f)));

			// 選択流していないの場合、選択済み画像を表示しない
			ImageView ivSelectedPhoto = (ImageView) convertView
					.findViewById(R.id.photo_grid_view_item_choice);
			// choice holds View.VISIBLE or View.INVISIBLE, so it can be passed straight to
			// setVisibility.
			ivSelectedPhoto.setVisibility(pInfo.choice);

			logger.trace("getView(int, View, ViewGroup) - end");
			return convertView;
		}
	}

	@Override
	protected void onStop() {
		logger.trace("onStop() - start");

		super.onStop();
		// Stops thumbnail loading once the screen is hidden; cancel(true) also allows the
		// background thread to be interrupted.
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
		}

		// 選択されたイメージ情報をDataManagerに格納
		ArrayList<String> selectList = new ArrayList<String>();
		// Saves only the paths still selected to DataManager, replacing the full list stored in
		// onCreate or onNewIntent.
		for (int i = 0; i < mList.size(); i++) {
			SelectPhotoInfo info = mList.get(i);
			if (info.choice == View.VISIBLE) {
				selectList.add(buff.get(i));
			}
		}
		DataManager dataManager = DataManager.getInstance();
		dataManager.setPathList(selectList);

		logger.trace("onStop() - end");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		logger.trace("onKeyDown(int, KeyEvent) - start");

		boolean result = super.onKeyDown(keyCode, event);

		logger.trace("onKeyDown(int, KeyEvent) - end");
		return result;
	}

	@Override
	protected void onDestroy() {
		logger.trace("onDestroy() - start");

		if (task != null && !task.isCancelled()) {
			task.cancel(true);
		}

		// The task is cancelled first, so the loader is stopped before mList and buff are handed
		// to ThumbnailUtil for release.
		thumbnail.destroyImage(mList);
		thumbnail.destroyList(mList, buff);

		super.onDestroy();

		logger.trace("onDestroy() - end");
	}

	/**
	 * 初期の説明を出されたのAlertDiaLog
	 *
	 * @param msg
	 */
	private void createAlertDialog(int msg) {

		logger.trace("createAlertDialog(int) - start");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.BTN_OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");

						// 資料選択画面遷移時、全選択済みのチェックマークを除く
						if (task != null && !task.isCancelled()) {
							task.cancel(true);
						}
						DataManager dataManager = DataManager.getInstance();
						dataManager.clearPathList();
						mList.clear();
						mAdapter.notifyDataSetChanged();
						dialog.dismiss();
						// 資料選択画面へ遷移する
						Intent intent = new Intent(PhotoActivity.this,
								PhotoSelectActivity.class);
						startActivity(intent);
						finish();

						logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
					}
				}).setNegativeButton(R.string.BTN_CANCEL,
				new DialogInterface.OnClickListener() {
					// Cancel only closes the dialog and keeps the thumbnails loaded from the
					// intent.
					public void onClick(DialogInterface dialog, int whichButton) {
						logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");

						dialog.dismiss();

						logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
					}
				}).setMessage(msg).show();

		logger.trace("createAlertDialog(int) - end");
	}

	/**
	 * 画像を取得するテスク
	 *
	 *
	 */
	class LoadChoicImageTask extends
			AsyncTask<ArrayList<String>, SelectPhotoInfo, Void> {

		@Override
		protected Void doInBackground(ArrayList<String>... params) {
			logger.trace("doInBackground(ArrayList<String>) - start");

			// Cancellation is checked at the start of each iteration, so a cancelled task stops
			// between photos rather than partway through one.
			for (String path : params[0]) {
				if (isCancelled()) {
					break;
				}
				// バファに格納
				buff.add(path);
				// The path goes into buff here, before its info is published. That keeps each
				// path's index in buff equal to the row that onProgressUpdate later adds to mList.
				SelectPhotoInfo info = thumbnail.getSelectPhotoInfo(path, PhotoActivity.this);
				// Every loaded photo starts out selected.
				info.choice = View.VISIBLE;
				// サムネイ表示スレッド呼び出し
				publishProgress(info);
			}

			logger.trace("doInBackground(ArrayList<String>) - end");
			return null;
		}

		@Override
		protected void onProgressUpdate(SelectPhotoInfo... values) {
			logger.trace("onProgressUpdate(SelectPhotoInfo) - start");

			// サムネイ表示
			mList.add(values[0]);
			// Runs on the UI thread, so mList changes only there, and the grid refreshes as each
			// thumbnail arrives.
			mAdapter.notifyDataSetChanged();

			super.onProgressUpdate(values);

			logger.trace("onProgressUpdate(SelectPhotoInfo) - end");
		}

		@Override
		protected void onPostExecute(Void result) {
			logger.trace("onPostExecute(Void) - start");

			// Enables the buttons after the loop, since every loaded photo starts selected. A
			// cancelled task gets onCancelled instead, so this step is skipped.
			setBtnEnabled(true);
			super.onPostExecute(result);

			logger.trace("onPostExecute(Void) - end");
		}
	}
}
