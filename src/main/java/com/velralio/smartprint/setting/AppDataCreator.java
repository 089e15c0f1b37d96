/*
 * Builds a JSON snapshot of selected app settings and saved devices on a background thread, then
 * hands it to a callback on the main thread. createAppDataJson checks its arguments and queues a
 * CreateAppDataTask on a single-thread executor, so requests run one at a time in the order they
 * were submitted. The task reads print and auth values from HomeSetting, scan values from the
 * "scanPrefs" shared preferences, and devices from DeviceInfo plus ConnectionDB. It turns stored
 * integer codes into strings through the static lookup tables. Each requested DataType adds one
 * top-level key: print, scan, auth or device.
 */
package com.velralio.smartprint.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.velralio.mobilesdk.WiFiInfo;
import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.easyconnection.ConnectionDB;
import com.velralio.smartprint.easyconnection.ConnectionInfo;
import com.velralio.smartprint.print.DeviceInfo;
import com.velralio.smartprint.util.JSONUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class AppDataCreator.<br>
 * アプリのデータから指定された情報をJSON形式で作成します。
 */
public class AppDataCreator {
	/**
	 * One worker thread per instance; every task this instance queues runs on it, one after
	 * another.
	 */
	private final ExecutorService mExecutorService;

	/**
	 * Callback pair for a request; complete receives the assembled object on the main thread,
	 * posted through the main looper.
	 */
	public interface AppDataCreateHandler {
		void complete(JSONObject json);

		void error(AppDataCreateErrorCode errorCode);
	}

	/**
	 * Lookup tables from stored integer codes to the string values written to JSON. Keys are not
	 * always contiguous or in order: here 2 has no entry, so a stored 2 yields null from get, as
	 * does any code missing from a table.
	 */
	private static final SparseArray<String> PRINT_COLOR_MAP = new SparseArray<String>() {{
		put(0, "color");
		put(1, "monochrome");
		put(4, "blackmagenta");
		put(3, "blackcyan");
		put(5, "blackyellow");
	}};

	/**
	 * Print paper codes start at a4 = 0; the scan table below uses different numbers for the same
	 * sizes.
	 */
	private static final SparseArray<String> PRINT_PAPER_SIZE_MAP = new SparseArray<String>() {{
		put(0, "a4");
		put(1, "a5");
		put(2, "a3");
		put(3, "b4");
		put(4, "b5");
		put(5, "hlt");
		put(6, "letter");
		put(7, "dlt");
		put(8, "legal");
	}};

	private static final SparseArray<String> PRINT_ORIENTATION_MAP = new SparseArray<String>() {{
		put(0, "portrait");
		put(1, "landscape");
	}};

	private static final SparseArray<String> PRINT_DUPLEX_MAP = new SparseArray<String>() {{
		put(0, "simplex");
		put(1, "opentoleft");
		put(2, "opentotop");
	}};

	private static final SparseArray<String> PRINT_TRAY_MAP = new SparseArray<String>() {{
		put(0, "auto");
		put(1, "tray1");
		put(2, "tray2");
		put(3, "bypass");
	}};

	/**
	 * Code 3 is left2 and 4 is top2, so the put order does not follow the key order.
	 */
	private static final SparseArray<String> PRINT_STAPLE_MAP = new SparseArray<String>() {{
		put(0, "none");
		put(1, "topleft");
		put(2, "topright");
		put(4, "top2");
		put(3, "left2");
		put(5, "right2");
	}};

	private static final SparseArray<String> PRINT_MEDIA_TYPE_MAP = new SparseArray<String>() {{
		put(0, "plainorrecycled");
		put(1, "coated");
	}};

	private static final SparseArray<String> PRINT_QUALITY_MAP = new SparseArray<String>() {{
		put(0, "fast");
		put(1, "fine");
		put(2, "high");
	}};

	private static final SparseArray<String> PRINT_JOB_TYPE_MAP = new SparseArray<String>() {{
		put(0, "normal");
		put(1, "locked");
	}};

	/**
	 * Scan color uses 2 for color and 1 for monochrome, unlike the print table where color is 0.
	 */
	private static final SparseArray<String> SCAN_COLOR_MAP = new SparseArray<String>() {{
		put(2, "color");
		put(1, "monochrome");
	}};

	private static final SparseArray<String> SCAN_SURFACE_MAP = new SparseArray<String>() {{
		put(0, "simplex");
		put(1, "duplexh");
		put(2, "duplexv");
	}};

	/**
	 * Keyed by the resolution in dpi itself, so a stored "300" maps to "300dpi"; any other number,
	 * such as 150, has no entry.
	 */
	private static final SparseArray<String> SCAN_RESOLUTION_MAP = new SparseArray<String>() {{
		put(100, "100dpi");
		put(200, "200dpi");
		put(300, "300dpi");
		put(400, "400dpi");
		put(600, "600dpi");
	}};

