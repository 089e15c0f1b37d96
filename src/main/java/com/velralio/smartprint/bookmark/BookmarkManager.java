/*
 * Gives callers one shared entry point for listing, adding, editing and deleting bookmarks, and
 * forwards each call unchanged to a storage helper chosen once when the class loads.
 * createBookmarkDBHelper picks the content-provider helper below Android M and the local SQLite
 * helper from M onward.
 */
package com.velralio.smartprint.bookmark;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * ブックマーク登録、更新、削除を行う機能を提供します。
 * </p>
 *
 */
public class BookmarkManager {
	private static final Logger logger = LoggerFactory.getLogger(BookmarkManager.class);

	private AbstractBookmarkDBHelper mDBHelper;

	private static BookmarkManager sInstance;

	private BookmarkManager() {
		mDBHelper = AbstractBookmarkDBHelper.createBookmarkDBHelper();
	}

	static {
		// The instance is built when the class loads, so the helper constructors, which call
		// MyApplication.getInstance(), run at that moment. The application instance must therefore
		// exist before BookmarkManager is first used.
		sInstance = new BookmarkManager();
	}

	public static BookmarkManager getInstance() {
		return sInstance;
	}

	/**
	 * ブックマークリストを取得します。
	 *
	 * @return ブックマークリスト
	 */
	public ArrayList<BookmarkInfo> getBookmarkList() {
		logger.trace("getBookmarkList() - start");

		ArrayList<BookmarkInfo> bookmarkList = mDBHelper.getBookmarkList();

		logger.trace("getBookmarkList() - end");
		return bookmarkList;
	}

	/**
	 * ブックマークを追加します。<br>
	 *
	 * @param info
	 *            ブックマーク
	 */
	public void addBookmark(BookmarkInfo info) {
		logger.trace("addBookmark(BookmarkInfo) - start");

		mDBHelper.insert(info);

		logger.trace("addBookmark(BookmarkInfo) - end");
	}

	/**
	 * ブックマークを更新します。<br>
	 *
	 * @param info
	 *            ブックマーク
	 */
	public void editBookmark(BookmarkInfo info) {
		logger.trace("editBookmark(BookmarkInfo) - start");

		mDBHelper.update(info);

		logger.trace("editBookmark(BookmarkInfo) - end");
	}

	/**
	 * ブックマークを削除します。
	 * <p>
	 * 該当ブックマークが存在しない場合、なにもせず復帰します。
	 * </p>
	 *
	 * @param info
	 *            ブックマーク
	 */
	public void delectBookmark(BookmarkInfo info) {
		logger.trace("delectBookmark(BookmarkInfo) - start");

		mDBHelper.delete(info);

		logger.trace("delectBookmark(BookmarkInfo) - end");
	}

}
