package com.velralio.smartprint.bookmark;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractBookmarkDBHelper {

	private static final Logger logger = LoggerFactory.getLogger(AbstractBookmarkDBHelper.class);

	/**
	 * Below API 23 (M), bookmarks go to the browser content provider and are mirrored in the local
	 * database. From M on, only the local database is used.
	 */
	static AbstractBookmarkDBHelper createBookmarkDBHelper(){
		AbstractBookmarkDBHelper bookmarkDBHelper;

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			bookmarkDBHelper = new BookmarkDBHelper();
		} else {
			bookmarkDBHelper = new MarshmallowBookmarkDBHelper();
		}

		return bookmarkDBHelper;
	}

	static class BookmarkColumns implements BaseColumns {
		/** Column name for the title of the bookmarked/visited site */
		public static final String TITLE = "title";

		/** Column name for the url of the bookmarked/visited site */
		public static final String URL = "url";

		/** Column name for the number of times the site has been visited */
		public static final String VISITS = "visits";

		/** Column name for the date the site was last visited */
		public static final String DATE = "date";

		/**
		 * Column name for the date the site was created. If -1, it's not a
		 * "created" bookmark/history item.
		 */
		public static final String CREATED = "created";

		/** Column name for whether the site is a bookmark or not. */
		public static final String BOOKMARK = "bookmark";

		/** Column name for the favicon */
		public static final String FAVICON = "favicon";

	}


	abstract ArrayList<BookmarkInfo> getBookmarkList();

	abstract void insert(BookmarkInfo info);
	abstract void update(BookmarkInfo info);
	abstract void delete(BookmarkInfo info);

	/**
	 * VISITS and DATE are never written here, so they keep their stored value, or stay NULL on
	 * insert.
	 */
	protected ContentValues createContentValues(BookmarkInfo info) {
		logger.trace("createContentValues(BookmarkInfo) - start");

		ContentValues cv = new ContentValues();

		String title = info.getTitle();
		// A null title, url or favicon is left out rather than put as NULL, so an update keeps the
		// column's old value.
		if(title != null){
			cv.put(BookmarkColumns.TITLE, title);
		}

		String url = info.getUrl();
		if(url != null){
			cv.put(BookmarkColumns.URL, url);
		}

		// -1 marks a plain history item: it is stored with bookmark 0 and a NULL CREATED, so the
		// bookmark = 1 queries skip it.
		if (info.getCreated() == -1) {
			cv.put(BookmarkColumns.BOOKMARK, 0);
			cv.putNull(BookmarkColumns.CREATED);

		} else {
			// Any other value makes the row a bookmark. CREATED is stamped with the current time
			// in milliseconds, not taken from info, so each update moves the row to the top of the
			// CREATED DESC order.
			cv.put(BookmarkColumns.BOOKMARK, 1);
			cv.put(BookmarkColumns.CREATED,
					new Date().getTime());
		}

		byte[] favicon = info.getFavicon();
		if(favicon != null){
			cv.put(BookmarkColumns.FAVICON, favicon);
		}

		logger.trace("createContentValues(BookmarkInfo) - end");
		return cv;
	}

	/**
	 * カーソルからブックマークリストを作成します。
	 *
	 * @param cursor
	 *            カーソル
	 * @return ブックマークリスト
	 */
	protected ArrayList<BookmarkInfo> createBookmarkList(Cursor cursor){
		// A null cursor gives an empty list. A non-null cursor is read to the end and closed here,
		// so callers must not reuse it.
		ArrayList<BookmarkInfo> bookmarkList = new ArrayList<>();

		if(cursor != null) {
			while (cursor.moveToNext()) {
				BookmarkInfo info = new BookmarkInfo();

				info.set_id(cursor.getLong(cursor.getColumnIndex("_id")));
				info.setBookmark(cursor.getInt(cursor.getColumnIndex(BookmarkColumns.BOOKMARK)));
				info.setCreated(cursor.getLong(cursor.getColumnIndex(BookmarkColumns.CREATED)));
				info.setDate(cursor.getInt(cursor.getColumnIndex(BookmarkColumns.DATE)));
				info.setFavicon(cursor.getBlob(cursor.getColumnIndex(BookmarkColumns.FAVICON)));
				info.setTitle(cursor.getString(cursor.getColumnIndex(BookmarkColumns.TITLE)));
				info.setUrl(cursor.getString(cursor.getColumnIndex(BookmarkColumns.URL)));
				info.setVisits(cursor.getInt(cursor.getColumnIndex(BookmarkColumns.VISITS)));

				bookmarkList.add(info);
			}

			cursor.close();
		}

		return bookmarkList;
	}

}
