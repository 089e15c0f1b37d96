/*
 * Holds one printer's registration data as public fields, and provides static helpers that keep
 * such records in the "device_info_db" SQLite database through DatabaseHelper, in the "device" and
 * "preview_device" tables. Each static helper opens its own DatabaseHelper with
 * DeviceInfo.version, does its work and closes it, so no connection is held between calls.
 * Overloads without a table name use "device". The select_state column marks the chosen device
 * with 1. updateDeviceInfo with a state clears every row before setting one, and deleteDeviceInfo
 * hands the selection to a neighbouring row before removing a selected device.
 */
package com.velralio.smartprint.print;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.util.DatabaseHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * デバイス情報を扱うクラス
 * </p>
 */

public class DeviceInfo implements Serializable {
    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(DeviceInfo.class);

    /**
     * Codes for printProtocol and pdl. printProtocol starts at LPR, pdl starts at -1 until
     * assigned, and getPdl can return PDF in place of pdl.
     */
    public static final int LPR = 0;
    public static final int SMB = 1;
    public static final int PDF = 2;
    public static final int PCL6 = 3;

    public static final int DDST = 4;

    /**
     * This group reuses the values 0 and 1 that LPR and SMB also use, so the field a value is
     * stored in decides which group it belongs to.
     */
    public static final int RPCS = 0;
    public static final int RPCSR = 1;

    /** DBのバージョン */
    public static int version = 7;

    /** 実際のIPアドレス */
    public String realIp = null;

    /** プリンタのIP */
    public String ip = null;

    /** プリンタのロケーション */
    public String location = "";

    /** プリンタの名前 */
    public String name = "";

    /** プリンタのQueueName */
    public String queueName = "";

    /** プリンターのドメイン */
    public String domainName = "";

    /** ユーザ名 */
    public String userName = "";

    /** パスワード */
    public String userPassword = "";

    /** 印刷プロトコル */
    public int printProtocol = LPR;

    /** PDL種別 */
    public int pdl = -1;

    /** PDFのサポートがあるかどうか 1:support 0:非support */
    public int pdf = 0;

    /** 現在の選択状態 0:選択されていない 1:選択された */
    public int selectState = 0;

    /** gjフラグ */
    public int gj = 0;

    /** RPCSフラグ */
    public int rpcs = 0;

    /** SCANサポートフラグ 1:SCAN可能機種 0:非SCAN */
    public int scan_supported = 0;

    /**
     * This and the following size fields all start at -1 until a value is assigned.
     */
    public int horizon_face = -1;

    public int horizon_back = -1;

    public int width_multi_platain = -1;

    public int width_full_color_platain = -1;

    public int width_multi_adf = -1;

    public int width_full_color_adf = -1;

    public int width_multi_adf_duplex = -1;

    public int width_full_adf_duplex = -1;

    public int height_multi_platain = -1;

    public int height_full_color_platain = -1;

    public int height_multi_adf = -1;

    public int height_full_color_adf = -1;

    public int height_multi_adf_duplex = -1;

    public int height_full_adf_duplex = -1;

    /** 自動検出に対応しているかどうか */
    public boolean is_support_auto_detect = false;

    /** ver2313以降で登録されたかどうか */
    public boolean is_registered_ver2313_later = false;

    /** ダイレクト接続のSSID */
    public String ssid = "";
    /** SSIDが空でなければダイレクト接続 */
    public boolean isDeviceDirect() {
        // TextUtils.isEmpty treats null as empty too, so a null ssid also counts as not direct.
        return !TextUtils.isEmpty(ssid);
    }

    /**
     * <p>
     * プリンタ情報をsqliteに保存する
     * </p>
     *
     * @param deviceInfo
     *            デバイス情報
     * @param default_state
     *            選択状態
     */
    public static void saveDeviceInfo(DeviceInfo deviceInfo, int default_state) {
        logger.trace("saveDeviceInfo(DeviceInfo, int) - start");

        // Delegates with the "device" table.
        saveDeviceInfo(deviceInfo, default_state, "device");

        logger.trace("saveDeviceInfo(DeviceInfo, int) - end");
    }

