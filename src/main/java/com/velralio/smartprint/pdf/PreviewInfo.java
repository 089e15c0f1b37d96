/*
 * Mutable holder pairing a file path with a page number for preview.
 */
package com.velralio.smartprint.pdf;

public class PreviewInfo {
	/** プレビュー対象のファイルのパス */
	public String filePath = null;

	/** プレビュー対象のページ番号 */
	public int pageNo = 0;

}
