/*
 * Single shared manager that picks the concrete PrintJob class for a request, runs it on a new
 * thread, and acts as that job's JobMonitor. Each lifecycle callback becomes a Message on the
 * Handler given to setHandler. createJob chooses a class by job type 100 (controller easy print),
 * by an empty queue name (direct PDF or photo jobs, varied by the gj flag and the OEM model list),
 * or else the Gloria classes. The last device and started job are kept in fields that jobStopped
 * and isPrimaxPrinter read, so createJob and startJob must run before those callbacks.
 */
package com.velralio.smartprint.print;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.velralio.smartprint.print.OemPrinterUtil.E_OEM_PRINTER_MODEL;
import com.velralio.smartprint.setting.ControllerEasyPrintSetting;
import com.velralio.smartprint.setting.ControllerPrintSetting;

import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Print Manager Class
 *
 */
public class PrintManager implements JobMonitor {
	public static final int CLIPBOARD_JOB = 0;	
	public static final int PDF_JOB = 3;	
	public static final int PHOTO_JOB = 2;
	public static final int WEBPAGE_JOB = 1;
	public static final int OTHER_JOB = -1;
	private static final Logger logger = LoggerFactory.getLogger(PrintManager.class);
	private static PrintManager instance = null;
	/**
	 * OEM model types that get the Rinmei job classes in createJob, built once through an
	 * anonymous subclass initializer.
	 */
	private static final ArrayList<E_OEM_PRINTER_MODEL> sPrimaxModels
	= new ArrayList<E_OEM_PRINTER_MODEL>(){{
		add(E_OEM_PRINTER_MODEL.RINMEI_MF1);
		add(E_OEM_PRINTER_MODEL.RINMEI_MF2);
		add(E_OEM_PRINTER_MODEL.PERSEUS_MF4);
        add(E_OEM_PRINTER_MODEL.OPAL_MF2);
        add(E_OEM_PRINTER_MODEL.REMY_MF1);
        add(E_OEM_PRINTER_MODEL.REMY_MF2);
        add(E_OEM_PRINTER_MODEL.OPAL_MF3);}};
	private Handler mHandler = null;
	private PrintJob mJob = null;
	private DeviceInfo info = null;
	
	private int printJobType;

	/**
	 * get instance
	 *
	 * @return PrintManager
	 */
	public static PrintManager getInstance() {
		logger.trace("getInstance() - start");
		
		if(instance == null) {
			instance = new PrintManager();
		}
		
		logger.trace("getInstance() - end");
		return instance;
	}
	
	/**
	 * set handler
	 *
	 * @param handler Handler
	 */
	public void setHandler(Handler handler) {
		// Must be set before startJob, since the null-job path and every callback send to this
		// handler.
		mHandler = handler;
	}
	
	public void setDeviceInfo(DeviceInfo deviceInfo) {
		info = deviceInfo;
	}

	public int getPrintJobType() {
		return printJobType;
	}

	public void setPrintJobType(int type) {
		printJobType = type;
	}

	/**
	 * create job
	 *
	 * @param jobAtt
	 * @param deviceInfo
	 * @return PrintJob
	 */
	public PrintJob createJob(JobAttributes jobAtt, DeviceInfo deviceInfo) {
		logger.trace("createJob(JobAttributes, DeviceInfo) - start");
		
	    // Stored first because isPrimaxPrinter reads info.pdl rather than its argument.
	    info = deviceInfo;
		PrintJob job = null;
		ControllerPrintSetting controllerPrintSetting = jobAtt.getControllerPrintSetting();
	    // When RPCS is preferred, pdl is set to 0 on the caller's DeviceInfo itself. That rules
	    // out the Primax branch here and the OEM spec in the job constructor, since both need pdl
	    // 3.
	    if(isPrioritizeRpcs(deviceInfo)){
    		deviceInfo.pdl = 0;
    	}

		// Type 100 with a setting that is not a ControllerEasyPrintSetting leaves job null. On the
		// direct path, types other than PDF and picture also give null, which startJob reports.
		if (jobAtt.getJobType() == 100) {
			if (controllerPrintSetting instanceof ControllerEasyPrintSetting) {
				ControllerEasyPrintSetting easyControllerSetting = (ControllerEasyPrintSetting) controllerPrintSetting;
				if (easyControllerSetting.isPdf()) {
					job = new ControllerEasyPdfPrintJob(this, jobAtt.getFiles(), deviceInfo, jobAtt.getInfo(),
							easyControllerSetting);
				} else if (deviceInfo.gj == 1) {
					job = new ControllerEasyRpcsrPrintJob(this, jobAtt.getFiles(), deviceInfo, easyControllerSetting);
				} else if(isPrimaxPrinter(deviceInfo.name)){
				    job = new ControllerEasyOemRinmeiPrintJob(this, jobAtt.getFiles(), deviceInfo, easyControllerSetting);
				} else {
					job = new ControllerEasyPrintJob(this, jobAtt.getFiles(), deviceInfo, easyControllerSetting);
				}
			}
		} else if(TextUtils.isEmpty(deviceInfo.queueName)) {
			if (jobAtt.getJobType() == PdfDirectPrintJob.TYPE_PDF) {
				job = new PdfDirectPrintJob(this, jobAtt.getFiles(), deviceInfo, jobAtt.getInfo());
			} else if (jobAtt.getJobType() == PhotoPrintJob.TYPE_PIC) {
				if(deviceInfo.gj == 1){
					job = new RpcsrPrintJob(this, jobAtt.getFiles(), deviceInfo);	
				} else if (isPrimaxPrinter(deviceInfo.name)){
                    job = new OemRinmeiPrintJob(this, jobAtt.getFiles(), deviceInfo);
                } else {
					job = new PhotoPrintJob(this, jobAtt.getFiles(), deviceInfo);
				}
			}
		}else {
			//GLORIA PRINT
			if (jobAtt.getJobType() == PdfDirectPrintJob.TYPE_PDF) {
				job = new GloriaPdfPrintJob(this, jobAtt.getFiles(), deviceInfo, jobAtt.getInfo());
			} else {
				job = new GloriaPhotoPrintJob(this, jobAtt.getFiles(), deviceInfo);
			}
			
		}
		
		logger.trace("createJob(JobAttributes, DeviceInfo) - end");
		return job;
	}

