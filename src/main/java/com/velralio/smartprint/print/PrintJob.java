/*
 * Base for print jobs: it holds the target device, the input file paths and a job id, and reports
 * the job's lifecycle (start, progress, stop, finish, cancel end) to a JobMonitor under that id.
 * Subclasses call createLocalDirectories before converting, then startConvert to turn each input
 * image into PDL output through PdlConverter, and deleteLocalDirectories to clear the directories
 * afterwards. The setX helpers write print options into a PdlInfo. When the device name maps to an
 * OEM model spec, they override some of those options per that spec. Cancel only raises a flag,
 * which stop reads to replace the reported state.
 */
package com.velralio.smartprint.print;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.image.BmpUtil;
import com.velralio.smartprint.setting.HomeSetting;
import com.velralio.smartprint.util.DataManager;
import com.velralio.smartprint.util.FileType;
import com.velralio.smartprint.util.FileUtil;
import com.velralio.smartprint.util.OSInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PrintJob Class
 *
 */
public abstract class PrintJob implements Job {

	private static final Logger logger = LoggerFactory.getLogger(PrintJob.class);

	protected static final String PRNFILE_DIRECOTORY = File.separator + "prn" + File.separator;
	protected static final String JPEGFILE_DIRECTORY = File.separator + "jpg" + File.separator;
	protected static final String WORKING_DIRECTORY = File.separator + "working" + File.separator;

	public static final int ENCRYPT_SETTING = 2;
	public static final int ENCRYPT_METHOD = 0;
	public static final int IP_DISCONNECT_ERROR = 0;
	public static final int ERROR = 1;
	public static final int CONTROLLER_ERROR = 2;
	public static final int CREDENTIALS_ERROR = 3;

	protected long jobId;
	protected int progress = 0;
	protected boolean isJobCancel = false;
	protected boolean isJobCancelDone;
	protected String prnDirPath = null;
	protected String jpegDirPath = null;
	protected String privateDirPath = null;
	protected String workingDirPath = null;
	protected JobMonitor monitor = null;
	protected String[] files;
	protected String ip = null;
	protected DeviceInfo deviceInfo;

	protected boolean mIsOemModel = false;
	protected OemModelSpec mOemModelSpec;
	public static final String LIB_PATH = "/data/data/com.velralio.smartprint/lib";
	protected OSInfo mOSInfo;
	public static final int PORT = 9100;
	protected int prnNum = 0;
	public static final int TYPE_PDF = 0;
	public static final int TYPE_PIC = 1;
	public static final int TYPE_OTHER = 100;
	private String webpageJobName = null;

	/**
	 * Seeded from the clock when the class loads; each constructor pre-increments it, so ids rise
	 * by one per constructed job unless setJobId overwrites one.
	 */
	private static long id = System.currentTimeMillis();

	/**
	 * Constructor
	 *
	 * @param monitor
	 *            JobMonitor
	 * @param files
	 *            String[] file names
	 * @param deviceInfo
	 *            DeviceInfo target device
	 */
	public PrintJob(JobMonitor monitor, String[] files, DeviceInfo deviceInfo) {
		this.monitor = monitor;
		this.files = files;
		this.ip = deviceInfo.ip;
		this.deviceInfo = deviceInfo;
		isJobCancel = false;
		isJobCancelDone = false;
		this.jobId = ++id;

		// Must follow the deviceInfo assignment, since getOemSpec reads deviceInfo.name and pdl; a
		// non-null spec turns on the OEM overrides in the setX methods.
		mOemModelSpec = getOemSpec();
		if (mOemModelSpec != null) {
			mIsOemModel = true;
		}
		mOSInfo = new OSInfo();
	}

	/**
	 * start the job.
	 *
	 */
	@Override
	public void start() {
		logger.trace("start() - start");

		this.monitor.jobStarted(jobId);

		logger.trace("start() - end");
	}

	/**
	 * stop the job.
	 *
	 * @param state
	 *            int
	 */
	@Override
	public void stop(int state) {
		logger.trace("stop(int) - start");

		// A cancelled job is reported with ERROR, whatever state the caller passed.
		if (isJobCancel) {
			state = ERROR;
		}

		this.monitor.jobStopped(jobId, state);

		logger.trace("stop(int) - end");
	}

	/**
	 * cancel the job.
	 *
	 */
	@Override
	public void cancel() {
		logger.trace("cancel() - start");

		// Does no work of its own. stop then reports ERROR, and PrintManager reads this flag when
		// choosing the stop message.
		this.isJobCancel = true;

		logger.trace("cancel() - end");
	}