    /**
     * <p>
     * プリンタ情報をsqliteに保存する
     * </p>
     *
     * @param deviceInfo
     *            デバイス情報
     * @param default_state
     *            選択状態
     * @param table_name
     *            テーブル名(device,preview_device)
     */
    public static void saveDeviceInfo(DeviceInfo deviceInfo, int default_state, String table_name) {
        logger.trace("saveDeviceInfo(DeviceInfo, int, String) - start");

        Context context = MyApplication.getInstance();

        // Every helper in this class is opened with the same database name and DeviceInfo.version,
        // so changing the static version field changes the version that all later calls open with.
        DatabaseHelper mHelper = new DatabaseHelper(context, "device_info_db", null, DeviceInfo.version);

        mHelper.insert(deviceInfo, default_state, table_name);

        // The helper is closed right after the insert; nothing is kept open for later calls.
        mHelper.close();

        logger.trace("saveDeviceInfo(DeviceInfo, int, String) - end");
    }

    /**
     * <p>
     * プリンタ情報を削除する
     * </p>
     *
     * @param deviceInfo
     *            デバイス情報
     *
     * @return 変更された行の数
     */
    public static int deleteDeviceInfo(DeviceInfo deviceInfo) {
        logger.trace("deleteDeviceInfo(DeviceInfo) - start");

        int ret = deleteDeviceInfo(deviceInfo, "device");

        logger.trace("deleteDeviceInfo(DeviceInfo) - end");

        return ret;
    }

    /**
     * <p>
     * プリンタ情報を削除する
     * </p>
     *
     * @param deviceInfo
     *            デバイス情報
     * @param table_name
     *            テーブル名(device,preview_device)
     *
     * @return 変更された行の数
     */
    public static int deleteDeviceInfo(DeviceInfo deviceInfo, String table_name) {
        logger.trace("deleteDeviceInfo(DeviceInfo, String) - start");

        Context context = MyApplication.getInstance();

        DatabaseHelper mHelper = new DatabaseHelper(context, "device_info_db", null, DeviceInfo.version);

        // Scans the table to find this device's row and, if it is selected, pass the selection to
        // a neighbour before the delete below.
        Cursor cursor = mHelper.select(table_name);
        while (cursor.moveToNext()) {
            String ip = cursor.getString(cursor.getColumnIndex("ip"));
            String queue_name = cursor.getString(cursor.getColumnIndex("queue_name"));

            // A row matches only when its ip equals deviceInfo.ip, deviceInfo.queueName is
            // non-empty, and its queue name is equal. deviceInfo.ip must not be null, since equals
            // is called on it. A device with an empty queue name never matches, so no reselection
            // happens for it.
            if (!deviceInfo.ip.equals(ip) || TextUtils.isEmpty(deviceInfo.queueName) || !deviceInfo.queueName.equals(queue_name)) {
                continue;
            }

            int default_state = cursor.getInt(cursor.getColumnIndex("select_state"));

            // Unselected matches need no handover and are skipped.
            if (default_state != 1) {
                continue;
            }

            // 削除対象が選択中の場合、前(先頭なら次)のデバイスを選択状態にする
            int before_pos = cursor.getPosition() - 1;

            // Worked example with rows A, B and C at positions 0, 1 and 2. Deleting a selected B
            // gives before_pos 0, so A becomes selected. Deleting a selected A gives before_pos
            // -1, so the next row, B, is selected instead.
            if (before_pos != -1) {
                if (!cursor.moveToPosition(before_pos)) {
                    continue;
                }

                DeviceInfo dev_info = mHelper.createDeviceInfo(cursor);

                updateDeviceInfo(dev_info, 1, table_name);
            } else {
                // When the selected row is the only one, moveToNext fails and the loop ends with
                // no device selected.
                if (!cursor.moveToNext()) {
                    continue;
                }

                DeviceInfo dev_info = mHelper.createDeviceInfo(cursor);

                updateDeviceInfo(dev_info, 1, table_name);
            }

            // Stops after one neighbour has been selected, so at most one handover happens per
            // call.
            break;
        }

        cursor.close();

        // The delete runs whether or not a matching row was found, and its changed-row count is
        // returned.
        int ret = mHelper.delete(deviceInfo, table_name);

        mHelper.close();

        logger.trace("deleteDeviceInfo(DeviceInfo, String) - end");

        return ret;
    }

