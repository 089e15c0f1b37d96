/*
 * Lists the PDF and JPEG files found in the scan data folder and lets the user open or delete
 * them. Each onResume starts a GetFileListTask. Its background step calls list_files and listFile
 * to build a fresh list in loadedInfoList, and onPostExecute then publishes that list as
 * itemInfoList, attaches a new MyListAdapter and hides the progress bar and its background. The
 * adapter, the tap handler and the long-press delete dialog all index itemInfoList by list
 * position, so that list and the adapter's rows must stay in step.
 */
package com.velralio.smartprint.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.cnst.Const;
import com.velralio.smartprint.util.PdfFileUtil;
import com.velralio.smartprint.util.ThumbnailUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanDataActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private final static Logger logger = LoggerFactory.getLogger(ScanDataActivity.class);
	private TextView mTitle;
	private ListView fileList;
	/**
	 * Replaced with a new task on every onResume.
	 */
	private GetFileListTask getFileListTask;
	/**
	 * Rows the adapter shows. It is assigned only in onPostExecute on the UI thread and shrunk in
	 * place when a file is deleted.
	 */
	private List<HomeHolder> itemInfoList;
	/**
	 * Result of the latest folder scan, written on the worker thread and read by onPostExecute.
	 */
	private List<HomeHolder> loadedInfoList;
	/**
	 * Kept so that onDestroy can dismiss a delete confirmation that is still on screen.
	 */
	private AlertDialog deleteDialog = null;
	private BaseAdapter mAdapter;
	private LinearLayout background;
	private ProgressBar mProgressBar;
	private ThumbnailUtil thumbnail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		logger.trace("onCreate(Bundle) - start");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.scandata_layout);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.cloud_custom_title);
		thumbnail = ThumbnailUtil.getInstance();

		initView();

		logger.trace("onCreate(Bundle) - end");
	}

	@Override
	protected void onResume() {
		logger.trace("onResume() - start");

		super.onResume();

		// A new task is needed each time because an AsyncTask instance can execute only once.
		// Coming back to this screen therefore rescans the folder and picks up files added or
		// removed in the meantime.
		getFileListTask = new GetFileListTask();
		getFileListTask.execute();

		logger.trace("onResume() - end");
	}

	@Override
	protected void onDestroy() {
		logger.trace("onDestroy() - start");

		super.onDestroy();
		// Closes a delete dialog that is still showing so it is not left attached to the destroyed
		// window. The field is cleared only in that case.
		if (deleteDialog != null) {
			if (deleteDialog.isShowing()) {
				deleteDialog.dismiss();
				deleteDialog = null;
			}
		}

		logger.trace("onDestroy() - end");
	}

	/**
	 * One list row: the lowercased name, the size in bytes from File.length(), the type, and the
	 * absolute path used to render, open and delete the file.
	 */
	static class HomeHolder {
		String fileName;
		long fileSize;
		int fileType;// 0:pdf, 1:jpg.
		String fullPath;
	}

	private void initView() {
		logger.trace("initView() - start");

		mTitle = (TextView) findViewById(R.id.cloud_title_view);
		mTitle.setText(R.string.SCAN_DATA_TITLE);

		fileList = (ListView) findViewById(R.id.scandata_list_view);
		fileList.setOnItemClickListener(this);
		fileList.setOnItemLongClickListener(this);

		mProgressBar = (ProgressBar) this.findViewById(R.id.scandata_progress_bar);
		// The spinner starts visible and is hidden only when the file list task finishes.
		mProgressBar.setVisibility(android.view.View.VISIBLE);
		background = (LinearLayout) findViewById(R.id.scandata_progress_background);

		logger.trace("initView() - end");
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
		logger.trace("onItemLongClick(AdapterView<?>, View, int, long) - start");

		// position is final because the OK listener uses it later to pick the entry to delete.
		deleteDialog = new AlertDialog.Builder(ScanDataActivity.this).setMessage(getResources().getString(R.string.SCAN_DATA_DELETE_IMAGE_MSG))
				.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
					// 继续
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");

						// Deletes the file at this position, removes the same index from
						// itemInfoList and refreshes the adapter, so the row disappears without a
						// rescan of the folder.
						HomeHolder tempHolder = itemInfoList.get(position);
						File file = new File(tempHolder.fullPath);
						file.delete();// 删除文件
						itemInfoList.remove(position);
						mAdapter.notifyDataSetChanged();// 删除节点

						logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
					}
				}).setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
					// 取消
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");

						deleteDialog.dismiss();

						logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
					}
				}).create();// 创建
		// Not cancelable, so back or an outside touch cannot close it; the user must press OK or
		// Cancel.
		deleteDialog.setCancelable(false);
		deleteDialog.show();

		logger.trace("onItemLongClick(AdapterView<?>, View, int, long) - end");
		// Returning true consumes the long press, so no click is also delivered for it.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		logger.trace("onItemClick(AdapterView<?>, View, int, long) - start");

		logger.info("Tag == " + position);
		// The row position indexes itemInfoList directly, and ScanPreviewActivity receives the
		// file's absolute path under the key documentPath.
		HomeHolder tempHolder = itemInfoList.get(position);
		Intent i = new Intent(this, ScanPreviewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("documentPath", tempHolder.fullPath);
		i.putExtras(bundle);
		startActivity(i);

		logger.trace("onItemClick(AdapterView<?>, View, int, long) - end");
	}

	/**
	 * 获取列表.
	 *
	 * @return list.
	 */
	public List<HomeHolder> listFile(File path) {
		// Creates the folder if it is missing, then collects plain files whose lowercased name
		// ends in .pdf (type 0) or .jpg/.jpeg (type 1). Subfolders and other files are skipped.
		// For example, Scan1.JPG becomes fileName scan1.jpg with type 1. Rows follow the order
		// listFiles returns, which File does not guarantee.
		logger.trace("listFile(File) - start");

		String filePath = path.getPath();
		List<HomeHolder> holderList = new ArrayList<HomeHolder>();
		if (!path.exists()) {
			path.mkdirs();
		}

		// listFiles returns null when the path is not a readable directory, and the result is then
		// an empty list.
		if (null != path.listFiles()) {
			for (File item : path.listFiles()) {
				HomeHolder holder;
				if (!item.isDirectory()) {
					String filename = item.getName().toLowerCase();
					if (filename.endsWith(".pdf")) {
						holder = new HomeHolder();
						holder.fileName = filename;
						holder.fullPath = item.getAbsolutePath();
						holder.fileType = 0;
						holder.fileSize = item.length();
						holderList.add(holder);
					} else if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
						holder = new HomeHolder();
						holder.fileName = filename;
						holder.fullPath = item.getAbsolutePath();
						holder.fileType = 1;
						holder.fileSize = item.length();
						holderList.add(holder);
					}
				}
			}
		}

		logger.trace("listFile(File) - end");
		return holderList;
	}

	/**
	 * 读取文件列表.
	 */
	private void list_files() {
		logger.trace("list_files() - start");

		String filePath = Const.SCAN_DATA_PATH + "/";
		File path = new File(filePath);
		// Runs on the AsyncTask worker thread. onPostExecute hands the new list to itemInfoList,
		// which the attached adapter reads on the UI thread.
		loadedInfoList = listFile(path);

		logger.trace("list_files() - end");
	}

	/**
	 * 自定义listviewAdapter.
	 *
	 */
	class MyListAdapter extends BaseAdapter {
		int item = 0;

		@Override
		public int getCount() {
			logger.trace("getCount() - start");

			// The adapter always reads the current itemInfoList, so an in-place removal followed
			// by notifyDataSetChanged is enough to update the rows.
			int returnint = itemInfoList.size();

			logger.trace("getCount() - end");
			return returnint;
		}

		@Override
		public Object getItem(int position) {
			logger.trace("getItem(int) - start");

			Object returnObject = itemInfoList.get(position);

			logger.trace("getItem(int) - end");
			return returnObject;
		}

		@Override
		public long getItemId(int position) {
			logger.trace("getItemId(int) - start");

			logger.trace("getItemId(int) - end");
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			logger.trace("getView(int, View, ViewGroup) - start");

			HomeHolder holder = itemInfoList.get(position);
			// A new row is inflated only when the ListView offers no recycled one. Every field of
			// a recycled row is set again below.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.scandata_list_item, null);
			}

			// 设置list_item背景
			convertView.setBackgroundResource(R.drawable.list_item_selector);
			TextView title = (TextView) convertView.findViewById(R.id.scandata_item_title);
			title.setText(holder.fileName);

			ImageView icon = (ImageView) convertView.findViewById(R.id.scandata_list_icon);
			TextView detail = (TextView) convertView.findViewById(R.id.scandata_item_detail);
			// Size is shown in whole kilobytes by integer division. For example, 1,500,000 bytes
			// shows as 1464KB, and any file under 1024 bytes shows as 0KB.
			detail.setText((holder.fileSize / 1024) + "KB");

			Bitmap image = null;

			// Thumbnails are built on the UI thread each time a row is bound. Any other type
			// leaves image null, which clears the icon of a recycled row.
			if (holder.fileType == 0) {// PDF文件
				PdfFileUtil pdfFileUtil = PdfFileUtil.getInstance();
				image = pdfFileUtil.createBitmap(holder.fullPath, PdfFileUtil.ImageType.THUMBNAIL, 0, ScanDataActivity.this);
			} else if (holder.fileType == 1) {// JPG文件
				image = thumbnail.getDrawableScanData(holder.fullPath, ScanDataActivity.this);
			}

			icon.setImageBitmap(image);

			// 将next显示出来
			ImageView next = (ImageView) convertView.findViewById(R.id.scandata_list_next);
			next.setVisibility(View.VISIBLE);

			logger.trace("getView(int, View, ViewGroup) - end");
			return convertView;
		}
	}

	/**
	 * 获取文件列表线程.
	 *
	 */
	class GetFileListTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			logger.trace("doInBackground(Void) - start");

			list_files();

			logger.trace("doInBackground(Void) - end");
			// The returned string is ignored; the real result reaches onPostExecute through
			// loadedInfoList.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			logger.trace("onPostExecute(String) - start");

			// Publishes the new list and builds a new adapter over it instead of notifying the old
			// one, so the rows only change here on the UI thread.
			itemInfoList = loadedInfoList;
			mAdapter = new MyListAdapter();
			fileList.setAdapter(mAdapter);
			fileList.setVisibility(android.view.View.VISIBLE);
			mProgressBar.setVisibility(android.view.View.INVISIBLE);
			background.setVisibility(android.view.View.INVISIBLE);

			logger.trace("onPostExecute(String) - end");
		}

	}
}