	/**
	 * finish the job.
	 *
	 */
	@Override
	public void finish() {
		logger.trace("finish() - start");

		this.monitor.jobFinished(jobId);

		logger.trace("finish() - end");
	}

	/**
	 * progress the job.
	 *
	 * @param progress
	 *            int
	 */
	@Override
	public void progress(int progress) {
		logger.trace("progress(int) - start");

		this.monitor.jobProgress(jobId, progress);

		logger.trace("progress(int) - end");
	}


	@Override
	public void endCancel() {
		logger.trace("endCancel() - start");

		this.monitor.jobCancelEnd(jobId);

		logger.trace("endCancel() - end");
	}

	public String getWebpageJobName() {
		return webpageJobName;
	}

	public void setWebpageJobName(String name) {
		webpageJobName = name;
	}

	public long getJobId() {
		return jobId;
	}

	public void setJobId(long jobId) {
		this.jobId = jobId;
	}

	/**
	 * Returns true without contacting the printer unless the forced-registration setting is on. In
	 * that case it resolves ip and waits up to 2000 ms for isReachable. An unresolvable host or an
	 * I/O failure yields false.
	 */
	protected boolean checkNetwork() {
		logger.trace("checkNetwork() - start");

		boolean result = true;
		try {

			HomeSetting homeSetting = new HomeSetting();
			boolean isForcedRegist = homeSetting.getForcedRegist();

			if (!isForcedRegist) {
				logger.info("do not ping");
				return result;
			}

			InetAddress addr = InetAddress.getByName(ip);
			result = addr.isReachable(2 * 1000);
		} catch (UnknownHostException e) {
			logger.warn("checkNetwork()", e);
			result = false;
			e.printStackTrace();
		} catch (IOException e) {
			logger.warn("checkNetwork()", e);
			result = false;
			e.printStackTrace();
		}
		logger.trace("checkNetwork() - end");
		return result;
	}

	/**
	 * Uses the same setting gate as checkNetwork, but probes with one external ping process (-c 1)
	 * and treats any nonzero exit status as unreachable; failure to launch or an interruption also
	 * yields false.
	 */
	protected boolean checkServerNetwork() {
		logger.trace("checkServerNetwork() - start");

		boolean isSuccess = true;
		Process pingProcess = null;

		try {
			HomeSetting homeSetting = new HomeSetting();
			boolean isForcedRegist = homeSetting.getForcedRegist();

			if (!isForcedRegist) {
				logger.info("do not ping");
				return isSuccess;
			}

			pingProcess = Runtime.getRuntime().exec("ping -c 1 -w 100 " + ip);
			int status = pingProcess.waitFor();
			logger.info("status = " + status);
			if (status != 0) {
				isSuccess = false;
			}
		} catch (IOException e) {
			logger.warn("checkServerNetwork()", e);
			isSuccess = false;
			e.printStackTrace();
		} catch (InterruptedException e) {
			logger.warn("checkServerNetwork()", e);
			isSuccess = false;
			e.printStackTrace();
		} finally {
			// Destroying the process in finally releases it on the failure paths as well; on the
			// early return it is still null and is skipped.
			if (pingProcess != null) {
				pingProcess.destroy();
			}
		}
		logger.trace("checkServerNetwork() - end");
		return isSuccess;
	}

	/**
	 * Creates only the last path level (mkdir, not mkdirs), so the parent must already exist; any
	 * existing contents are then deleted so each job starts with an empty directory.
	 */
	private void createLocalDirectory(String localDirectoryPath) {

		File localDirectory = new File(localDirectoryPath);

		if (!localDirectory.exists()) {
			localDirectory.mkdir();
		}
        deleteLocalFiles(localDirectoryPath);
	}

    private void deleteLocalFiles(String localDirectoryPath){
        // Null or empty paths are skipped, so deleteLocalDirectories does nothing for a path that
        // createLocalDirectories has not set yet.
        if (localDirectoryPath != null && !localDirectoryPath.equals("")) {
            File localDirectory = new File(localDirectoryPath);
            DataManager.getInstance().deleteFiles(localDirectory);
        }
    }

	/**
	 * Fails only when getExternalFilesDir returns null, and the three paths then stay null.
	 * Otherwise each path is the storage root plus a separator-wrapped name, e.g. root + /prn/,
	 * and each directory is created or emptied.
	 */
	protected boolean createLocalDirectories() {
		boolean isSuccess = true;

		File file = MyApplication.getInstance().getExternalFilesDir(null);

		if (file == null) {
			isSuccess = false;
		} else {
			privateDirPath = file.getPath();

			prnDirPath = privateDirPath + PRNFILE_DIRECOTORY;
			createLocalDirectory(prnDirPath);

			jpegDirPath = privateDirPath + JPEGFILE_DIRECTORY;
			createLocalDirectory(jpegDirPath);

			workingDirPath = privateDirPath + WORKING_DIRECTORY;
			createLocalDirectory(workingDirPath);
		}

		return isSuccess;
	}

