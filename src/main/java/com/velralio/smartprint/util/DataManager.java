/*
 * A process-wide singleton that holds shared app state: a path list, the app-running and
 * SD-card-mounted flags, and the SD card alert dialog, plus network and file helpers. The dialog
 * flow needs an order: createSDCardDialog builds the dialog, setSdCardMounted records the card
 * state, and measureSDCard then shows or dismisses the dialog to match. The file helpers log their
 * failures instead of throwing them.
 */
package com.velralio.smartprint.util;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.view.KeyEvent;

import com.velralio.smartprint.MyApplication;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * データマネージャ。
 * 
 */
public class DataManager implements Serializable {

	private static final long serialVersionUID = 1L;

	/** ロガー */
	private static final Logger logger = LoggerFactory
			.getLogger(DataManager.class);

	/** データマネージャのインスタンス */
	private static DataManager instance = new DataManager();

	/** SDカードアラートダイアログ */
	private AlertDialog mAlertDialog;

	/** パスリスト */
	private ArrayList<String> pathList = new ArrayList<String>();

	/** SDカードマウントフラグ */
	private boolean isSdCardMounted = true;

	/** アプリ動作フラグ */
	private boolean isAppRun = false;

	/**
	 * データマネージャのインスタンスを取得する。
	 */
	public static DataManager getInstance() {
		// The instance is created eagerly when the class loads, so this never returns null.
		return instance;
	}

	/**
	 * アプリ動作フラグを取得する。
	 */
	public boolean isAppRun() {
		return isAppRun;
	}

	/**
	 * アプリ動作フラグを設定する。
	 * 
	 * @param isAppRun
	 *            アプリ動作フラグ
	 */
	public void setAppRun(boolean isAppRun) {
		// The same flag is also set by createSDCardDialog (true), by the dialog's back-key handler
		// (false) and by measureSDCard (true when it dismisses the dialog).
		this.isAppRun = isAppRun;
	}

	/**
	 * SDカードマウントフラグを取得する。
	 */
	public boolean isSdCardMounted() {
		return isSdCardMounted;
	}

	/**
	 * SDカードマウントフラグを設定する。
	 * 
	 * @param isSdCardMounted
	 *            SDカードマウントフラグ
	 */
	public void setSdCardMounted(boolean isSdCardMounted) {
		// Only records the state; the dialog changes on the next measureSDCard call.
		this.isSdCardMounted = isSdCardMounted;
	}

	/**
	 * SDカードアラートダイアログを取得する。
	 */
	public AlertDialog getmAlertDialog() {
		// Null until createSDCardDialog has run.
		return mAlertDialog;
	}

	/**
	 * パスリストを取得する。
	 */
	public ArrayList<String> getPathList() {
		// Returns the live list, so any change the caller makes alters the shared state.
		return pathList;
	}

	/**
	 * パスリストを設定する。
	 * 
	 * @param pathList
	 *            パスリスト
	 */
	public void setPathList(ArrayList<String> pathList) {
		// Stores the reference itself. A later clearPathList empties the list the caller passed
		// in, and a null stored here makes clearPathList throw.
		this.pathList = pathList;
	}

	/**
	 * パスリストをクリアする。
	 */
	public void clearPathList() {
		logger.trace("clearPathList() - start");

		pathList.clear();

		logger.trace("clearPathList() - end");
	}

	/**
	 * Wi-Fi接続状態を確認する。
	 * 
	 * @return true: Wifi接続状態が維持されている<br>
	 *         false: Wifi接続状態でない
	 */
	public boolean isWifiConneced() {
		logger.trace("isWifiConneced() - start");

		NetworkInfo info = null;

		ConnectivityManager cm = (ConnectivityManager) MyApplication
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

		// Returns false when there is no active network or it is unavailable, before looking for
		// Wi-Fi at all.
		info = cm.getActiveNetworkInfo();
		if (!(info != null && info.isAvailable())) {
			logger.error("isWifiConneced() --> info Wifi disConneced");

			return false;
		}

		NetworkInfo info_wifi = null;
		// From API 23 the first TYPE_WIFI network among all networks is used; older platforms ask
		// for TYPE_WIFI directly. The active network need not be the Wi-Fi one.
		if (Build.VERSION.SDK_INT >= 23) {
			Network[] networks = cm.getAllNetworks();
			for (Network network : networks) {
				NetworkInfo networkInfo = cm.getNetworkInfo(network);
				if (networkInfo != null
						&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					info_wifi = networkInfo;
					break;
				}
			}
		} else {
			info_wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}
		// True only when a Wi-Fi NetworkInfo was found and its state is CONNECTED; CONNECTING and
		// every other state count as not connected.
		if (!(info_wifi != null && NetworkInfo.State.CONNECTED == info_wifi.getState())) {
			logger.trace("isWifiConneced() - end");
			return false;
		} else {
			logger.info("isWifiConneced() --> info Wifi Conneced");
			logger.trace("isWifiConneced() - end");
			return true;
		}
	}