    /**
     * <p>
     * 選択状態をすべて未選択にする。
     * </p>
     */
    private static void deleteSelectState(DatabaseHelper mHelper, String table_name) {
        logger.trace("deleteSelectState(DatabaseHelper, String) - start");

        // Resets select_state to 0 on each row currently at 1; rows already at 0 are left
        // untouched.
        Cursor cursor = mHelper.select(table_name);

        while (cursor.moveToNext()) {
            int default_state = cursor.getInt(cursor.getColumnIndex("select_state"));

            if (default_state == 1) {
                DeviceInfo deviceInfo = mHelper.createDeviceInfo(cursor);
                mHelper.update(deviceInfo, 0, table_name);
            }
        }

        cursor.close();
        // Closes the helper passed in by the caller, not only its own cursor.
        mHelper.close();

        logger.trace("deleteSelectState(DatabaseHelper, String) - end");
    }

    /**
     * <p>
     * プリンタ情報をsqliteに保存する
     * </p>
     *
     * @param deviceInfo
     *            デバイス情報
     */
    public static void updateDeviceInfo(DeviceInfo deviceInfo) {
        logger.trace("updateDeviceInfo(DeviceInfo) - start");

        updateDeviceInfo(deviceInfo, "device");

        logger.trace("updateDeviceInfo(DeviceInfo) - end");
    }

    /**
     * <p>
     * プリンタ情報をsqliteに保存する
     * </p>
     *
     * @param deviceInfo
     *            デバイス情報
     * @param table_name
     *            テーブル名(device,preview_device)
     */
    public static void updateDeviceInfo(DeviceInfo deviceInfo, String table_name) {
        logger.trace("updateDeviceInfo(DeviceInfo, String) - start");

        Context context = MyApplication.getInstance();

        DatabaseHelper mHelper = new DatabaseHelper(context, "device_info_db", null, DeviceInfo.version);

        // Unlike the overload that takes a state, this one does not clear the selection on other
        // rows first.
        mHelper.update(deviceInfo, table_name);

        mHelper.close();

        logger.trace("updateDeviceInfo(DeviceInfo, String) - end");
    }

    /**
     * <p>
     * プリンタ情報をsqliteに保存する
     * </p>
     *
     * @param deviceInfo
     *            デバイス情報
     * @param default_state
     *            状態(0:Default状態でない、1:Default状態)
     */
    public static void updateDeviceInfo(DeviceInfo deviceInfo, int default_state) {
        logger.trace("updateDeviceInfo(DeviceInfo, int) - start");

        updateDeviceInfo(deviceInfo, default_state, "device");

        logger.trace("updateDeviceInfo(DeviceInfo, int) - end");
    }

    /**
     * <p>
     * プリンタ情報をsqliteに保存する
     * </p>
     *
     * @param deviceInfo
     *            デバイス情報
     * @param default_state
     *            状態(0:Default状態でない、1:Default状態)
     * @param table_name
     *            テーブル名(device,preview_device)
     */
    public static void updateDeviceInfo(DeviceInfo deviceInfo, int default_state, String table_name) {
        logger.trace("updateDeviceInfo(DeviceInfo, int, String) - start");

        Context context = MyApplication.getInstance();

        DatabaseHelper mHelper = new DatabaseHelper(context, "device_info_db", null, DeviceInfo.version);

        // Clearing every row before writing the new state means that setting 1 here moves the
        // selection to this device instead of adding a second selected row.
        deleteSelectState(mHelper, table_name);
        mHelper.update(deviceInfo, default_state, table_name);

        mHelper.close();

        logger.trace("updateDeviceInfo(DeviceInfo, int, String) - end");
    }

    /**
     * <p>
     * プリンタ情報をsqliteからを読み込む
     * </p>
     *
     * @return デバイス情報
     */
    public static ArrayList<DeviceInfo> loadDeviceInfos() {
        logger.trace("loadDeviceInfos() - start");

        ArrayList<DeviceInfo> deviceInfoArray = loadDeviceInfos("device");

        logger.trace("loadDeviceInfos() - end");

        return deviceInfoArray;
    }

