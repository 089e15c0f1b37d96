/*
 * Base for screens that run a scan job and report its outcome in dialogs. startJob shows the
 * executing dialog, creates a ScanJob wired to JobHandler, and runs its scan on a new thread. The
 * job reports back through messages that JobHandler handles on the thread that created it in
 * onCreate. There it dismisses the dialog, gathers result paths, calls the subclass's
 * onScanCompleted and ends the job with finishJob. The Cancel button asks the current job to
 * cancel from another thread, and the job's cancel message then closes the activity.
 */
package com.velralio.smartprint.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velralio.smartprint.R;
import com.velralio.smartprint.print.DeviceInfo;
import com.velralio.smartprint.scan.IScanJob;
import com.velralio.smartprint.scan.ScanJob;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * スキャンジョブ実行Activityのベースクラス。
 */
abstract class ScanJobExecutionActivity extends JobExecutionActivity {
	private final static Logger logger = LoggerFactory.getLogger(ScanJobExecutionActivity.class);

	/** スキャン実行結果取得用ハンドラ。 */
	private JobHandler mHandler;

	/** スキャンジョブ。 */
	private IScanJob mScanJob;

	/** 呼び出し順にソートされたスキャン結果。 */
	private ArrayList<String> mScanResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler = new JobHandler(this);
		// This class only appends to this list, and it passes the same list object to
		// onScanCompleted.
		mScanResult = new ArrayList<String>();
	}

	@Override
	protected boolean isStartable() {
		// Scan jobs add no precondition of their own before starting.
		return true;
	}

	@Override
	protected void startJob() {
		showExecuting();

		// mScanJob is assigned before the worker thread starts, so a cancel always finds the
		// current job.
		final IScanJob scanJob = new ScanJob(ScanJobExecutionActivity.this, mHandler);
		mScanJob = scanJob;
		// scan() runs on its own thread so the UI thread stays free, and its results come back
		// only as mHandler messages.
		new Thread(new Runnable() {
			@Override
			public void run() {
				scanJob.scan();
			}
		}).start();
	}

	@Override
	protected AlertDialog createExecuting() {
		// Back and outside touches are ignored, so the Cancel button, which calls cancel(), is the
		// only way out while scanning.
		return new AlertDialog.Builder(this).setMessage(R.string.PREF_SCN_SCANNING).setCancelable(false)
				.setPositiveButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancel();
					}
				}).create();
	}

	@Override
	protected DeviceInfo createDeviceInfo() {
		// Looks up the scanner from the IP address and SSID saved in scanPrefsTemp. Missing keys
		// fall back to empty strings, and what comes back for them is up to
		// DeviceInfo.loadDeviceInfo.
		SharedPreferences pref = getSharedPreferences("scanPrefsTemp", Context.MODE_PRIVATE);
		return DeviceInfo.loadDeviceInfo(pref.getString("scannerIpAddress", ""), pref.getString("scannerSSID", ""));
	}

	/**
	 * スキャンジョブをキャンセルします。
	 */
	private void cancel() {
		// The job's cancel runs off the UI thread. The null check covers a press before startJob
		// has stored a job.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mScanJob != null) {
					mScanJob.cancel();
				}
			}
		}).start();
	}

	/**
	 * スキャン完了時に呼び出されます。
	 *
	 * @param files 呼び出し順にソートされたスキャン結果。
	 */
	abstract void onScanCompleted(ArrayList<String> files);

	/**
	 * スキャン実行結果取得用ハンドラ。
	 */
	private static class JobHandler extends Handler {
		/**
		 * Error codes carried by HANDLE_SCAN_END_ERROR messages. The digit after ERROR_ in each
		 * name matches the PREF_SCN_ERR_MSG_n text that getErrorMessage picks for it.
		 */
		private static final int ERROR_1_34960 = 34960;
		private static final int ERROR_1_34961 = 34961;
		private static final int ERROR_2_33696 = 33696;
		private static final int ERROR_3_34962 = 34962;
		private static final int ERROR_4_33280 = 33280;
		private static final int ERROR_4_33376 = 33376;
		private static final int ERROR_4_34870 = 34870;
		private static final int ERROR_4_34993 = 34993;
		private static final int ERROR_4_34994 = 34994;
		private static final int ERROR_4_34997 = 34997;
		private static final int ERROR_4_4128 = 4128;
		private static final int ERROR_4_5000 = 5000;
		private static final int ERROR_5_35025 = 35025;
		private static final int ERROR_5_35026 = 35026;
		private static final int ERROR_5_35027 = 35027;
		private static final int ERROR_5_35028 = 35028;
		private static final int ERROR_5_35029 = 35029;
		private static final int ERROR_5_35030 = 35030;
		private static final int ERROR_5_35031 = 35031;
		private static final int ERROR_5_8824 = 8824;
		private static final int ERROR_6_35008 = 35008;

		/**
		 * A weak reference, so a pending message or the delayed dismiss does not keep a finished
		 * activity alive.
		 */
		private WeakReference<ScanJobExecutionActivity> mActivity;

		private JobHandler(ScanJobExecutionActivity activity) {
			mActivity = new WeakReference<ScanJobExecutionActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Drops the message when the activity has already been collected.
			if (mActivity.get() == null) {
				return;
			}

			switch (msg.what) {
			case IScanJob.HANDLE_SCAN_NETWORK_ERROR:
				// 接続失敗
				mActivity.get().showOkAlert(R.string.PROMPT_ERROR_CONNECTION, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((ScanJobExecutionActivity)mActivity.get()).finish();
					}
				});
				mActivity.get().finishJob();
				break;
			case IScanJob.HANDLE_SCAN_START:
				// 開始
				mActivity.get().showExecuting();
				break;
			case IScanJob.HANDLE_SCAN_END_NORMAL:
				// 成功
				mActivity.get().dismissExecuting();
				// msg.obj must be a List<String> of result paths. They are appended in arrival
				// order, and the whole accumulated list goes to onScanCompleted before the
				// completion alert shows.
				mActivity.get().mScanResult.addAll((List<String>)msg.obj);
				mActivity.get().onScanCompleted(mActivity.get().mScanResult);
				mActivity.get().showOkAlert(R.string.PREF_SCN_SCAN_END);
				// The completion alert closes itself after 1000 ms if the activity still exists by
				// then.
				postDelayed(new Runnable() {

					@Override
					public void run() {
						ScanJobExecutionActivity activity = mActivity.get();
						if (activity != null) {
							activity.dismissAlert();
						}
					}
				}, 1000);
				mActivity.get().finishJob();
				break;
			case IScanJob.HANDLE_SCAN_END_ERROR:
				// 失敗
				mActivity.get().dismissExecuting();
				// msg.obj must hold an Integer error code, which getErrorMessage turns into text;
				// OK then finishes the activity.
				int error = (Integer)msg.obj;
				mActivity.get().showOkAlert(getErrorMessage(error), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((ScanJobExecutionActivity)mActivity.get()).finish();
					}
				});
				mActivity.get().finishJob();
				break;
			case IScanJob.HANDLE_SCAN_CANCEL:
				// キャンセル
				mActivity.get().dismissExecuting();
				// A cancel closes the screen without showing any alert.
				mActivity.get().finish();
				mActivity.get().finishJob();
				break;
			default:
				break;
			}
		}

		/**
		 * マップ化されたエラーメッセージを取得します。<br/>
		 * どのエラー値にも属さない場合は、エラー値のみを表示します。
		 * @param error エラーID
		 * @return エラーメッセージ
		 */
		private String getErrorMessage(int error) {
			// Maps a code to one of six PREF_SCN_ERR_MSG texts and appends the code in
			// parentheses; for example, 33696 gives the MSG_2 text followed by (33696). A code
			// that matches no group yields just "(code)". Code 2 returns the MSG_4 text without a
			// number.
			logger.trace("getErrorMessage(int) - start");

			StringBuilder msg = new StringBuilder();
			String returnString;

			if (8528 == error //
					|| ERROR_1_34960 == error //
					|| ERROR_1_34961 == error //
					|| 9220 == error //
					|| 36855 == error //
			) {
				msg.append(getText(R.string.PREF_SCN_ERR_MSG_1));
			} else if (ERROR_2_33696 == error) {
				msg.append(getText(R.string.PREF_SCN_ERR_MSG_2));
			} else if (ERROR_3_34962 == error) {
				msg.append(getText(R.string.PREF_SCN_ERR_MSG_3));
			} else if (ERROR_4_33376 == error //
					|| ERROR_4_4128 == error //
					|| ERROR_4_34993 == error //
					|| ERROR_4_34994 == error //
					|| ERROR_4_33280 == error //
					|| ERROR_4_34870 == error //
					|| ERROR_4_34997 == error //
					|| ERROR_4_5000 == error //
			) {
				msg.append(getText(R.string.PREF_SCN_ERR_MSG_4));
			} else if (ERROR_5_8824 == error //
					|| ERROR_5_35025 == error //
					|| ERROR_5_35026 == error //
					|| ERROR_5_35027 == error //
					|| ERROR_5_35028 == error //
					|| ERROR_5_35029 == error //
					|| ERROR_5_35030 == error //
					|| ERROR_5_35031 == error //
			) {
				msg.append(getText(R.string.PREF_SCN_ERR_MSG_5));
			} else if (ERROR_6_35008 == error) {
				msg.append(getText(R.string.PREF_SCN_ERR_MSG_6));
			} else if (2 == error) {
				returnString = getText(R.string.PREF_SCN_ERR_MSG_4).toString();

				logger.trace("getErrorMessage(int) - end");
				return returnString;
			}

			returnString = msg.append("(").append(error).append(")").toString();

			logger.trace("getErrorMessage(int) - end");
			return returnString;
		}

		private CharSequence getText(int strId) {
			// Called only from handleMessage after it has checked that the activity reference is
			// set.
			return mActivity.get().getText(strId);
		}
	}
}
