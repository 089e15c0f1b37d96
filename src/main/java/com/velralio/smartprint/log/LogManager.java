/*
 * Sets up log4j file and logcat output and ACRA crash capture once per process, through a
 * synchronized lazy singleton that either configure overload triggers before returning an SLF4J
 * logger for the caller's class. Log files are named after the first launch of a one-day window,
 * whose start time is kept in shared preferences, so launches within that day write to the same
 * file. Old log and crash files are pruned at setup, and the root level comes from an optional
 * JSON config file.
 */
package com.velralio.smartprint.log;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.velralio.smartprint.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;

import org.acra.ACRA;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log4j及びACRAの設定クラス
 * 
 */
public final class LogManager {
	// ログファイルパターン
	private static final String LOG_PATTERN = "%d{MM-dd HH:mm:ss.SSS} %5p/%-8C{1}(%5L): %m%n";
	// 最大ファイルサイズ ファイルごとのバックアップファイルの数
	private static final long MAX_LOG_FILE_SIZE = 1000000;
	/**
	 * Passed to the configurator as the backup count; the constructor also lists that many
	 * numbered backup paths (.1 to .3) for the media scanner.
	 */
	private static final int MAX_BACKUP_FILE_NUM = 3;
	// 最大ログファイル数
	private static final int MAX_LOG_FILE_NUM = 14;
	// 一日あたりの時間（ミリ秒）
	private static final long ONE_DATE_TIME = 86400000;

	// ログファイルディレクトリ
	private static final String LOG_DIRECTORY = "log";
	private static final String CRASH_DIRECTORY = "crash";
	/**
	 * Quoted parts are literal, so names are log-from followed by a 14-digit timestamp and .log;
	 * the preference value uses the same digits.
	 */
	private static final String DATE_FORMAT_LOGFILE = "'log-from'yyyyMMddHHmmss'.log'";
	// ログ設定ファイル
	private static final String LOG_CONFIG_FILE_NAME = "log.cnf";

	private static final String prefName = "LogPref";
	private static final String prefKey_PreviousDate = "previousDate";
	private static final String prefDefault_PreviousDate = "";
	private static final String DATE_FORMAT_PREFERENCE = "yyyyMMddHHmmss";
	/**
	 * Evaluated when the class loads, so MyApplication.getInstance() must already return an
	 * instance. The internal files directory is used when the external one is unavailable.
	 */
	private static final String APPLICATION_ROOT_PATH = getApplicationRootPath();

	private static String getApplicationRootPath() {
		Context context = MyApplication.getInstance().getApplicationContext();
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return dir.getPath() + File.separator;
	}

	private static LogManager instance = null;

	/**
	 * Field initializers run before the constructor body, so these preferences are ready when the
	 * constructor reads and writes the previous launch time; the context comes from MyApplication,
	 * not from the Application passed in.
	 */
	private Context mContext = MyApplication.getInstance();

