package com.velralio.smartprint.bookmark;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one bookmark row. Fields match BookmarkColumns and are copied into ContentValues by
 * createContentValues.
 */
public class BookmarkInfo {
	private static final Logger logger = LoggerFactory.getLogger(BookmarkInfo.class);

	/** _ID */
	private long _id;
	/** タイトル */
	private String title;
	/** URL */
	private String url;
	/** 訪問回数 */
	private int visits;
	/** 日付 */
	private int date;
	/** 作成日付 */
	private long created;
	/** ブックマーク */
	private int bookmark;
	/** 画像 */
	private byte[] favicon;

	/**
	 * @return id
	 */
    public long get_id() {
		// Row id used as the key by update and delete. It stays 0 unless set from a query.
		return _id;
	}

	/**
	 * @param _id
	 *            設定する id
	 */
    public void set_id(long _id) {
		logger.trace("set_id(long) - start");

		this._id = _id;

		logger.trace("set_id(long) - end");
	}

	/**
	 * @return  title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            設定する  title
	 */
	public void setTitle(String title) {
		logger.trace("setTitle(String) - start");

		this.title = title;

		logger.trace("setTitle(String) - end");
	}

	/**
	 * @return  url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url
	 *            設定する  url
	 */
	public void setUrl(String url) {
		logger.trace("setUrl(String) - start");

		this.url = url;

		logger.trace("setUrl(String) - end");
	}

	/**
	 * @return visits
	 */
	public int getVisits() {
		return visits;
	}

	/**
	 * @param visits
	 *            設定する visits
	 */
	public void setVisits(int visits) {
		logger.trace("setVisits(int) - start");

		this.visits = visits;

		logger.trace("setVisits(int) - end");
	}

	/**
	 * @return date
	 */
	public int getDate() {
		return date;
	}

	/**
	 * @param date
	 *            設定する date
	 */
	public void setDate(int date) {
        this.date = date;
	}

	/**
	 * @return created
	 */
	public long getCreated() {
		// -1 means a plain history item, not a created bookmark. Any other value makes a write
		// store bookmark 1 with CREATED set to the write time.
		return created;
	}

	/**
	 * @param created
	 *            設定する created
	 */
	public void setCreated(long created) {
		this.created = created;
	}

	/**
	 * @return bookmark
	 */
	public int getBookmark() {
		return bookmark;
	}

	/**
	 * @param bookmark
	 *            設定する bookmark
	 */
	public void setBookmark(int bookmark) {
		logger.trace("setBookmark(int) - start");

		this.bookmark = bookmark;

		logger.trace("setBookmark(int) - end");
	}

	/**
	 * @return favicon
	 */
	public byte[] getFavicon() {
		// Returns the array itself, so changes to it by the caller show in this object.
		return favicon;
	}

	/**
	 * @param favicon
	 *            設定する favicon
	 */
	public void setFavicon(byte[] favicon) {
		this.favicon = favicon;
	}

}