    /**
     * <p>
     * プリンタ情報をsqliteを読み込む
     * </p>
     *
     * @param hostIp
     *            ホストのIPアドレス
     * @param ssid
     *            SSID
     * @return hostIpとssidに該当するデバイス情報
     */
    public static DeviceInfo loadDeviceInfo(String hostIp, String ssid) {
        logger.trace("loadDeviceInfo(String) - start");

        ArrayList<DeviceInfo> deviceInfoArray = loadDeviceInfos("device");

        for (DeviceInfo deviceInfo : deviceInfoArray) {
            // Returns the first row whose ip and ssid both equal the arguments. Each stored ip
            // must be non-null because equals is called on it.
            if (deviceInfo.ip.equals(hostIp)&&deviceInfo.ssid.equals(ssid)) {
                return deviceInfo;
            }
        }

        logger.trace("loadDeviceInfo(String) - end");

        // null means no row in "device" matched both values.
        return null;
    }

    /**
     * <p>
     * プリンタ情報をsqliteから読み込む
     * </p>
     *
     * @param table_name
     *            テーブル名(device,preview_device)
     *
     * @return デバイス情報
     */
    public static ArrayList<DeviceInfo> loadDeviceInfos(String table_name) {
        logger.trace("loadDeviceInfos(String) - start");

        ArrayList<DeviceInfo> deviceInfoArray = new ArrayList<DeviceInfo>();

        Context context = MyApplication.getInstance();

        DatabaseHelper mHelper = new DatabaseHelper(context, "device_info_db", null, DeviceInfo.version);

        Cursor cursor = mHelper.select(table_name);

        // Rows are added in cursor order; an empty table gives an empty list, not null.
        while (cursor.moveToNext()) {
            DeviceInfo device = mHelper.createDeviceInfo(cursor);
            deviceInfoArray.add(device);
        }

        cursor.close();
        mHelper.close();

        logger.trace("loadDeviceInfos(String) - end");

        return deviceInfoArray;
    }

    /**
     * <p>
     * スキャン対応のデバイスのデフォルトIPを取得
     * </p>
     *
     * @param table_name
     *            テーブル名(device/preview_device)
     * @return IPのアドレス
     */
    public static String loadDefaultScanDeviceIp(String table_name) {
        logger.trace("loadDefaultScanDeviceIp(String) - start");

        Context context = MyApplication.getInstance();

        DatabaseHelper mHelper = new DatabaseHelper(context, "device_info_db", null, DeviceInfo.version);

        // Makes the same selectDefaultDeviceIp call as loadDefaultDeviceIp, so both return the
        // same value for a given table.
        String retStr = mHelper.selectDefaultDeviceIp(table_name);

        mHelper.close();

        logger.trace("loadDefaultScanDeviceIp(String) - end");

        return retStr;
    }

    /**
     * <p>
     * デフォルトIPを取得
     * </p>
     *
     * @param table_name
     *            テーブル名(device/preview_device)
     * @return IPのアドレス
     */
    public static String loadDefaultDeviceIp(String table_name) {
        logger.trace("loadDefaultDeviceIp(String) - start");

        Context context = MyApplication.getInstance();

        DatabaseHelper mHelper = new DatabaseHelper(context, "device_info_db", null, DeviceInfo.version);

        String retStr = mHelper.selectDefaultDeviceIp(table_name);

        mHelper.close();

        logger.trace("loadDefaultDeviceIp(String) - end");

        return retStr;
    }

    /**
     * <p>
     * デフォルトのデバイス情報を取得
     * </p>
     *
     * @param table_name
     *            テーブル名(device/preview_device)
     * @return DeviceInfo
     */
    public static DeviceInfo loadDefaultDevice(String table_name) {
        logger.trace("loadDefaultDevice(String) - start");

        Context context = MyApplication.getInstance();

        DatabaseHelper mHelper = new DatabaseHelper(context, "device_info_db", null, DeviceInfo.version);

        DeviceInfo retDevice = mHelper.selectDefaultDevice(table_name);

        mHelper.close();

        logger.trace("loadDefaultDevice(String) - end");

        return retDevice;
    }

    /**
     * <p>
     * デバイステーブルを作る
     * </p>
     */
    public static void createDeviceTable() {
        logger.trace("createDeviceTable() - start");

        Context context = MyApplication.getInstance();

        DatabaseHelper mHelper = new DatabaseHelper(context, "device_info_db", null, DeviceInfo.version);

        // only create table
        mHelper.close();

        logger.trace("createDeviceTable() - end");
    }

