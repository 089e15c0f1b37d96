/*
 * Maps a path to a FileType by its last dot-separated name part, and a FileType to a MIME type
 * string. Paths that are not regular files, including directories and missing paths, count as
 * FOLDER. Extensions are matched without regard to case; unmatched extensions give UNKNOWN, which
 * is then treated as JPEG content.
 */
package com.velralio.smartprint.util;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ファイルに関するユーティリティクラス
 */
public final class FileUtil {

	/**
	 * Keys are lower-case because getFileType lower-cases the extension before looking it up.
	 */
	private static final Map<String, FileType> SUFFIX_MAP = new HashMap<String, FileType>() {
		{
			put("pdf", FileType.PDF);
			put("jpg", FileType.JPEG);
			put("jpeg", FileType.JPEG);
			put("png", FileType.PNG);
		}
	};

	public static final String CONTENT_TYPE_JPEG = "image/jpeg";
	public static final String CONTENT_TYPE_PDF = "application/pdf";
	public static final String CONTENT_TYPE_PNG = "image/png";

	/**
	 * 呼び出せないようにコンストラクタをprivateにする
	 */
	private FileUtil() {
	}

	/**
	 * パスからファイルの種類を取得する
	 *
	 * @param path パス
	 * @return ファイルの種類
	 */
	public static FileType getFileType(String path) {

		FileType fileType = FileType.FOLDER;
		File file = new File(path);

		// For example, "scan.PDF" splits to "PDF", which becomes "pdf" and maps to PDF. "a.tar.gz"
		// gives "gz" and so UNKNOWN. A name with no dot uses the whole name as the extension.
		if (file.isFile()) {
			String[] nameSplit = file.getName().split("\\.");
			fileType = SUFFIX_MAP.get(nameSplit[nameSplit.length - 1].toLowerCase());
			if (fileType == null) {
				fileType = FileType.UNKNOWN;
			}
		}

		return fileType;
	}

	/**
	 * ファイルの種類からContent Typeを取得する
	 *
	 * @param fileType ファイルの種類
	 * @return Content Type
	 */
	public static String getMimeType(FileType fileType) {

		// UNKNOWN maps to the JPEG type; FOLDER has no entry, so it returns null.
		LinkedHashMap<FileType, String> mimeTypeMap = new LinkedHashMap<FileType, String>() {
			{
				put(FileType.JPEG, CONTENT_TYPE_JPEG);
				put(FileType.PDF, CONTENT_TYPE_PDF);
				put(FileType.PNG, CONTENT_TYPE_PNG);
				put(FileType.UNKNOWN, CONTENT_TYPE_JPEG);
			};
		};

		return mimeTypeMap.get(fileType);
	}
}
