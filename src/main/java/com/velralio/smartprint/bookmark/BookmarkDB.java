/*
 * Stores bookmarks in a private SQLite table, one row per BookmarkInfo, using the column names
 * from AbstractBookmarkDBHelper.BookmarkColumns. SQLiteOpenHelper opens the database file on the
 * first getReadableDatabase or getWritableDatabase call and runs onCreate at that point to build
 * the table. Every method here goes through one of those calls, so callers need no separate open
 * step; MarshmallowBookmarkDBHelper passes ContentValues in and gets a Cursor back.
 */
package com.velralio.smartprint.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BookmarkDB extends SQLiteOpenHelper {
	private static final Logger logger = LoggerFactory.getLogger(BookmarkDB.class);

	private static final int DB_VERSION = 1;

	private static final String DB_NAME = "db_webpage_bookmark";
	private static final String TABLE_NAME = "table_bookmarks";

	BookmarkDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		logger.trace("onCreate(SQLiteDatabase) - start");

		// _ID is the INTEGER PRIMARY KEY, so SQLite assigns it whenever an insert leaves it out,
		// as createContentValues does because it never puts _ID.
		String CREATE_TABLENAME =
				"CREATE TABLE " + TABLE_NAME + "("
						+ BaseColumns._ID						+ " INTEGER PRIMARY KEY" 	+ ","
						+ AbstractBookmarkDBHelper.BookmarkColumns.TITLE		+ " TEXT"		    + ","
						+ AbstractBookmarkDBHelper.BookmarkColumns.URL			+ " TEXT"			+ ","
						+ AbstractBookmarkDBHelper.BookmarkColumns.VISITS		+ " INTEGER"		+ ","
						+ AbstractBookmarkDBHelper.BookmarkColumns.DATE			+ " INTEGER"		+ ","
						+ AbstractBookmarkDBHelper.BookmarkColumns.CREATED		+ " INTEGER"		+ ","
						+ AbstractBookmarkDBHelper.BookmarkColumns.BOOKMARK		+ " INTEGER"		+ ","
						+ AbstractBookmarkDBHelper.BookmarkColumns.FAVICON		+ " BLOB"
						+ ")";
		db.execSQL(CREATE_TABLENAME);

		logger.trace("onCreate(SQLiteDatabase) - end");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	Cursor query() {
		logger.trace("query() - start");

		SQLiteDatabase db = getReadableDatabase();
		// Only rows flagged as bookmarks are returned; createContentValues writes 0 when created
		// is -1 and 1 otherwise. Sorting by created DESC puts the newest row first, e.g. created
		// 2000 comes before 1000.
		String where = AbstractBookmarkDBHelper.BookmarkColumns.BOOKMARK + " = " + 1;
		String sortOrder = AbstractBookmarkDBHelper.BookmarkColumns.CREATED + " DESC";

		// The cursor is returned open; createBookmarkList in AbstractBookmarkDBHelper reads it to
		// the end and then closes it.
		Cursor cursor = db.query(TABLE_NAME, null, where, null, null, null,	sortOrder);

		logger.trace("query() - end");
		return cursor;
	}

	long insert(ContentValues values){
		logger.trace("insert() - start");

		long id = -1 ;

		SQLiteDatabase db = getWritableDatabase();
		// SQLiteDatabase.insert returns the new row id, or -1 if the row could not be inserted.
		id = db.insert(TABLE_NAME, null, values);

		logger.trace("insert() - end");
		return id;

	}

	int update(long id, ContentValues values){
		logger.trace("update() - start");
		int num = 0;

		SQLiteDatabase db = getWritableDatabase();
		String where = BaseColumns._ID + " = " + id;
		num = db.update(TABLE_NAME, values, where, null);

		logger.trace("update() - end");
		return num;
	}

	int delete(long id){
		logger.trace("delete() - start");
		int num = 0;

		SQLiteDatabase db = getWritableDatabase();
		String where = BaseColumns._ID + " = " + id;
		num = db.delete(TABLE_NAME, where, null);

		logger.trace("delete() - end");
		return num;
	}

	int deleteAll(){
		logger.trace("delete() - start");
		int num = 0;

		SQLiteDatabase db = getWritableDatabase();
		// A null where clause removes every row in the table.
		String where =  null;
		num = db.delete(TABLE_NAME, where, null);

		logger.trace("delete() - end");
		return num;
	}

}
