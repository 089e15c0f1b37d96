/*
 * Keeps bookmarks in the system browser's bookmark content provider and sends every write to the
 * local table through a MarshmallowBookmarkDBHelper as well. Reads come from the provider, and
 * each read then rewrites the local table to match what was read.
 */
package com.velralio.smartprint.bookmark;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.velralio.smartprint.MyApplication;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BookmarkDBHelper extends AbstractBookmarkDBHelper {

	private static final Logger logger = LoggerFactory.getLogger(BookmarkDBHelper.class);

	private static final Uri BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");

	private ContentResolver mContentResolver;

    private MarshmallowBookmarkDBHelper mMarshmallowDBHelper;

    BookmarkDBHelper(){
        // MyApplication.getInstance() must already be set when this helper is built, because both
        // the resolver and the local helper's database context come from it.
        mContentResolver = MyApplication.getInstance().getContentResolver();
        mMarshmallowDBHelper = new MarshmallowBookmarkDBHelper();
    }

	/**
	 * ブックマークコンテントプロバイダからブックマークリストを取得します。
	 *
	 * @return ブックマークリスト
	 */
	@Override
	ArrayList<BookmarkInfo> getBookmarkList() {
		logger.trace("getBookmarkList() - start");

        ArrayList<BookmarkInfo> bookmarkList;

        // If the provider returns a null cursor, the result is an empty list, because
        // createBookmarkList skips a null cursor.
        Cursor cursor = mContentResolver.query(BOOKMARKS_URI, null, BookmarkColumns.BOOKMARK + " = " + 1, null, BookmarkColumns.CREATED + " DESC");
        bookmarkList = createBookmarkList(cursor);


        {//bookmarkListをMarshmallowBookmarkDBに反映する
            // The local table is cleared and refilled from the list. Its insert skips title and
            // url pairs that are already stored, so two provider rows with the same title and url
            // leave only one local row.
            mMarshmallowDBHelper.deleteAll();
            for(BookmarkInfo info : bookmarkList){
                mMarshmallowDBHelper.insert(info);
            }
        }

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

		// createContentValues sets bookmark to 1 unless created is -1, so only those items appear
		// in later reads filtered on bookmark = 1.
		mContentResolver.insert(BOOKMARKS_URI, createContentValues(info));
        mMarshmallowDBHelper.insert(info);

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

		mContentResolver.update(BOOKMARKS_URI, createContentValues(info), BookmarkColumns._ID + " = " + info.get_id(), null);
        mMarshmallowDBHelper.update(info);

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

		mContentResolver.delete(BOOKMARKS_URI, BookmarkColumns._ID + " = " + info.get_id(), null);
        mMarshmallowDBHelper.delete(info);

		logger.trace("delete(BookmarkInfo) - end");
	}
}
