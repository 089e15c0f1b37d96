/*
 * Reads and writes bookmarks in the app's own SQLite table through BookmarkDB. It uses the shared
 * base methods to turn cursors into BookmarkInfo lists and BookmarkInfo into ContentValues. It
 * serves as the store on M and above, and as the local mirror that BookmarkDBHelper writes to.
 */
package com.velralio.smartprint.bookmark;

import android.database.Cursor;
import android.text.TextUtils;

import com.velralio.smartprint.MyApplication;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MarshmallowBookmarkDBHelper extends AbstractBookmarkDBHelper {

	private static final Logger logger = LoggerFactory.getLogger(MarshmallowBookmarkDBHelper.class);

	private BookmarkDB mBookmarkDB;

	MarshmallowBookmarkDBHelper() {
		mBookmarkDB = new BookmarkDB(MyApplication.getInstance().getApplicationContext());
	}

	/**
	 * ブックマークDBからブックマークリストを取得します。
	 *
	 * @return ブックマークリスト
	 */
	@Override
	ArrayList<BookmarkInfo> getBookmarkList() {
		logger.trace("getBookmarkList() - start");

		ArrayList<BookmarkInfo> bookmarkList;

		Cursor cursor = mBookmarkDB.query();
		bookmarkList = createBookmarkList(cursor);

		logger.trace("getBookmarkList() - end");
		return bookmarkList;
	}

	/**
	 * ブックマークを追加します。<br>
	 *
	 * @param info
	 *            ブックマーク
	 */
	@Override
	void insert(BookmarkInfo info) {
		logger.trace("insert(BookmarkInfo) - start");

		// The insert is skipped when a row with the same title and url already exists among rows
		// with bookmark = 1; TextUtils.equals treats two nulls as equal. Each insert rereads the
		// whole list to make this check.
		ArrayList<BookmarkInfo> bookmarkList = getBookmarkList();
		for(BookmarkInfo bookmark : bookmarkList){
			if(TextUtils.equals(bookmark.getTitle(), info.getTitle()) && TextUtils.equals(bookmark.getUrl(), info.getUrl())){
                //すでに登録されているブックマーク情報であれば何もしない。
                return;
			}
		}

		mBookmarkDB.insert(createContentValues(info));

		logger.trace("insert(BookmarkInfo) - end");
	}

	/**
	 * ブックマークを更新します。<br>
	 *
	 * @param info
	 *            ブックマーク
	 */
	@Override
	void update(BookmarkInfo info) {
		logger.trace("update(BookmarkInfo) - start");

		// createContentValues stamps created with the current time, so an edited bookmark moves to
		// the top of the created DESC order.
		mBookmarkDB.update(info.get_id(), createContentValues(info));

		logger.trace("update(BookmarkInfo) - end");
	}

	/**
	 * ブックマークを削除する。
	 *
	 * @param info
	 *            ブックマーク
	 */
	@Override
	void delete(BookmarkInfo info) {
		logger.trace("delete(BookmarkInfo) - start");

		mBookmarkDB.delete(info.get_id());

		logger.trace("delete(BookmarkInfo) - end");
	}

	void deleteAll() {
		logger.trace("deleteAll() - start");

		mBookmarkDB.deleteAll();

		logger.trace("deleteAll() - end");
	}
}
