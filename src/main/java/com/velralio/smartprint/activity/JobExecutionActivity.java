package com.velralio.smartprint.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;

import com.velralio.mobilesdk.ConnectionInfo;
import com.velralio.smartprint.R;
import com.velralio.smartprint.easyconnection.EasyConnectionFlow;
import com.velralio.smartprint.easyconnection.job.ConnectionFlow;
import com.velralio.smartprint.print.DeviceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract class of activity for job execution.
 */
abstract class JobExecutionActivity extends ConnectionActivity {

	private static final Logger logger = LoggerFactory.getLogger(JobExecutionActivity.class);
	
	protected DeviceInfo mDeviceInfo;
	protected AlertDialog mExecuting;
	
    private ProgressDialog mLoading;

    private PowerManager.WakeLock mWakeLock;
    
    /**
     * Creates a {@link DeviceInfo} object.
     * @return the {@link DeviceInfo} object
     */
    protected abstract DeviceInfo createDeviceInfo();
    
	/**
	 * Executes Job.
	 */
	protected abstract void startJob();
	
	/**
	 * Returns whether the job can start or not.
	 * @return true:job can start, false:job cannot start
	 */
	protected abstract boolean isStartable();
	
	/**
	 * Creates a dialog shown when the job starts.
	 * @return the {@link AlertDialog} object
	 */
	protected abstract AlertDialog createExecuting();
	
	/* (non-Javadoc)
	 * @see com.velralio.smartprint.activity.ConnectionActivity#startConnection()
	 */
	@Override
	protected void startConnection() {
		
		// Nothing happens when isStartable is false. Otherwise mDeviceInfo is set and the wake
		// lock is taken before either path, so finishJob has to run to release the lock.
		if (isStartable()) {
			mDeviceInfo = createDeviceInfo();
			acquireWakeLock();
			
			// A device that already has a queue name goes straight to startJob. An empty or null
			// queue name runs the connection flow first, which reaches startJob through
			// onConnectionCompleted.
			if (TextUtils.isEmpty(mDeviceInfo.queueName)) {
				// need connection
				super.startConnection();
			} else {
				// not need connection
				startJob();	
			}		
		} 
	}
	
    /* (non-Javadoc)
     * @see com.velralio.smartprint.activity.ConnectionActivity#createFlow()
     */
    @Override
    protected EasyConnectionFlow createFlow() {
    	// This reads mDeviceInfo, which startConnection sets before calling super.
    	return new ConnectionFlow(mDeviceInfo, this);
    }
	
    /* (non-Javadoc)
	 * @see com.velralio.smartprint.activity.ConnectionActivity#onConnectionCompleted(com.velralio.mobilesdk.ConnectionInfo, com.velralio.smartprint.print.DeviceInfo, com.velralio.smartprint.easyconnection.ConnectionInfo)
	 */
	@Override
	protected void onConnectionCompleted(
			ConnectionInfo sdkConnection,
			DeviceInfo device,
			com.velralio.smartprint.easyconnection.ConnectionInfo connection) {
		
		startJob();	
	}
	
	/**
	 * Called when the job is completed.
	 */
	protected void finishJob() {
		// The wake lock is released before the network is restored.
		releaseWakeLock();
		restoreNetwork(null);
	}
	
	/**
	 * Shows the loading dialog.
	 * @return true:no other dialog is showing, false:another dialog is showing
	 */
	protected boolean showLoading() {
        // Loading is refused while the connecting, executing or alert dialog is showing. If
        // loading is already visible, true is returned without opening a second one.
        if (!isShowing(mConnecting) && !isShowing(mExecuting) && !isShowing(mAlert)) {
            if (!isShowing(mLoading)) {
                mLoading = new ProgressDialog(this);
                mLoading.setMessage(getString(R.string.WAITING_DIALOG));
                mLoading.setCancelable(false);
                mLoading.show();
                
                logger.info("Showed loading dialog.");
            }
            return true;
        }
        return false;
	}
	
	/**
	 * Shows the executing dialog.
	 */
	protected void showExecuting() {
        // createExecuting is called only when no executing dialog is visible.
        if (!isShowing(mExecuting)) {
            mExecuting = createExecuting();
            mExecuting.show();
            
            logger.info("Showed executing dialog.");
        }
    }
	
	/**
	 * Dismisses the loading dialog.
	 */
	protected void dismissLoading() {
        dismiss(mLoading);
        
        logger.info("Dismissed loading dialog.");
	}
	
	/**
	 * Dismisses the executing dialog.
	 */
	protected void dismissExecuting() {
        dismiss(mExecuting);
        
        logger.info("Dismissed executing dialog.");
	}
	
    /**
     * A null dialog counts as not showing.
     */
    private boolean isShowing(AlertDialog dialog) {
        return dialog != null && dialog.isShowing();
    }
    
    private void acquireWakeLock() {
        PowerManager manager =
        		(PowerManager) getSystemService(Context.POWER_SERVICE);
        
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on and bright during the job. ON_AFTER_RELEASE
        // lets it stay on briefly after release.
        mWakeLock = manager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                "WakeLock");
        mWakeLock.acquire();
    }
    
    private void releaseWakeLock() {
        // This is guarded, so calling finishJob repeatedly is harmless.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
            
            logger.info("Released wake lock.");
        }
    }
}