	/**
	 * start job
	 *
	 * @param job
	 * @return void
	 */
	public void startJob(final PrintJob job) {
		logger.trace("startJob(PrintJob) - start");
		
		if(job == null){
		  // A null job is reported as message what 0, and no thread starts.
		  mHandler.sendEmptyMessage(0);
		  return;
		}
		mJob = job;
		// The job runs on a new thread, so the callbacks below arrive on that thread and are
		// passed on only through mHandler.
		new Thread() {
			@Override
			public void run() {
				logger.trace("$Thread.run() - start");
				
				job.start();
				
				logger.trace("$Thread.run() - end");
			}
		}.start();
		
		logger.trace("startJob(PrintJob) - end");
	}
	
	/**
	 * handle start job
	 *
	 * @param jobId Job ID
	 */
	@Override
	public void jobStarted(long jobId) {
		logger.trace("jobStarted(long) - start");
		
		mHandler.sendEmptyMessage(1);
		
		logger.trace("jobStarted(long) - end");
	}
	
	/**
	 * handle stop job
	 *
	 * @param jobId Job ID
	 * @param errCode error code
	 */
	@Override
	public void jobStopped(long jobId, int errCode) {
		logger.trace("jobStopped(long, int) - start");
		logger.error("errorCode :" + errCode);
		Message msg = new Message();
		msg.arg1 = errCode;
		// Uses what 7 only when the device has a queue name and the started job was not cancelled;
		// otherwise it uses 3. It reads info and mJob, so createJob and startJob must have run.
		if(!TextUtils.isEmpty(info.queueName) && !mJob.isJobCancel){
	        msg.what = 7; 
		} else {
			msg.what = 3; 
		}
		
		mHandler.sendMessage(msg);
		
		logger.trace("jobStopped(long, int) - end");
	}

	/**
	 * handle progress job
	 *
	 * @param jobId Job ID
	 * @param progress the progress
	 */
	@Override
	public void jobProgress(long jobId, int progress) {
		logger.trace("jobProgress(long, int) - start");
		
		Message msg = new Message();
		msg.what = 2;
		msg.arg1 = progress;
		mHandler.sendMessage(msg);
		
		logger.trace("jobProgress(long, int) - end");
	}
	
	/**
	 * handle finish job
	 *
	 * @param jobId Job ID
	 */
	@Override
	public void jobFinished(long jobId) {
		logger.trace("jobFinished(long) - start");
		
		mHandler.sendEmptyMessage(4);
		
		logger.trace("jobFinished(long) - end");
	}

	private boolean isPrioritizeRpcs(DeviceInfo deviceInfo) {
		logger.trace("isPrioritizeRpcs(DeviceInfo) - start");

		// True only when pdl is not 1, rpcs is 1, and the Japanese language code ends with the
		// default locale's language, as it does for ja.
		if (deviceInfo.pdl != 1 && deviceInfo.rpcs == 1) {
			String language = Locale.getDefault().getLanguage();
			if (Locale.JAPAN.getLanguage().endsWith(language) || Locale.JAPANESE.getLanguage().endsWith(language)) {
				logger.trace("isPrioritizeRpcs(DeviceInfo) - end");
				return true;
			}
		}
		logger.trace("isPrioritizeRpcs(DeviceInfo) - end");
		return false;
	}
	
	private boolean isPrimaxPrinter(String oemModelName){
		logger.trace("isPrimaxPrinter(String) - start");
		
		if( null == oemModelName || oemModelName.equals("")){
			logger.trace("isPrimaxPrinter(String) - end");
			return false;
		}
		// Checks pdl on the stored info, not on a parameter. A getOemType result outside
		// sPrimaxModels, including null, gives false.
		if (info.pdl != 3) {
			logger.trace("isPrimaxPrinter(String) - end");
			return false;
		}
		E_OEM_PRINTER_MODEL oemPrinterNo = OemPrinterUtil.getOemType(oemModelName);
		logger.trace("isPrimaxPrinter(String) - end");
		return sPrimaxModels.contains(oemPrinterNo);
	}

	/**
	 * Job has finished cancelling.
	 *
	 * @param jobId
	 *            Job ID
	 */
	@Override
	public void jobCancelEnd(long jobId) {

		logger.trace("jobCancelEnd(long) - start");

		Message msg = new Message();
		msg.what = 8;
		mHandler.sendMessage(msg);

		logger.trace("jobCancelEnd(long) - end");
	}
}