    /**
     * <p>
     * プレビューデバイスリストタブを初期化する
     * </p>
     */
    public static void initPreviewDeviceTab() {
        logger.trace("initPreviewDeviceTab() - start");

        // Works on a snapshot list, so deleting rows does not disturb the iteration.
        ArrayList<DeviceInfo> list = loadDeviceInfos("preview_device");

        Iterator<DeviceInfo> it = list.iterator();
        while (it.hasNext()) {
            DeviceInfo deviceInfo = it.next();
            // Each row goes through the full delete path, including the selection handover, and
            // each call opens its own helper.
            deleteDeviceInfo(deviceInfo, "preview_device");
        }

        logger.trace("initPreviewDeviceTab() - end");
    }

    /**
     * <p>
     * 既にdeviceに登録されたデバイスかどうかを判断する
     * </p>
     *
     * @param device
     *            デバイス情報
     *
     * @return <code>true</code> のとき、既に登録済みのデバイス<br>
     *         <code>false</code> のとき、新規のデバイス
     */
    public static boolean hasSameDevice(DeviceInfo device) {
        logger.trace("hasSameDevice(DeviceInfo) - start");

        Context context = MyApplication.getInstance();

        DatabaseHelper mHelper = new DatabaseHelper(context, "device_info_db", null, DeviceInfo.version);

        Cursor cursor = mHelper.select(device, "device");

        // Only the "device" table is checked; at least one row means the device is already
        // registered.
        boolean retBoolean = cursor != null && cursor.getCount() > 0;

        cursor.close();
        mHelper.close();

        logger.trace("hasSameDevice(DeviceInfo) - end");

        return retBoolean;
    }

    /**
     * <p>
     * プレビューリストタブにデータがあるかどうかを判定
     * </p>
     *
     * @return <code>true</code> のとき、データがある<br>
     *         <code>false</code> のとき、データがない
     */
    public static boolean hasDataForPreviewDeviceTab() {
        logger.trace("hasDataForPreviewDeviceTab() - start");

        Context context = MyApplication.getInstance();

        DatabaseHelper mHelper = new DatabaseHelper(context, "device_info_db", null, DeviceInfo.version);

        Cursor cursor = mHelper.select("preview_device");

        // The first moveToNext is true only if at least one row exists.
        boolean ret = cursor.moveToNext();

        cursor.close();
        mHelper.close();

        logger.trace("hasDataForPreviewDeviceTab() - end");

        return ret;
    }

    /**
     * <p>
     * デバイスリストタブにデータがあるかどうかを判定
     * </p>
     *
     * @return <code>true</code> のとき、データがある<br />
     *         <code>false</code> のとき、データがない
     */
    public static boolean hasDataForDeviceTab() {
        logger.trace("hasDataForDeviceTab() - start");

        Context context = MyApplication.getInstance();

        DatabaseHelper mHelper = new DatabaseHelper(context, "device_info_db", null, DeviceInfo.version);

        // Uses the select overload with no table argument, unlike the preview check above.
        Cursor curor = mHelper.select();

        boolean ret = curor.moveToNext();

        curor.close();
        mHelper.close();

        logger.trace("hasDataForDeviceTab() - end");

        return ret;
    }

    /**
     * <p>
     * プレビューデバイステーブルに保存する。
     * </p>
     */
    public static void savePreviewDeviceInfo() {
        logger.trace("savePreviewDeviceInfo() - start");

        Context context = MyApplication.getInstance();

        DatabaseHelper mHelper = new DatabaseHelper(context, "device_info_db", null, DeviceInfo.version);

        mHelper.insertPreviewTable();

        mHelper.close();

        logger.trace("savePreviewDeviceInfo() - end");
    }

    /**
     * <p>
     * 使用するPDLを返す。
     * </p>
     *
     * @param autoOverPdfAgent
     *            PDFを印刷するかどうか
     * @return PDF印刷かつPDF対応の場合はPDF、それ以外はpdl
     */
    public int getPdl(boolean autoOverPdfAgent) {
        logger.trace("getPdl(boolean) - start");

        // For example, with autoOverPdfAgent true and pdf 1 this returns PDF (2). With pdf 0 it
        // returns pdl, which is still -1 if never assigned.
        if (autoOverPdfAgent && this.pdf == 1) {
            logger.trace("getPdl(boolean) - end");
            return DeviceInfo.PDF;
        }

        logger.trace("getPdl(boolean) - end");

        return pdl;
    }
}