	/**
	 * ネットワーク接続状態を確認する。
	 * 
	 * @return true: インターネットに接続されている<br>
	 *         false: インターネットに接続されていない
	 */
	public boolean isConnectingToInternet() {
		logger.trace("isConnectingToInternet() - start");

		ConnectivityManager connectivity = (ConnectivityManager) MyApplication
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Any network type counts, and the first one reporting CONNECTED returns true. A null
		// manager or no connected network gives false.
		if (connectivity != null) {
			// ネットワーク接続状態の確認
			if (Build.VERSION.SDK_INT < 23) {
				NetworkInfo[] info = connectivity.getAllNetworkInfo();
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						logger.trace("isConnectingToInternet() - end");
						return true;
					}
				}
			} else {
				Network[] networks = connectivity.getAllNetworks();
				for (Network network : networks) {
					NetworkInfo networkInfo = connectivity
							.getNetworkInfo(network);
					if (networkInfo != null
							&& networkInfo.getState() == NetworkInfo.State.CONNECTED) {
						logger.trace("isConnectingToInternet() - end");
						return true;
					}
				}
			}
		}
		logger.trace("isConnectingToInternet() - end");
		return false;
	}

	/**
	 * SDカードマウントエラーダイアログを作成する。
	 * 
	 * UIスレッドから呼び出すこと。
	 * 
	 * @param context
	 *            アクティビティコンテキスト。
	 * @param messageResId
	 *            表示するメッセージのメッセージ文字列リソースID
	 */
	public void createSDCardDialog(Context context, int messageResId) {
		logger.trace("createSDCardDialog(Context, int) - start");

		// Marks the app as running and drops any previous dialog before building the new one. The
		// dialog is only created here, not shown.
		isAppRun = true;
		mAlertDialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(messageResId);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				logger.trace("$OnKeyListener.onKey(DialogInterface, int, KeyEvent) - start");

				// Acts on a back key event with repeat count 0, ignoring auto-repeats. It
				// dismisses the current dialog, clears the running flag, then calls ViewManager's
				// removeAllClass().
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					// 戻るキーを押した場合はアプリを終了する
					mAlertDialog.dismiss();
					isAppRun = false;
					ViewManager.getInstance().removeAllClass(); // すべてのActivityを
																// finish()させる
				}
				logger.trace("$OnKeyListener.onKey(DialogInterface, int, KeyEvent) - end");

				// Returning false leaves the key event unconsumed, so the dialog's default key
				// handling still runs.
				return false;
			}
		});
		mAlertDialog = builder.create();

		logger.trace("createSDCardDialog(Context, int) - end");
	}

	/**
	 * SDカードのマウント状態に応じてアラートダイアログを表示・非表示にする。<br>
	 * 
	 * UIスレッドから呼び出すこと。
	 */
	public void measureSDCard() {
		logger.trace("measureSDCard() - start");

		// Does nothing until createSDCardDialog has set a dialog.
		if (mAlertDialog == null) {
			logger.trace("measureSDCard() - end");
			return;
		}

		// When the card is mounted, a showing dialog is dismissed and the app is marked running
		// again. When it is not, the dialog is shown only if it is not already showing.
		if (isSdCardMounted) {
			if (mAlertDialog.isShowing()) {
				mAlertDialog.dismiss();
				isAppRun = true;
				logger.info("isWifiConneced() --> mAlertDialog.dismiss()");
			}
		} else {
			if (!mAlertDialog.isShowing()) {
				mAlertDialog.show();
				logger.info("isWifiConneced() --> mAlertDialog.show()");
			}
		}

		logger.trace("measureSDCard() - end");
	}

	/**
	 * ファイル削除を行う。
	 * 
	 * 受け取ったファイルがディレクトリの場合、その配下のファイルも削除する。
	 * 
	 * @param file
	 *            削除するファイル
	 */
	public void deleteFiles(File file) {
		logger.trace("deleteFiles(File) - start");

		// A missing file is ignored. Directories are walked depth first and only regular files are
		// deleted, so the directory tree, including the given directory, remains in place, emptied
		// of files.
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (File fi : files) {
					deleteFiles(fi);
				}
			} else {
				file.delete();
			}
		}

		logger.trace("deleteFiles(File) - end");
	}

	/**
	 * InputstreamからFileを作成する。
	 * 
	 * @param ins
	 *            ファイルインプットストリーム
	 * @param file
	 *            書き込み先のファイル
	 */
	public void inputstreamtofile(InputStream ins, File file) {
		logger.trace("inputstreamtofile(InputStream, File) - start");

		OutputStream os = null;
		try {
			// FileOutputStream truncates an existing file. Closing both streams inside the try
			// lets a close failure reach the catch and be logged; the finally closes them again if
			// an earlier step threw.
			os = new FileOutputStream(file);
			int bytesRead = 0;
			byte[] buffer = new byte[2048];
			// Copies in 2048-byte chunks until read returns -1. On every path the caller's stream
			// is closed too, so ins cannot be reused.
			while ((bytesRead = ins.read(buffer, 0, 2048)) != -1) {
				os.write(buffer, 0, bytesRead);
			}

			os.close();
			ins.close();
		} catch (Exception e) {
			// Errors are logged and swallowed, so the caller gets no signal and a partly written
			// file may remain.
			logger.warn("inputstreamtofile(InputStream, File)", e);

			e.printStackTrace();
		} finally {
			closeQuietly(os);
			closeQuietly(ins);
		}

		logger.trace("inputstreamtofile(InputStream, File) - end");
	}

	/**
	 * コンテントファイル名を取得する。
	 * 
	 * @param resolver
	 *            コンテントリゾルバ
	 * @param targetUri
	 *            対象のURI
	 * @return ファイル名
	 */
	public String getContentName(ContentResolver resolver, Uri targetUri) {
		logger.trace("getContentName(ContentResolver, Uri) - start");

		Cursor returnCursor = null;
		try {
			// Only the display name column is requested. A null cursor or an empty result throws
			// inside the try and ends in the empty string.
			returnCursor = resolver.query(targetUri,
					new String[] { OpenableColumns.DISPLAY_NAME }, null, null,
					null);
			returnCursor.moveToFirst();
			int nameIndex = returnCursor
					.getColumnIndex(OpenableColumns.DISPLAY_NAME);

			// A missing column gives index -1 and also falls through to the empty-string return.
			if (nameIndex >= 0) {
				String name = returnCursor.getString(nameIndex);
				logger.trace("getContentName(ContentResolver, Uri) - end");
				return name;
			}

		} catch (Exception e) {
			logger.warn("getContentName(ContentResolver, Uri)", e);

			e.printStackTrace();
		} finally {
			if (returnCursor != null) {
				returnCursor.close();
			}
		}
		logger.trace("getContentName(ContentResolver, Uri) - end");
		return "";
	}

	/**
	 * ファイルを特定フォルダから特定フォルダにコピーする。
	 * 
	 * @param FileSource
	 *            　コピーしたいファイル情報
	 * @param FileTarget
	 *            　コピーしたいターゲットファイル情報
	 * @param ReplaceFlag
	 *            　同じファイルがすでにある場合に上書きするかどうか
	 */
	public void copyfile(File FileSource, File FileTarget, Boolean ReplaceFlag) {
		logger.trace("copyfile(File, File, Boolean) - start");

		// These checks return silently when the source is missing, is not a regular file or is
		// unreadable; nothing is copied in those cases.
		if (!FileSource.exists()) {
			logger.trace("copyfile(File, File, Boolean) - end");
			return;
		}

		if (!FileSource.isFile()) {
			logger.trace("copyfile(File, File, Boolean) - end");
			return;
		}
		if (!FileSource.canRead()) {
			logger.trace("copyfile(File, File, Boolean) - end");
			return;
		}

		if (!FileTarget.getParentFile().exists()) {
			FileTarget.getParentFile().mkdirs();
		}

		// An existing target is deleted only when ReplaceFlag is true. ReplaceFlag is unboxed
		// here, so a null flag throws whenever the target exists.
		if (FileTarget.exists() && ReplaceFlag == true) {
			FileTarget.delete();
		}

		FileInputStream fisfrom = null;
		FileOutputStream fosto = null;
		try {
			fisfrom = new FileInputStream(FileSource);

			fosto = new FileOutputStream(FileTarget);
			byte[] bt = new byte[1024];
			int c;

			// Copies in 1024-byte blocks until read returns -1.
			while ((c = fisfrom.read(bt)) > 0) {
				fosto.write(bt, 0, c);
			}
			fisfrom.close();
			fosto.close();
		} catch (Exception ex) {
			// Copy errors are only logged; the caller is not told.
			logger.warn("copyfile(File, File, Boolean)", ex);
		} finally {
			closeQuietly(fisfrom);
			closeQuietly(fosto);
		}

		logger.trace("copyfile(File, File, Boolean) - end");
	}

	public static void closeQuietly(Closeable c) {
		// Null is ignored, and an IOException from close() is logged, not thrown, so this can run
		// in finally blocks without replacing the first error.
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			logger.warn("closeQuietly(Closeable)", e);
		}
	}
}