	private static final SparseArray<String> SCAN_DIRECTION_MAP = new SparseArray<String>() {{
		put(0, "longedge");
		put(1, "shortedge");
	}};

	private static final SparseArray<String> SCAN_CONTENT_DIRECTION_MAP = new SparseArray<String>() {{
		put(0, "readable");
		put(1, "unreadable");
	}};

	private static final SparseArray<String> SCAN_ORIGINAL_MAP = new SparseArray<String>() {{
		put(1, "adf");
		put(0, "glass");
	}};

	private static final SparseArray<String> SCAN_FILE_TYPE_MAP = new SparseArray<String>() {{
		put(0, "pdf");
		put(1, "jpg");
	}};

	/**
	 * Scan sizes are shifted by two against the print table because auto and automixed take 0 and
	 * 1: a4 is 2 here but 0 for print.
	 */
	private static final SparseArray<String> SCAN_PAPER_SIZE_MAP = new SparseArray<String>() {{
		put(0, "auto");
		put(1, "automixed");
		put(2, "a4");
		put(3, "a5");
		put(4, "a3");
		put(5, "b4");
		put(6, "b5");
		put(7, "hlt");
		put(8, "letter");
		put(9, "dlt");
		put(10, "legal");
	}};

	/**
	 * Maps a device's default page description language code to its name, so that language can be
	 * ensured in the device's pdl array.
	 */
	private static final SparseArray<String> DEVICE_MFP_PDL_MAP = new SparseArray<String>() {{
		put(0, "rpcs");
		put(1, "rpcsr");
		put(2, "pdf");
		put(3, "pcl");
		put(4, "ddst");
	}};

	/**
	 * EnumMap keyed by the encryption type read from ConnectionDB for device-direct Wi-Fi entries.
	 */
	private static final EnumMap<WiFiInfo.WiFiEncryptionType, String> WIFI_ENCRYPTION_TYPE_MAP = new
			EnumMap<WiFiInfo.WiFiEncryptionType, String>(WiFiInfo.WiFiEncryptionType.class) {{
				put(WiFiInfo.WiFiEncryptionType.NONE, "none");
				put(WiFiInfo.WiFiEncryptionType.WPA, "wpa");
				put(WiFiInfo.WiFiEncryptionType.WEP, "wep");
				put(WiFiInfo.WiFiEncryptionType.ANY, "any");
			}};

	/**
	 * Instantiates a new app data creator.
	 */
	public AppDataCreator() {
		mExecutorService = Executors.newSingleThreadExecutor();
	}

	/**
	 * 引数のdataTypesを使ってアプリデータのJSONを作成します。
	 *
	 * @param dataTypes           作成するデータタイプ
	 * @param appDataCreateHandler 完了・エラー時のコールバック
	 * @throws IllegalArgumentException
	 *             the illegal argument exception
	 */
	public void createAppDataJson(EnumSet<DataType> dataTypes, AppDataCreateHandler appDataCreateHandler)
			throws IllegalArgumentException {
		// Both arguments are checked on the calling thread, so a bad call fails at once instead of
		// inside the worker.
		if (dataTypes == null) {
			throw new IllegalArgumentException("'dataTypes' must not be null.");
		}
		if (appDataCreateHandler == null) {
			throw new IllegalArgumentException("'handler' must not be null.");
		}
		// Returns at once; the result arrives later through the handler. The task keeps a
		// reference to the same EnumSet, so changing the set before the task runs changes what is
		// built. An empty set still produces a result: an empty JSON object.
		mExecutorService.execute(new CreateAppDataTask(dataTypes, appDataCreateHandler));
	}

	public enum AppDataCreateErrorCode {
		UNKNOWN
	}

	public enum DataType {
		PRINT_SETTING, SCAN_SETTING, AUTH_SETTING, DEVICE_LIST
	}

	/**
	 * One request's work: reads every requested source and posts the finished object back.
	 */
	private static class CreateAppDataTask implements Runnable {
		private final EnumSet<DataType> mDataTypes;
		private final AppDataCreateHandler mAppDataCreateHandler;
		private final Handler mMainHandler;

		/**
		 * Instantiates a new CreateAppData task.
		 */
		private CreateAppDataTask(EnumSet<DataType> dataTypes, AppDataCreateHandler appDataCreateHandler) {
			this.mDataTypes = dataTypes;
			this.mAppDataCreateHandler = appDataCreateHandler;
			// Bound to the main looper so the callback runs on the UI thread even though the task
			// itself runs on the executor thread.
			this.mMainHandler = new Handler(Looper.getMainLooper());
		}

