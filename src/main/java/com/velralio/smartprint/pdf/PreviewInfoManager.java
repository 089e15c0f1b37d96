/*
 * Builds the preview page list for a PDF file. PdfFileUtil supplies the page count, and one
 * PreviewInfo is created for each page. Each entry records the file path and a zero-based page
 * number.
 */
package com.velralio.smartprint.pdf;

import android.content.Context;

import com.velralio.smartprint.util.PdfFileUtil;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * プレビュー情報を管理するクラスです。
 */
public class PreviewInfoManager {
    private static final Logger logger = LoggerFactory.getLogger(
            PreviewInfoManager.class);

    /**
     * プレビュー情報のリストを生成する。
     * @param filePath 生成対象となるPDFファイルパス
     * @param context Context
     * @return プレビュー情報のリスト / 失敗時はnull
     */
    public static ArrayList<PreviewInfo> createPreviewInfoList(String filePath, Context context) {
        logger.trace("createPreviewInfoList(String, Context) - start");

        // The list starts as null so that any exception leaves a null result. A caller can
        // therefore tell failure (null) from a document with no pages (empty list).
        ArrayList<PreviewInfo> previewInfoList = null;
        try {
            previewInfoList = new ArrayList<PreviewInfo>();
            // ページ数だけPreviewInfoを生成
            PdfFileUtil pdfFileUtil = PdfFileUtil.getInstance();
            int pageNum = pdfFileUtil.getPageNum(filePath, context);
            // When getPageNum returns 0 or a negative value, the loop never runs and the list
            // comes back empty. A 3-page file gives pageNo 0, 1 and 2.
            for (int i = 0; i < pageNum; i++) {
                PreviewInfo info = new PreviewInfo();
                info.filePath = filePath;
                info.pageNo = i;
                previewInfoList.add(info);
            }
        } catch (Exception e) {
            logger.warn("createPreviewInfoList(String, Context)", e);
            previewInfoList = null;
        }

        logger.trace("createPreviewInfoList(String, Context) - end");

        return previewInfoList;
    }
}
