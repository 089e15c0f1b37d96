/*
 * Stores known printers in an SQLite database with two tables of identical columns, device and
 * preview_device, and creates or migrates that schema through the SQLiteOpenHelper callbacks.
 * Writes turn a DeviceInfo into ContentValues, and reads turn a cursor row back into a DeviceInfo.
 * Rows are found by the four values ip, queue_name, domain_name and ssid. select_state is handled
 * apart from the other fields: only insert and the three-argument update write it, and the
 * default-device lookups search for the value 1. preview_device can be filled from device by a
 * positional copy, which depends on both tables keeping the same column order.
 */
package com.velralio.smartprint.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velralio.smartprint.print.DeviceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final Logger logger = LoggerFactory.getLogger(DatabaseHelper.class);

	/**
	 * Shared row key for delete, update and select; every bind array built for it must list ip,
	 * queueName, domainName and ssid in exactly this order. A row matches only when all four
	 * values are equal.
	 */
	private final static String REGISTRATION_CONDITIONS = "ip = ? and queue_name = ? and domain_name = ? and ssid = ? ";

	/**
	 * The version passed here is what SQLiteOpenHelper compares with the stored one to decide
	 * whether onCreate or onUpgrade runs.
	 */
	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	/**
	 * Runs only for a fresh database, and is also reused by upgradeVersion4 to rebuild the current
	 * schema after the old tables are renamed away.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		logger.trace("onCreate(SQLiteDatabase) - start");

		logger.info("onCreate(SQLiteDatabase) --> create table device and create table preview_device");
		// Only the first seven columns have no default. Later columns default to an empty string,
		// 0 or -1, so rows copied from older schemas still get defined values.
		db.execSQL(
		    "CREATE TABLE device ("
		        + "ip TEXT,"
		        + "name TEXT,"
		        + "location TEXT,"
		        + "pdl INTEGER,"
		        + "pdf INTEGER,"
		        + "select_state INTEGER,"
		        + "gj INTEGER,"
		        + "queue_name TEXT DEFAULT '',"
		        + "domain_name TEXT DEFAULT '',"
		        + "user_name TEXT DEFAULT '',"
		        + "user_password TEXT DEFAULT '',"
		        + "server_print_protocol INTEGER DEFAULT 0,"
		        + "rpcs INTEGER DEFAULT -1,"
		        + "scan_supported INTEGER DEFAULT -1,"
		        + "horizon_face INTEGER DEFAULT -1,"
		        + "horizon_back INTEGER DEFAULT -1,"
		        + "width_multi_platain INTEGER DEFAULT -1,"
		        + "width_full_color_platain INTEGER DEFAULT -1,"
		        + "width_multi_adf INTEGER DEFAULT -1,"
		        + "width_full_color_adf INTEGER DEFAULT -1,"
		        + "width_multi_adf_duplex INTEGER DEFAULT -1,"
		        + "width_full_adf_duplex INTEGER DEFAULT -1,"
		        + "height_multi_platain INTEGER DEFAULT -1,"
		        + "height_full_color_platain INTEGER DEFAULT -1,"
		        + "height_multi_adf INTEGER DEFAULT -1,"
		        + "height_full_color_adf INTEGER DEFAULT -1,"
		        + "height_multi_adf_duplex INTEGER DEFAULT -1,"
		        + "height_full_adf_duplex INTEGER DEFAULT -1,"
		        + "support_auto_detect INTEGER DEFAULT -1,"
		        + "device_registered_ver2313_later INTEGER DEFAULT -1,"
		        + "ssid TEXT DEFAULT ''"
		        + ");"
        );

		// Must keep exactly the same columns in the same order as device, because
		// insertPreviewTable copies rows with select *.
		db.execSQL(
		    "CREATE TABLE preview_device ("
	        + "ip TEXT,"
	        + "name TEXT,"
	        + "location TEXT,"
	        + "pdl INTEGER,"
	        + "pdf INTEGER,"
	        + "select_state INTEGER,"
	        + "gj INTEGER,"
	        + "queue_name TEXT DEFAULT '',"
	        + "domain_name TEXT DEFAULT '',"
	        + "user_name TEXT DEFAULT '',"
	        + "user_password TEXT DEFAULT '',"
	        + "server_print_protocol INTEGER DEFAULT 0,"
	        + "rpcs INTEGER DEFAULT -1,"
	        + "scan_supported INTEGER DEFAULT -1,"
	        + "horizon_face INTEGER DEFAULT -1,"
	        + "horizon_back INTEGER DEFAULT -1,"
	        + "width_multi_platain INTEGER DEFAULT -1,"
	        + "width_full_color_platain INTEGER DEFAULT -1,"
	        + "width_multi_adf INTEGER DEFAULT -1,"
	        + "width_full_color_adf INTEGER DEFAULT -1,"
	        + "width_multi_adf_duplex INTEGER DEFAULT -1,"
	        + "width_full_adf_duplex INTEGER DEFAULT -1,"
	        + "height_multi_platain INTEGER DEFAULT -1,"
	        + "height_full_color_platain INTEGER DEFAULT -1,"
	        + "height_multi_adf INTEGER DEFAULT -1,"
	        + "height_full_color_adf INTEGER DEFAULT -1,"
	        + "height_multi_adf_duplex INTEGER DEFAULT -1,"
	        + "height_full_adf_duplex INTEGER DEFAULT -1,"
	        + "support_auto_detect INTEGER DEFAULT -1,"
	        + "device_registered_ver2313_later INTEGER DEFAULT -1,"
	        + "ssid TEXT DEFAULT ''"
	        + ");"
        );

		logger.trace("onCreate(SQLiteDatabase) - end");
	}

	/**
	 * Walks the steps in order starting from oldVersion: for example, 5 runs upgradeVersion6 and
	 * then upgradeVersion7.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		logger.trace("onUpgrade(SQLiteDatabase, int, int) - start");
		logger.info("onUpgrade(SQLiteDatabase, int, int) --> oldVersion " + oldVersion + ", newVersion " + newVersion);

		// 古いバージョンから順番にアップグレードする
		switch (oldVersion) {
		// Versions 1 to 3 are rebuilt from scratch by upgradeVersion4, whose onCreate call already
		// produces every later column.
		case 1 :
		case 2 :
		case 3 :
			// アップグレード
			DatabaseHelper.this.upgradeVersion4(db);
			// The break keeps the later ADD COLUMN steps from adding columns that the rebuilt
			// tables already have.
			break;
		// No break from here on, so version 4 falls through to the steps for 5 and 6 and gets
		// every remaining column.
		case 4 :
			// アップグレード
			DatabaseHelper.this.upgradeVersion5(db);

		case 5 :
			// アップグレード
			DatabaseHelper.this.upgradeVersion6(db);
		case 6 :
			// アップグレード
			DatabaseHelper.this.upgradeVersion7(db);

			logger.trace("onUpgrade(SQLiteDatabase, int, int) - end");
		// A version of 7 or higher needs no change.
		default:
			break;
		}

	}

	/**
	 * Appends a row without checking for an existing row with the same key, so calling it twice
	 * stores the row twice.
	 */
	public void insert(DeviceInfo info, int state, String table) {
		logger.trace("insert(DeviceInfo, int, String) - start");
		logger.info("insert(DeviceInfo, int, String) --> insert into " + table);

		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = createContentValues(info);
		// createContentValues leaves select_state out, so the state has to be added here.
		cv.put("select_state", state);
		db.insert(table, null, cv);

		logger.trace("insert(DeviceInfo, int, String) - end");
	}

	/**
	 * Returns the number of rows removed, which is 0 when nothing matches the four key values.
	 */
	public int delete(DeviceInfo info, String table) {

		logger.trace("delete(DeviceInfo, String) - start");
		logger.info("delete(DeviceInfo, String) --> delete " + table + " where ip = " + info.ip + " queueName = " + info.queueName);

		SQLiteDatabase db = getWritableDatabase();

		String where = REGISTRATION_CONDITIONS;

		// Order must match the placeholders in REGISTRATION_CONDITIONS.
		String[] whereValue = {info.ip, info.queueName, info.domainName, info.ssid };

		int returnint=db.delete(table, where, whereValue);

		logger.trace("delete(DeviceInfo, String) - end");
		return returnint;
	}

	/**
	 * Rewrites every stored field of the matching rows except select_state, which keeps its
	 * current value because createContentValues does not include it.
	 */
	public void update(DeviceInfo info, String table) {
		logger.trace("update(DeviceInfo, String) - start");

		SQLiteDatabase db = getWritableDatabase();

		String where = REGISTRATION_CONDITIONS;

		String[] whereValue = {info.ip, info.queueName, info.domainName, info.ssid };

		ContentValues cv = createContentValues(info);
		db.update(table, cv, where, whereValue);

		logger.trace("update(DeviceInfo, String) - end");
	}

	/**
	 * Same as the two-argument update, but also sets select_state.
	 */
	public void update(DeviceInfo info, int state, String table) {
		logger.trace("update(DeviceInfo, int, String) - start");

		SQLiteDatabase db = getWritableDatabase();

		String where = REGISTRATION_CONDITIONS;

		String[] whereValue = {info.ip, info.queueName, info.domainName, info.ssid };

		ContentValues cv = createContentValues(info);
		cv.put("select_state", state);
		db.update(table, cv, where, whereValue);

		logger.trace("update(DeviceInfo, int, String) - end");
	}

	/**
	 * Reads every column of every row in the device table; the caller must close the returned
	 * cursor.
	 */
	public Cursor select() {
		logger.trace("select() - start");
		Cursor returnCursor = select("device");
		logger.trace("select() - end");
		return returnCursor;
	}

	/**
	 * Passes a null DeviceInfo, which takes the unfiltered branch of select(DeviceInfo, String).
	 */
	public Cursor select(String table){
		logger.trace("select(String) - start");
		Cursor returnCursor = select(null, table);
		logger.trace("select(String) - end");
		return returnCursor;
	}

	/**
	 * With a DeviceInfo, returns only the ip and select_state columns of matching rows; with null,
	 * returns all columns of all rows. The cursor is not closed here, so the caller owns it.
	 */
	public Cursor select(DeviceInfo info, String table){
		logger.trace("select(DeviceInfo, String) - start");
		Cursor c= null;

		SQLiteDatabase db = getReadableDatabase();

		if(info != null){

			String where = null;

			String[] whereValue = null;

			// When realIp is set and differs from ip, a row stored under either address matches.
			// For example, ip "a" with realIp "b" binds both, and rows with ip "a" or "b" are
			// returned.
			if(info.realIp != null){

				if(info.realIp.equals(info.ip)){
					where = REGISTRATION_CONDITIONS;
					whereValue = new String[]{info.ip, info.queueName, info.domainName, info.ssid };
				}else{

					where = "(ip = ? or ip = ?) and queue_name = ? and domain_name = ? and ssid = ? ";
					// Five values here, in the order of the five placeholders in the condition
					// above.
					whereValue = new String[]{info.ip, info.realIp, info.queueName, info.domainName, info.ssid };
				}

			}else{
				where = REGISTRATION_CONDITIONS;
				whereValue = new String[]{info.ip, info.queueName, info.domainName, info.ssid };
			}

			// Only two columns are selected, so this cursor cannot be passed to createDeviceInfo.
			c = db.query(table,
					new String[]{"ip", "select_state"},
					where,
					whereValue,
					null, null, null);


		}else{
			c = db.query(table, null, null, null, null, null, null);

		}


		logger.trace("select(DeviceInfo, String) - end");
		return c;
	}

	/**
	 * Returns the ip of the row whose select_state is 1, or null when there is none.
	 */
	public String selectDefaultDeviceIp(String table) {
		logger.trace("selectDefaultDeviceIp(String) - start");

		String ip = null;
		SQLiteDatabase db = getReadableDatabase();
		String where = "select_state = ?";
		String[] whereValue = { "1" };
		Cursor c = db.query(table,new String[]{"ip"},where,whereValue,null,null,null);
		// If several rows have state 1, each pass overwrites ip, so the last row read wins.
		while (c.moveToNext()) {
			ip = c.getString(c.getColumnIndex("ip"));
		}
		c.close();
		// Closes the database as well as the cursor.
		db.close();
		logger.trace("selectDefaultDeviceIp(String) - end");
		return ip;
	}

	/**
	 * Like selectDefaultDeviceIp, but builds a full DeviceInfo; the last matching row wins and
	 * null means no default device.
	 */
	public DeviceInfo selectDefaultDevice(String table) {
		logger.trace("selectDefaultDevice(String) - start");

		DeviceInfo info = null;
		SQLiteDatabase db = getReadableDatabase();
		String where = "select_state = ?";
		String[] whereValue = { "1" };
		// A null column list selects every column, which createDeviceInfo needs.
		Cursor c = db.query(table,null,where,whereValue,null,null,null);
		while (c.moveToNext()) {
			info = createDeviceInfo(c);
		}
		c.close();
		db.close();
		logger.trace("selectDefaultDevice(String) - end");
		return info;
	}

	/**
	 * Appends all device rows to preview_device without clearing it first, so repeated calls store
	 * duplicate rows.
	 */
	public void insertPreviewTable(){
		logger.trace("insertPreviewTable() - start");

		SQLiteDatabase db = getWritableDatabase();
		// select * copies by position, which is why both tables must keep identical column order.
		db.execSQL("insert into preview_device select * from device");

		logger.trace("insertPreviewTable() - end");
	}

	/**
	 * テーブルを作り直し、旧テーブルのデータを移行する
	 *
	 * @param db
	 */
	private void upgradeVersion4(SQLiteDatabase db) {

		// Steps must run in this order: rename the old tables, recreate the current schema, copy
		// the data across, then drop the renamed tables.
		String sql1, sql2;
		String tempTableName1 = "device_temp";
		String tempTableName2 = "preview_device_temp";

		sql1 = "ALTER TABLE device RENAME TO " + tempTableName1;
		db.execSQL(sql1);

		sql2 = "ALTER TABLE preview_device RENAME TO " + tempTableName2;
		db.execSQL(sql2);

		// onCreate creates the new tables with the original names, which are free again after the
		// renames.
		onCreate(db);

		// Pairs by position: old local becomes location and old selectstate becomes select_state.
		// Columns not listed here take their declared defaults in the new rows.
		String columnsNew = "ip, name, location, pdl, pdf, select_state, gj, queue_name";
		String columnsOld = "ip, name, local, pdl, pdf, selectstate, gj, queue_name";

		sql1 = "INSERT INTO device"
				+ " (" + columnsNew + ") "
				+ " SELECT " + columnsOld
				+ " FROM " + tempTableName1;
		db.execSQL(sql1);

		sql2 = "INSERT INTO preview_device"
				+ " (" + columnsNew + ") "
				+ " SELECT " + columnsOld
				+ " FROM " + tempTableName2;
		db.execSQL(sql2);

		db.execSQL("DROP TABLE IF EXISTS " + tempTableName1);
		db.execSQL("DROP TABLE IF EXISTS " + tempTableName2);

		// Starts UpgradeDbUtil on its own thread, so onUpgrade returns without waiting for it to
		// finish.
		new Thread(new Runnable() {

			@Override
			public void run() {
				logger.trace("$Runnable.run() - start");

				UpgradeDbUtil util = new UpgradeDbUtil(DeviceInfo.version);
				util.upgradeDb();

				logger.trace("$Runnable.run() - end");
			}

		}).start();
	}

	/**
	 * カラムを追加
	 * @param db
	 */
	private void upgradeVersion5(SQLiteDatabase db) {

		// Each new column is added to both tables in the same order, so the two tables stay in
		// step for the positional copy. Existing rows get '' or 0.
		String sqlAdd = "ALTER TABLE device ADD COLUMN domain_name TEXT AFTER queue_name DEFAULT ''";//ドメイン
		String sqlAddPreview = "ALTER TABLE preview_device ADD COLUMN domain_name TEXT AFTER queue_name DEFAULT ''";

		db.execSQL(sqlAdd);
		db.execSQL(sqlAddPreview);

		sqlAdd =  "ALTER TABLE device ADD COLUMN user_name TEXT AFTER domain_name DEFAULT ''";//ユーザ名
		sqlAddPreview =  "ALTER TABLE preview_device ADD COLUMN user_name TEXT AFTER domain_name DEFAULT ''";

		db.execSQL(sqlAdd);
		db.execSQL(sqlAddPreview);

		sqlAdd =  "ALTER TABLE device ADD COLUMN user_password TEXT AFTER user_name DEFAULT ''";//パスワード
		sqlAddPreview =  "ALTER TABLE preview_device ADD COLUMN user_password TEXT AFTER user_name DEFAULT ''";

		db.execSQL(sqlAdd);
		db.execSQL(sqlAddPreview);

		sqlAdd =  "ALTER TABLE device ADD COLUMN server_print_protocol INTEGER AFTER user_password DEFAULT 0";//印刷プロトコル
		sqlAddPreview =  "ALTER TABLE preview_device ADD COLUMN server_print_protocol INTEGER AFTER user_password DEFAULT 0";

		db.execSQL(sqlAdd);
		db.execSQL(sqlAddPreview);

	}

	/**
	 * Adds the two flag columns to both tables with default -1. createDeviceInfo reads -1 as
	 * false.
	 */
	private void upgradeVersion6(SQLiteDatabase db) {
		String sqlAdd = "ALTER TABLE device ADD COLUMN "
				+ "support_auto_detect INTEGER AFTER "
				+ "height_full_adf_duplex"
				+ " DEFAULT -1";

		String sqlAddPreview = "ALTER TABLE preview_device ADD COLUMN "
				+ "support_auto_detect INTEGER AFTER "
				+ "height_full_adf_duplex"
				+ " DEFAULT -1";
		db.execSQL(sqlAdd);
		db.execSQL(sqlAddPreview);

		sqlAdd = "ALTER TABLE device ADD COLUMN "
				+ "device_registered_ver2313_later INTEGER AFTER "
				+ "support_auto_detect"
				+ " DEFAULT -1";

		sqlAddPreview = "ALTER TABLE preview_device ADD COLUMN "
				+ "device_registered_ver2313_later INTEGER AFTER "
				+ "support_auto_detect"
				+ " DEFAULT -1";

		db.execSQL(sqlAdd);
		db.execSQL(sqlAddPreview);
	}

	/**
	 * ssid用にカラムを追加
	 * @param db
	 */
	private void upgradeVersion7(SQLiteDatabase db) {

		// Existing rows get an empty ssid, so they match the key only when DeviceInfo.ssid is also
		// an empty string.
		String sqlAdd = "ALTER TABLE device ADD COLUMN ssid TEXT AFTER device_registered_ver2313_later DEFAULT ''";//SSID
		String sqlAddPreview = "ALTER TABLE preview_device ADD COLUMN ssid TEXT AFTER device_registered_ver2313_later DEFAULT ''";

		db.execSQL(sqlAdd);
		db.execSQL(sqlAddPreview);

	}

	/**
	 * Reads the cursor's current row by column name, so the cursor must include every column
	 * listed here, as in selectDefaultDevice. It does not move the cursor.
	 */
	public DeviceInfo createDeviceInfo(Cursor c) {
		// データを作成
		DeviceInfo info = new DeviceInfo();
		info.ip = c.getString(c.getColumnIndex("ip"));
		info.location = c.getString(c.getColumnIndex("location"));
		info.pdl = c.getInt(c.getColumnIndex("pdl"));
		info.pdf = c.getInt(c.getColumnIndex("pdf"));
		info.selectState = c.getInt(c.getColumnIndex("select_state"));
		info.gj = c.getInt(c.getColumnIndex("gj"));
		info.queueName = c.getString(c.getColumnIndex("queue_name"));
		info.domainName = c.getString(c.getColumnIndex("domain_name"));
		info.userName = c.getString(c.getColumnIndex("user_name"));
		info.userPassword = c.getString(c.getColumnIndex("user_password"));
		info.printProtocol = c.getInt(c.getColumnIndex("server_print_protocol"));

		info.name = c.getString(c.getColumnIndex("name"));

		info.rpcs = c.getInt(c.getColumnIndex("rpcs"));

		info.scan_supported = c.getInt(c.getColumnIndex("scan_supported"));

		info.horizon_face = c.getInt(c.getColumnIndex("horizon_face"));
		info.horizon_back = c.getInt(c.getColumnIndex("horizon_back"));

		info.width_multi_platain = c.getInt(c.getColumnIndex("width_multi_platain"));
		info.width_full_color_platain = c.getInt(c.getColumnIndex("width_full_color_platain"));

		info.width_multi_adf = c.getInt(c.getColumnIndex("width_multi_adf"));
		info.width_full_color_adf = c.getInt(c.getColumnIndex("width_full_color_adf"));

		info.width_multi_adf_duplex = c.getInt(c.getColumnIndex("width_multi_adf_duplex"));
		info.width_full_adf_duplex = c.getInt(c.getColumnIndex("width_full_adf_duplex"));

		info.height_multi_platain = c.getInt(c.getColumnIndex("height_multi_platain"));
		info.height_full_color_platain = c.getInt(c.getColumnIndex("height_full_color_platain"));

		info.height_multi_adf = c.getInt(c.getColumnIndex("height_multi_adf"));
		info.height_full_color_adf = c.getInt(c.getColumnIndex("height_full_color_adf"));

		info.height_multi_adf_duplex = c.getInt(c.getColumnIndex("height_multi_adf_duplex"));
		info.height_full_adf_duplex = c.getInt(c.getColumnIndex("height_full_adf_duplex"));

		// Only a stored 1 becomes true. The default -1 and 0 both become false.
		info.is_support_auto_detect = c.getInt(c.getColumnIndex("support_auto_detect")) == 1;

		info.is_registered_ver2313_later = c.getInt(c.getColumnIndex("device_registered_ver2313_later")) == 1;

		info.ssid = c.getString(c.getColumnIndex("ssid"));
		return info;
	}

	/**
	 * Covers every column except select_state, which the callers add when they need it.
	 */
	private ContentValues createContentValues(DeviceInfo info) {
		ContentValues cv = new ContentValues();
		cv.put("ip", info.ip);
		cv.put("name", info.name);
		cv.put("location", info.location);
		cv.put("pdl", info.pdl);
		cv.put("pdf", info.pdf);
		cv.put("gj", info.gj);
		cv.put("queue_name", info.queueName);
		cv.put("domain_name", info.domainName);
		cv.put("user_name", info.userName);
		cv.put("user_password", info.userPassword);
		cv.put("server_print_protocol", info.printProtocol);

		cv.put("rpcs", info.rpcs);

		cv.put("scan_supported", info.scan_supported);

		cv.put("horizon_face", info.horizon_face);
		cv.put("horizon_back", info.horizon_back);

		cv.put("width_multi_platain", info.width_multi_platain);
		cv.put("width_full_color_platain", info.width_full_color_platain);

		cv.put("width_multi_adf", info.width_multi_adf);
		cv.put("width_full_color_adf", info.width_full_color_adf);

		cv.put("width_multi_adf_duplex", info.width_multi_adf_duplex);
		cv.put("width_full_adf_duplex", info.width_full_adf_duplex);

		cv.put("height_multi_platain", info.height_multi_platain);
		cv.put("height_full_color_platain", info.height_full_color_platain);

		cv.put("height_multi_adf", info.height_multi_adf);
		cv.put("height_full_color_adf", info.height_full_color_adf);

		cv.put("height_multi_adf_duplex", info.height_multi_adf_duplex);
		cv.put("height_full_adf_duplex", info.height_full_adf_duplex);

		// The flags are written as 1 or 0, so once a row has been written, it no longer holds its
		// -1 default.
		cv.put("support_auto_detect", info.is_support_auto_detect ? 1 : 0);

		cv.put("device_registered_ver2313_later", info.is_registered_ver2313_later ? 1 : 0);

		cv.put("ssid" ,info.ssid);
		return cv;
	}
}
