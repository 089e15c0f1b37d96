/*
 * Runs a print job from an activity and reports its progress through dialogs. isStartable checks
 * three things before anything starts: a printer is registered, a default "preview_device" IP
 * exists, and job type 1 has both a user and a password. startJob shows the executing dialog,
 * gives its JobHandler to the PrintManager singleton, gets the job from the subclass's createJob
 * and starts it. The job's progress and results come back as messages to JobHandler, which reaches
 * the activity through a weak reference. The dialog's cancel button cancels the job and then posts
 * a message that disables the button.
 */
package com.velralio.smartprint.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Button;

import com.velralio.smartprint.R;
import com.velralio.smartprint.print.DeviceInfo;
import com.velralio.smartprint.print.PrintJob;
import com.velralio.smartprint.print.PrintManager;
import com.velralio.smartprint.setting.HomeSetting;
import com.velralio.smartprint.setting.PrintPreviewSetting;
import com.velralio.smartprint.util.PrinterPortMonitor;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class PrintJobExecutionActivity extends JobExecutionActivity {
	
	private static final Logger logger = LoggerFactory.getLogger(PrintJobExecutionActivity.class);

	private JobHandler mHandler;
	private PrintJob mPrintJob;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new JobHandler(this);
	}
	
	@Override
	protected boolean isStartable() {
		
		boolean startable = false;
		// With no saved devices, a dialog is shown whose positive button opens printer search. In
		// every branch that shows a dialog or starts another activity, startable stays false.
		if (DeviceInfo.loadDeviceInfos().isEmpty()) {
			showOkCancelAlert(android.R.drawable.ic_dialog_alert,
					R.string.HOME_SCN_PRINTERS,	R.string.PROMPT_ERROR_UNREGISTER,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(PrintJobExecutionActivity.this, PrinterSearchActivity.class);
								startActivity(intent);
								break;
							default:
								break;
							}
						}
					});
		} else {
            // A registered printer with no default preview device sends the user to the printer
            // screen instead of starting the job.
            String ip = DeviceInfo.loadDefaultDeviceIp("preview_device");
            if (TextUtils.isEmpty(ip)) {
                Intent intent = new Intent(this, PrinterActivity.class);
                startActivity(intent);
            } else {
                PrintPreviewSetting preSetting = new PrintPreviewSetting();
                HomeSetting hSetting = new HomeSetting();
                // Job type 1 needs both credentials; if either the user or the password is empty,
                // the locked prompt is shown.
                if (preSetting.getJobType() == 1 && (TextUtils.isEmpty(hSetting.getUser())
                        || TextUtils.isEmpty(hSetting.getPassword()))) {
                    showOkAlert(R.string.PROMPT_LOCKED);
                } else {
                    startable = true;
                }
            }
		}
		return startable;
	}
	
	@Override
	protected void startJob() {
		
		showExecuting();
		PrintManager manager = PrintManager.getInstance();
		// The handler is registered before startJob so that messages sent by the job reach this
		// activity's JobHandler.
		manager.setHandler(mHandler);
		// The job is kept in a field so the dialog's cancel button can call cancel on it.
		mPrintJob = createJob(manager);
		manager.startJob(mPrintJob);
	}
	
	abstract PrintJob createJob(PrintManager manager);
	
	@Override
	protected AlertDialog createExecuting() {

		ProgressDialog printing = new ProgressDialog(this);
		printing.setMessage(getString(R.string.PROMPT_PRINTING));
		// Back cannot dismiss the dialog; only the negative button reacts, by cancelling the job.
		printing.setCancelable(false);
		printing.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.BTN_CANCEL),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						mPrintJob.cancel();
						// Disabling the button is posted rather than called directly, so it runs
						// when the handler processes its message queue.
						mHandler.sendEmptyMessage(JobHandler.MSG_JOB_CANCELING);
						logger.info("Clicked cancel.");
					}
				});
		return printing;
	}

	@Override
	protected DeviceInfo createDeviceInfo() {
		
		// Uses the same "preview_device" key that isStartable checked for a default IP.
		DeviceInfo deviceInfo = DeviceInfo.loadDefaultDevice("preview_device");
		logger.info("Using pdl : " + deviceInfo.pdl);
		return deviceInfo;
	}
	
	protected void postShowLoading() {
		mHandler.sendEmptyMessage(JobHandler.MSG_LOADING_SHOW);
	}
	
	protected void postDismissLoading() {
		mHandler.sendEmptyMessage(JobHandler.MSG_LOADING_DISMISS);
	}
	
	// disabled to cancel
	private void disableCancel() {
		
		// Returns without doing anything if the executing dialog has not been created or has no
		// negative button.
		if (mExecuting != null) {
			Button cancel = mExecuting.getButton(AlertDialog.BUTTON_NEGATIVE);
			if (cancel != null) {
				cancel.setEnabled(false);
			}
		}
	}

	/**
	 * Made static with a WeakReference so that queued messages do not keep a closed activity
	 * alive.
	 */
	private static class JobHandler extends Handler {
		
		private static final int MSG_JOB_CONNECTED = 1;

		/**
		 * These values are matched against msg.what; the two error codes also read msg.arg1.
		 */
		private static final int MSG_PRINTED = 4;
		private static final int MSG_PRINTED_ERROR = 3;

		private static final int MSG_LOADING_SHOW = 5;
		private static final int MSG_LOADING_DISMISS = 6;

		private static final int MSG_JOB_CANCELING = 8;

		private static final int MSG_HTTP_PRINTED_ERROR = 7;

		private WeakReference<PrintJobExecutionActivity> mActivity;

		private JobHandler(PrintJobExecutionActivity activity) {
			mActivity = new WeakReference<PrintJobExecutionActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the activity has been collected are dropped.
			if (mActivity.get() == null)
				return;
			switch (msg.what) {
			case MSG_LOADING_SHOW:
				mActivity.get().showLoading();
				break;
			case MSG_LOADING_DISMISS:
				mActivity.get().dismissLoading();
				break;
			case MSG_PRINTED:
				// check connected
				PrinterPortMonitor monitor = new PrinterPortMonitor(mActivity.get().mDeviceInfo.ip);
				monitor.start(new PrinterPortMonitor.StatusHandler() {
					@Override
					public void timeWait() {
						// The reference is read again here because the callback runs later and the
						// activity may be gone by then.
						PrintJobExecutionActivity activity = mActivity.get();
						if (activity == null)
							return;
						activity.dismissExecuting();
						activity.finishJob();
					}
				});
				break;
			case MSG_PRINTED_ERROR:
				int res_id = R.string.PROMPT_ERROR_PRINT_FAILED;
				// 0: not connected
				if ( msg.arg1 == 0) {
					res_id = R.string.PROMPT_ERROR_CONNECTION;
				}

				mActivity.get().showOkAlert(res_id);
				mActivity.get().finishJob();
				break;
			case MSG_JOB_CONNECTED:
				mActivity.get().showExecuting();
				break;
			case MSG_JOB_CANCELING:
				mActivity.get().disableCancel();
				break;
			case MSG_HTTP_PRINTED_ERROR:
				int resource_id;
				// 0: connection error, 3: authentication error
				if (msg.arg1 == 0) {
					resource_id = R.string.PROMPT_ERROR_CONNECTION;
				} else if (msg.arg1 == 3) {
					resource_id = R.string.MFPSEARCH_ALERT_CREDENTIALS;
				} else {
					resource_id = R.string.LPR_SEND_DATA_ERROR_ALERT;
				}
				mActivity.get().showOkAlert(resource_id);
				mActivity.get().finishJob();
				break;
			default:
				break;
			}
			logger.trace("$Handler.handleMessage(Message) - end");
		}
	}
}