		@Override
		public void run() {
			JSONObject json = new JSONObject();

			if (mDataTypes.contains(DataType.PRINT_SETTING)) {
				JSONObject output = new JSONObject();
				// A fresh HomeSetting is read for each section; coded values go through their
				// tables, while copies, user, password and the two-color flag are written as read.
				HomeSetting appDataSetting = new HomeSetting();
				JSONUtil.put(output, "colormode", PRINT_COLOR_MAP.get(appDataSetting.getPrintColor()));
				JSONUtil.put(output, "copies", appDataSetting.getCopies());
				JSONUtil.put(output, "papersize", PRINT_PAPER_SIZE_MAP.get(appDataSetting.getPaperSize()));
				JSONUtil.put(output, "orientation", PRINT_ORIENTATION_MAP.get(appDataSetting.getOrientation()));
				JSONUtil.put(output, "duplex", PRINT_DUPLEX_MAP.get(appDataSetting.getDuplex()));
				JSONUtil.put(output, "tray", PRINT_TRAY_MAP.get(appDataSetting.getTray()));
				JSONUtil.put(output, "staple", PRINT_STAPLE_MAP.get(appDataSetting.getStaple()));
				JSONUtil.put(output, "mediatype", PRINT_MEDIA_TYPE_MAP.get(appDataSetting.getPaperType()));
				JSONUtil.put(output, "printquality", PRINT_QUALITY_MAP.get(appDataSetting.getPrintQuality()));
				JSONUtil.put(output, "jobtype", PRINT_JOB_TYPE_MAP.get(appDataSetting.getJobType()));
				JSONUtil.put(output, "userid", appDataSetting.getUser());
				JSONUtil.put(output, "jobpassword", appDataSetting.getPassword());
				JSONUtil.put(output, "2colorsmode", appDataSetting.getTwoColor());
				JSONUtil.put(json, "print", output);
			}

			if (mDataTypes.contains(DataType.SCAN_SETTING)) {
				JSONObject output = new JSONObject();
				// Scan settings are stored as strings, so each is parsed with Integer.parseInt
				// before lookup; the second getString argument is the default when the key is
				// absent, for example scanResolutionDpi falls back to "200", giving "200dpi".
				SharedPreferences scanPrefs = MyApplication.getInstance().getApplicationContext()
						.getSharedPreferences("scanPrefs", Context.MODE_PRIVATE);
				JSONUtil.put(output, "colormode", SCAN_COLOR_MAP
						.get(Integer.parseInt(scanPrefs.getString("scanColor", "2"))));
				JSONUtil.put(output, "resolution", SCAN_RESOLUTION_MAP.get(
						Integer.parseInt(scanPrefs.getString("scanResolutionDpi", "200"))));
				JSONUtil.put(output, "filetype", SCAN_FILE_TYPE_MAP.get(
						Integer.parseInt(scanPrefs.getString("scanFileType", "0"))));
				JSONUtil.put(output, "surface", SCAN_SURFACE_MAP.get(
						Integer.parseInt(scanPrefs.getString("scanPaperFace", "0"))));
				JSONUtil.put(output, "original", SCAN_ORIGINAL_MAP.get(
						Integer.parseInt(scanPrefs.getString("scanPaperPosition", "1"))));
				JSONUtil.put(output, "contentdirection", SCAN_CONTENT_DIRECTION_MAP.get(
						Integer.parseInt(scanPrefs.getString("scanReadLocation", "0"))));
				JSONUtil.put(output, "papersize", SCAN_PAPER_SIZE_MAP.get(
						Integer.parseInt(scanPrefs.getString("scanReadSize", "2"))));
				JSONUtil.put(output, "direction", SCAN_DIRECTION_MAP
						.get(Integer.parseInt(scanPrefs.getString("scanPaperLocation", "0"))));
				JSONUtil.put(json, "scan", output);
			}

			if (mDataTypes.contains(DataType.AUTH_SETTING)) {
				JSONObject output = new JSONObject();
				HomeSetting appDataSetting = new HomeSetting();
				JSONUtil.put(output, "userauth", appDataSetting.getAuther());
				JSONUtil.put(output, "usercode", appDataSetting.getUserCode());
				JSONUtil.put(output, "authusername", appDataSetting.getLoginName());
				JSONUtil.put(output, "authpassword", appDataSetting.getLoginPassword());
				JSONUtil.put(json, "auth", output);
			}

			if (mDataTypes.contains(DataType.DEVICE_LIST)) {
				Collection<JSONObject> mfpList = new ArrayList<>();
				// Every saved device becomes one entry of the mfp array, in the order
				// loadDeviceInfos returns them.
				ArrayList<DeviceInfo> deviceInfos = DeviceInfo.loadDeviceInfos("device");
				for (DeviceInfo deviceInfo : deviceInfos) {
					JSONObject output = new JSONObject();
					{
						// Every device lists print; scan is added only when scan_supported is
						// exactly 1.
						Collection<String> applications = new ArrayList<>();
						applications.add("print");
						if (deviceInfo.scan_supported == 1) {
							applications.add("scan");
						}
						JSONUtil.put(output, "application", new JSONArray(applications));
					}
					JSONUtil.put(output, "modelname", deviceInfo.name);
					JSONUtil.put(output, "location", deviceInfo.location);
					JSONUtil.put(output, "usepdfdirect", deviceInfo.pdf == 1);
					// A non-empty queue name marks a print server: it gets printserverinfo, with
					// protocol smb when printProtocol equals DeviceInfo.SMB and lpr otherwise, and
					// no pdl array.
					boolean isPrintServer = !TextUtils.isEmpty(deviceInfo.queueName);
					JSONUtil.put(output, "isprintserver", isPrintServer);
					if (isPrintServer) {
						JSONObject printServerInfo = new JSONObject();
						JSONUtil.put(printServerInfo, "protocol", deviceInfo.printProtocol == DeviceInfo.SMB ? "smb" : "lpr");
						JSONUtil.put(printServerInfo, "sharename", deviceInfo.queueName);
						JSONUtil.put(printServerInfo, "domainname", deviceInfo.domainName);
						JSONUtil.put(printServerInfo, "loginusername", deviceInfo.userName);
						JSONUtil.put(printServerInfo, "loginpassword", deviceInfo.userPassword);
						JSONUtil.put(output, "printserverinfo", printServerInfo);
					} else {
						// Builds the pdl list from flags, then appends the default language only
						// if it is not already there. Example: rpcs 1, pdf 0, gj 0 and pdl 2 give
						// [rpcs, pdf], since pdf from code 2 is already present; with pdl 3 the
						// result is [rpcs, pdf, pcl]. The pdf entry is added for any value but -1,
						// while usepdfdirect above needs exactly 1.
						Collection<String> pdl = new ArrayList<>();
						if (deviceInfo.rpcs == 1) {
							pdl.add("rpcs");
						}
						if (deviceInfo.pdf != -1) {
							pdl.add("pdf");
						}
						if (deviceInfo.gj == 1) {
							pdl.add("rpcsr");
						}
						String defaultPdl = DEVICE_MFP_PDL_MAP.get(deviceInfo.pdl);
						if (!pdl.contains(defaultPdl)) {
							pdl.add(defaultPdl);
						}
						JSONUtil.put(output, "pdl", new JSONArray(pdl));
					}
					JSONObject connectionInfo = new JSONObject();
					JSONUtil.put(connectionInfo, "type", deviceInfo.isDeviceDirect() ? "devicedirect" : "local");
					JSONObject network = new JSONObject();
					JSONUtil.put(network, "hostname", deviceInfo.ip);
					JSONUtil.put(connectionInfo, "network", network);
					// The stored connection record is looked up by the device's IP and SSID and
					// may be null; a new ConnectionDB is created for each device.
					ConnectionDB db = new ConnectionDB(MyApplication.getInstance().getApplicationContext());
					ConnectionInfo connectionDBInfo = db.query(deviceInfo.ip, deviceInfo.ssid);
					// Device-direct entries get a wifi block; without a stored record, its
					// password and encryption type are null.
					if (deviceInfo.isDeviceDirect()) {
						JSONObject wifi = new JSONObject();
						JSONUtil.put(wifi, "ssid", deviceInfo.ssid);
						JSONUtil.put(wifi, "password", connectionDBInfo != null ? connectionDBInfo.getPassword() : null);
						JSONUtil.put(wifi, "encryptiontype", connectionDBInfo != null
								? WIFI_ENCRYPTION_TYPE_MAP.get(connectionDBInfo.getEncryption()) : null);
						JSONUtil.put(connectionInfo, "wifi", wifi);
					}
					// Ports are written only when a record exists, and usehttps is always true
					// alongside both port numbers.
					if (connectionDBInfo != null) {
						JSONObject port = new JSONObject();
						JSONUtil.put(port, "usehttps", true);
						JSONUtil.put(port, "http", connectionDBInfo.getHttpPort());
						JSONUtil.put(port, "https", connectionDBInfo.getHttpsPort());
						JSONUtil.put(connectionInfo, "port", port);
					}
					JSONUtil.put(output, "connection", connectionInfo);
					mfpList.add(output);
				}
				JSONObject output = new JSONObject();
				JSONUtil.put(output, "mfp", new JSONArray(mfpList));
				JSONUtil.put(json, "device", output);
			}

			try {
				// Waits one second before delivering, so every result, even for an empty set,
				// arrives at least a second after the task starts. An interrupt is printed and
				// delivery goes ahead.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Posting hands the finished object to the main thread; the task does not touch json
			// again after this.
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					mAppDataCreateHandler.complete(json);
				}
			});
		}
	}

}