	protected void deleteLocalDirectories() {
		deleteLocalFiles(prnDirPath);
		deleteLocalFiles(jpegDirPath);
		deleteLocalFiles(workingDirPath);
	}

	protected String getUuid() {
		logger.trace("getUuid() - start");

		String uuid = UUID.randomUUID().toString();

		logger.trace("getUuid() - end");
		return uuid;
	}

	protected String decideHostName() {
		return mOSInfo.getModel();
	}

	// Falls back to the device model when the user name is empty or not single-byte.
	protected String decideHostLoginName() {
		String hostLoginName = mOSInfo.getUserName();
		// Comparing the char count with the byte count in the platform default charset detects
		// multi-byte text. An ASCII name of 5 chars encodes to 5 bytes and is kept; any character
		// needing more bytes makes the counts differ.
		if (TextUtils.isEmpty(hostLoginName) || hostLoginName.length() != hostLoginName.getBytes().length) {
			hostLoginName = mOSInfo.getModel();
		}

		return hostLoginName;
	}

	/**
	 * Converts the files in array order, passing each file's index i and whether it is the first
	 * or last file; for a single file both flags are true at i = 0. JPEG files go to
	 * convertForJpeg by path, and other files are first decoded to an ARGB_8888 Bitmap. Output is
	 * named fileName followed by uuid. An empty array runs no iteration, so endCancel is never
	 * sent.
	 */
	protected void startConvert(int deviceSize, String[] filesArray, String fileName, String uuid,
			String privateDirPath, String workingDirPath, PdlInfo pdlInfo) {
		String idFileName = "";
		for (int i = 0; i < filesArray.length; i++) {

			boolean isStartPage = false;
			if (0 == i) {
				isStartPage = true;
			}
			boolean isEndPage = false;
			if (filesArray.length - 1 == i) {
				isEndPage = true;
			}
			idFileName = fileName + uuid;

			if (!isJobCancelDone) {
				if (FileType.JPEG == FileUtil.getFileType(filesArray[i])) {
					PdlConverter.convertForJpeg(deviceSize, filesArray[i], idFileName, privateDirPath, workingDirPath,
							pdlInfo, i, isStartPage, isEndPage);
				} else {
					Bitmap bitmap = BmpUtil.decodeFileARGB8888(filesArray[i]);
					// Files that fail to decode are skipped without error, but later pages keep
					// their own index i, so indices can have gaps. The first and the last file
					// carry the start and the end of the job, so without one the job stops.
					if (bitmap != null) {
						PdlConverter.convertForBmp(deviceSize, bitmap, idFileName, privateDirPath, workingDirPath,
								pdlInfo, i, isStartPage, isEndPage);
					} else if (isStartPage || isEndPage) {
						stop(1);
						// Once this is set, the remaining files are skipped without conversion.
						isJobCancelDone = true;
					}
				}
			}
			// Sent at the last index even when conversion stopped early.
			if (isEndPage) {
				endCancel();
			}
		}
	}

	/**
	 * @param pdlInfo
	 */
	protected void setImageBanding(PdlInfo pdlInfo) {
		// Does nothing for non-OEM devices or specs without banding, so pdlInfo keeps its previous
		// banding value.
		if (mIsOemModel) {
			if (mOemModelSpec.useImageBanding()) {
				pdlInfo.setImageBanding(1);
				logger.info("use image banding");
			}
		}
	}

	/**
	 * @param pdlInfo
	 * @param paperSize
	 */
	protected void setPaperSize(PdlInfo pdlInfo, int paperSize) {
		// The numeric size is set for every device. OEM specs then add either the same number as
		// an OEM size (type 1) or a size name (type 2).
		pdlInfo.setPaperSize(paperSize);
		logger.info("paperSize : " + paperSize);

		if (mIsOemModel) {
			OemModelSpec.PaperSizeType paperType = mOemModelSpec.usingPaperSizeType();
			if (paperType == OemModelSpec.PaperSizeType.PAPER_SIZE_OEM) {
				pdlInfo.setPaperSizeType(1);
				pdlInfo.setPaperSizeOem(paperSize);
			} else if (paperType == OemModelSpec.PaperSizeType.PAPER_SIZE_STRING) {
				pdlInfo.setPaperSizeType(2);

				// Codes 1 to 8 map to names, and 0 or any unlisted code falls back to A4; e.g.
				// paperSize 6 gives LETTER and 12 gives A4.
				String paperSizeString = "A4";
				switch (paperSize) {
				case 1:
					paperSizeString = "A5";
					break;
				case 2:
					paperSizeString = "A3";
					break;
				case 3:
					paperSizeString = "JISB4";
					break;
				case 4:
					paperSizeString = "JISB5";
					break;
				case 5:
					paperSizeString = "HLT";
					break;
				case 6:
					paperSizeString = "LETTER";
					break;
				case 7:
					paperSizeString = "DLT";
					break;
				case 8:
					paperSizeString = "LEGAL";
					break;
				case 0:
				default:
					break;
				}

				pdlInfo.setPaperSizeString(paperSizeString);
			}
		}
	}