	private SharedPreferences pref = mContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);

	private SharedPreferences.Editor editor = mContext.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();

	/**
	 * コンストラクタ<br>
	 * Log4jのFileAppender/LogcatAppenderの設定を行う。<br>
	 * 外部ストレージがマウントされている場合は、FileAppenderを使用する<br>
	 * マウントされていない場合LogcatAppenderのみを使用する<br>
	 * ACRAの設定を行う<br>
	 * 
	 * @param aApp
	 */
	private LogManager(Application aApp) {
		Context context = aApp.getApplicationContext();
		LogConfigurator lc = new LogConfigurator();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// 外部ストレージがマウントされている場合
			Date nowDate = new Date();
			Date previousDate = getPreviousDate();
			String logDirPath = APPLICATION_ROOT_PATH + LOG_DIRECTORY + File.separator;
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_LOGFILE);
			// Within the window the existing file is reused, so the limit is 14; otherwise a new
			// file is about to be created, so it is 13. Example: 14 files and a new window give 14
			// > 13, so the oldest goes and the new file restores 14.
			String logPathFile;
			// アプリの前回起動日時が存在し、1日以内の場合
			if (previousDate != null && (nowDate.getTime() - previousDate.getTime()) <= ONE_DATE_TIME) {
				// ログファイル名は前回起動日時とする
				logPathFile = logDirPath + sdf.format(previousDate);
				// ログの古いファイルを削除する
				deleteOldFile(logDirPath, MAX_LOG_FILE_NUM);
			} else {
				// ログファイル名は現在起動日時とする
				logPathFile = logDirPath + sdf.format(nowDate);
				// 起動日時を書き込む
				setPreviousDate(nowDate);
				// ログの古いファイルを削除する
				deleteOldFile(logDirPath, MAX_LOG_FILE_NUM - 1);
			}
			lc.setFileName(logPathFile);
			lc.setFilePattern(LOG_PATTERN);
			lc.setMaxFileSize(MAX_LOG_FILE_SIZE);
			lc.setMaxBackupSize(MAX_BACKUP_FILE_NUM);
			List<String> ls = new ArrayList<String>();
			ls.add(logPathFile);
			for (int i = 0; i < lc.getMaxBackupSize(); i++) {
				ls.add(logPathFile + "." + Integer.toString(i + 1));
			}
			// The main file plus three numbered backups give four paths handed to the media
			// scanner.
			MediaScannerConnection.scanFile(context, (String[]) ls.toArray(new String[ls.size()]), null, null);
		} else {
			// 外部ストレージがマウントされていない場合、Logcatのみを使用する
			lc.setUseFileAppender(false);
		}
		// ログレベルの設定
		Map<String, String> logConfigMap = loadConfigureFile();
		Level logLevel = Level.INFO;
		if (null != logConfigMap) {
			// toLevel returns INFO for a missing or unrecognized Level value, so a config file
			// without a valid entry still yields INFO.
			logLevel = Level.toLevel((logConfigMap.get("Level")), org.apache.log4j.Level.INFO);
		}
		lc.setRootLevel(logLevel);
		lc.setLogCatPattern("%m");
		lc.setLogCatTagPattern("%C{1}");
		lc.configure();
		// ACRA must be initialized before its error reporter is fetched to install the local
		// sender.
		ACRA.init(aApp);
		String crashPathFile = APPLICATION_ROOT_PATH + CRASH_DIRECTORY + File.separator;
		// Crash files are pruned with the same 14-file limit as logs, before any new report can be
		// written.
		deleteOldFile(crashPathFile, MAX_LOG_FILE_NUM);
		ACRA.getErrorReporter().setReportSender(new LocalReportSender(context, crashPathFile));

	}

	/**
	 * Log4j及びACRAの設定を行う<br>
	 * SmartPrintアプリで初めて処理が動いたときに<br>
	 * Log4j及びACRAの設定を行う。<br>
	 * 
	 * @param aApp
	 * @return Logger
	 */
	public static Logger configure(Application aApp) {
		getInstance(aApp);
		Logger logger = LoggerFactory.getLogger(aApp.getClass());
		return logger;
	}

	/**
	 * Log4j及びACRAの設定を行う<br>
	 * SmartPrintアプリで初めて処理が動いたときに<br>
	 * Log4j及びACRAの設定を行う。<br>
	 * 
	 * @param aApp
	 * @return Logger
	 */
	public static Logger configure(Activity aApp) {
		getInstance((Application) aApp.getApplicationContext());
		Logger logger = LoggerFactory.getLogger(aApp.getClass());
		return logger;
	}

	/**
	 * Synchronized so concurrent first calls build only one instance; later calls ignore their
	 * argument.
	 */
	private static synchronized LogManager getInstance(Application aApp) {
		if (null == instance) {
			instance = new LogManager(aApp);
		}
		return instance;
	}

	/**
	 * ログ設定ファイルを読み込む。
	 *
	 */
	private Map<String, String> loadConfigureFile() {
		File file = new File(APPLICATION_ROOT_PATH + LOG_CONFIG_FILE_NAME);
		Map<String, String> map = null;
		// Returns null when the file is absent; if reading or decoding throws, the empty map
		// created first is returned, so the level falls back to INFO.
		if (file.exists()) {
			try {
				map = new HashMap<String, String>();
				FileInputStream input = new FileInputStream(file);
				// Sizes the buffer from available() and fills it with a single read, decoding with
				// the platform default charset.
				byte[] b = new byte[input.available()];
				input.read(b);
				String json = new String(b);
				input.close();
				map = (Map<String, String>) JSON.decode(json);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * 前回アプリを起動した時間を取得する。
	 * 
	 * @return Date
	 */
	private Date getPreviousDate() {
		Date prefDate = null;
		try {
			String strDate = pref.getString(prefKey_PreviousDate, prefDefault_PreviousDate);
			if (!strDate.equals("")) {
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PREFERENCE);
				prefDate = sdf.parse(strDate);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return prefDate;
	}

	/**
	 * アプリ起動時間を設定ファイルに書き込む。
	 * 
	 * @param aDate
	 */
	private void setPreviousDate(Date aDate) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PREFERENCE);
			String nowDate = sdf.format(aDate);
			editor.putString(prefKey_PreviousDate, nowDate);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 指定ディレクトリの古いファイルを削除する。
	 * 
	 * @param aDir
	 * @param aNum
	 */
	private void deleteOldFile(String aDir, int aNum) {
		try {
			File directory = new File(aDir);
			File[] allFiles = directory.listFiles();
			int fileNum = allFiles.length;
			// Deletes at most one file per call: the one with the smallest lastModified, keeping
			// the first found on ties. A missing directory makes listFiles return null, and the
			// resulting exception is caught, so nothing is deleted.
			if (fileNum > aNum) {
				long tmpOldLastModified = allFiles[0].lastModified();
				File target = allFiles[0];
				for (int j = 1; j < fileNum; j++) {
					if (allFiles[j].lastModified() < tmpOldLastModified) {
						target = allFiles[j];
						tmpOldLastModified = allFiles[j].lastModified();
					}
				}
				target.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
