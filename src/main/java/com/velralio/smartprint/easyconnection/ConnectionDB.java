/*
 * Keeps connection settings per host and SSID in a local SQLite table, storing the password only
 * in the form EncryptNative.encrypt returns. insert writes a row from a ConnectionInfo, query
 * reads the first matching row back through ConnectionInfo.createFrom(Cursor), and delete removes
 * matching rows. Each of these is synchronized on the instance and opens and closes its own
 * database handle in a finally block, so no handle outlives a call.
 */
package com.velralio.smartprint.easyconnection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velralio.encryptutil.EncryptNative;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionDB extends SQLiteOpenHelper {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionDB.class);
    private static final String DB_NAME = "connection.db";
    private static final String TABLE_CONNECTION = "connection";
    private static final int DB_VERSION = 1;

    /**
     * Package-visible so that ConnectionInfo can find columns by name when reading a cursor.
     */
    static final String COLUMN_HOST  = "host";
    static final String COLUMN_SSID  = "ssid";
    static final String COLUMN_SEC   = "security";
    static final String COLUMN_PASS  = "password";
    static final String COLUMN_HTTP  = "http_port";
    static final String COLUMN_HTTPS = "https_port";

    public ConnectionDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Host, SSID and security must be non-null, while password and ports may be null. The table
     * has no key or uniqueness constraint, so the same host and SSID can be stored more than once.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Create table if not exists.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_CONNECTION +
                " (" +
                COLUMN_HOST  + " TEXT NOT NULL," +
                COLUMN_SSID  + " TEXT NOT NULL," +
                COLUMN_SEC   + " TEXT NOT NULL," +
                COLUMN_PASS  + " BLOB," +
                COLUMN_HTTP  + " INTEGER," +
                COLUMN_HTTPS + " INTEGER" +
                ");";

        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // nop
    }

    /**
     * Stores the encryption type as its enum name, which ConnectionInfo maps back on read. Returns
     * true only when SQLite reports a positive row id; a failed insert returns -1 and gives false.
     * An exception from opening or writing propagates after the handle is closed.
     */
    public synchronized boolean insert(String host, ConnectionInfo connection) {

        SQLiteDatabase db = null;
        boolean ret;
        try {
            db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(COLUMN_HOST, host);
            values.put(COLUMN_SSID, connection.getSSID());
            values.put(COLUMN_SEC, connection.getEncryption().name());
            // The password bytes use the platform default charset, the same one new String uses
            // when ConnectionInfo decodes them, so both sides must stay matched.
            values.put(COLUMN_PASS, EncryptNative.encrypt(connection.getPassword().getBytes()));
            values.put(COLUMN_HTTP, connection.getHttpPort());
            values.put(COLUMN_HTTPS, connection.getHttpsPort());

            ret = (db.insert(TABLE_CONNECTION, null, values) > 0);
            if (!ret) {
                logger.error("Could not insert connection data.");
            }

        } finally {
            if (db != null) {
                db.close();
            }
        }

        return ret;
    }

    /**
     * Returns null when no row matches; if duplicates exist, only the first row the cursor returns
     * is used.
     */
    public synchronized ConnectionInfo query(String host, String ssid) {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        ConnectionInfo result = null;
        try {
            db = getReadableDatabase();

            // Perform select statement.
            String selection = COLUMN_HOST + "=? and " + COLUMN_SSID + "=?";
            String[] selectionArgs = {host, ssid};
            // A null column list selects every column, which createFrom(Cursor) needs because it
            // looks each column up by name.
            cursor = db.query(TABLE_CONNECTION, null, selection, selectionArgs, null, null, null);
            // moveToNext puts the cursor on its first row before createFrom reads it; createFrom
            // never moves the cursor itself.
            if (cursor.moveToNext()) {
                result = ConnectionInfo.createFrom(cursor);
            } else {
                logger.error("Could not query connection data.");
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return result;
    }

    /**
     * Removes every row matching both host and SSID, returning true if at least one went and false
     * if none matched.
     */
    public synchronized boolean delete(String host, String ssid) {

        SQLiteDatabase db = null;
        boolean ret;
        try {
            db = getWritableDatabase();

            // Perform delete statement.
            String whereClause = COLUMN_HOST + "=? and " + COLUMN_SSID + "=?";
            String[] whereArgs = {host, ssid};
            ret = (db.delete(TABLE_CONNECTION, whereClause, whereArgs) > 0);
            if (!ret) {
                logger.error("Could not delete connection data.");
            }

        } finally {
            if (db != null) {
                db.close();
            }
        }

        return ret;
    }
}