	protected void setOemColorProfile(PdlInfo pdlInfo) {
		if (mIsOemModel) {
			if (mOemModelSpec.useOemColorMatching()) {
				pdlInfo.setColorProfileOem(1); // true
				pdlInfo.setColorProfileType(1);
				logger.info("use oem color profile");
			}
		}
	}

	/**
	 * For OEM specs with locked print, job type 1 is rewritten to 2. Other values are written
	 * again unchanged, so only 1 is affected.
	 */
	protected void setJobType(PdlInfo pdlInfo, int jobType) {
		pdlInfo.setJobType(jobType);
		logger.info("jobType : " + jobType);

		if (mIsOemModel) {
			if (mOemModelSpec.useOemLockedPrint()) {
				if (jobType == 1) {
					pdlInfo.setJobType(2);
				} else {
					pdlInfo.setJobType(jobType);
				}
			}
		}
	}

	/**
	 * OEM specs with monochrome mode force color 2 whatever value was requested.
	 */
	protected void setColor(PdlInfo pdlInfo, int color) {
		pdlInfo.setColor(color);
		logger.info("color : " + color);

		if (mIsOemModel) {
			if (mOemModelSpec.useOemMonochromeMode()) {
				pdlInfo.setColor(2);
			}
		}
	}

	/**
	 * Tray codes used only by setTray: with front bypass enabled, a request for tray 3 is sent as
	 * tray 4.
	 */
	private static final int FRONT_BYPASS = 3;
	private static final int BYPASS_TRAY = 4;

	/**
	 * @param pdlInfo
	 * @param tray
	 */
	protected void setTray(PdlInfo pdlInfo, int tray) {
		pdlInfo.setTray(tray);
		logger.info("tray : " + tray);

		if (mIsOemModel) {
			if (mOemModelSpec.useTrayFrontBypass()) {
				if (tray == FRONT_BYPASS) {
					pdlInfo.setTray(BYPASS_TRAY);
				} else {
					pdlInfo.setTray(tray);
				}
			}
		}
	}

	protected void setOemUserCode(PdlInfo pdlInfo) {
		if (mIsOemModel) {
			if (mOemModelSpec.useOemUserCode()) {
				pdlInfo.setUserCodeOem(1);
				logger.info("user oem user code");
			}
		}
	}

	/**
	 * The host name is the device model from OSInfo. OEM specs that disable it clear it to null
	 * after it is set.
	 */
	protected void setHostName(PdlInfo pdlInfo) {
		pdlInfo.setHostName(decideHostName());
		if (mIsOemModel) {
			if (mOemModelSpec.disableHostname()) {
				pdlInfo.setHostName(null);
			}
		}
	}

	/**
	 * Returns null, which means a non-OEM job, when the device name is empty, pdl is not 3, or
	 * OemPrinterUtil finds no type for the lower-cased name. Otherwise it wraps the type it found
	 * in an OemModelSpec.
	 */
	private OemModelSpec getOemSpec() {
		OemModelSpec result = null;
		logger.trace("getOemSpec() - start");

		if (TextUtils.isEmpty(deviceInfo.name)) {
			logger.trace("getOemSpec() - end");
			return result;
		}

		String oemPrinter = deviceInfo.name.toLowerCase();
		// OEM models are only considered for pdl 3 devices
		if (this.deviceInfo.pdl != 3) {
			logger.trace("getOemSpec() - end");
			return result;
		}
		OemPrinterUtil.E_OEM_PRINTER_MODEL oemSpec = OemPrinterUtil.getOemType(oemPrinter);
		if (oemSpec != null) {
			logger.info("oemSpec : " + oemSpec.ordinal());
			logger.trace("getOemSpec() - end");
			result = new OemModelSpec(oemSpec);
		}
		return result;
	}
}
