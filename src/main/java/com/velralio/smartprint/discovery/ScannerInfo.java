/*
 * Gathers one scanner's capability figures for an IP address into an object whose fields are only
 * written inside create. create first asks SnmpUtil whether scanning is supported. It then reads
 * three integer-keyed maps (reference positions, maximum widths, maximum heights) and copies
 * chosen entries into fields, and finally asks about auto detection. Every numeric field starts at
 * -1 and keeps it whenever its map is null or lacks the key, so callers must treat -1 as "not
 * reported". The private constructor leaves create as the only way to get an instance.
 */
package com.velralio.smartprint.discovery;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScannerInfo {

    private static final Logger logger = LoggerFactory.getLogger(ScannerInfo.class);
    /**
     * Keys into the map from walkScanTblHorizonValues, used as they stand.
     */
    private static final int READ_AREA_LEFT = 2;
    private static final int READ_AREA_RIGHT = 3;
    /**
     * Keys into the width and height maps; each width key has a height counterpart with the same
     * number, so one key value is looked up in two different maps.
     */
    private static final int ADF_HORIZONTAL_MAX_SIZE_BW = 101;
    private static final int ADF_HORIZONTAL_MAX_SIZE_COLOR = 102;
    private static final int ADF_VERTICAL_MAX_SIZE_BW = 101;
    private static final int ADF_VERTICAL_MAX_SIZE_COLOR = 102;
    private static final int ADF_DUPLEX_HORIZONTAL_MAX_SIZE_BW = 201;
    private static final int ADF_DUPLEX_HORIZONTAL_MAX_SIZE_COLOR = 202;
    private static final int ADF_DUPLEX_VERTICAL_MAX_SIZE_BW = 201;
    private static final int ADF_DUPLEX_VERTICAL_MAX_SIZE_COLOR = 202;
    private static final int GLASS_HORIZONTAL_MAX_SIZE_BW = 303;
    private static final int GLASS_HORIZONTAL_MAX_SIZE_COLOR = 306;
    private static final int GLASS_VERTICAL_MAX_SIZE_BW = 303;
    private static final int GLASS_VERTICAL_MAX_SIZE_COLOR = 306;
    /**
     * Secondary keys, used only when the primary glass key (303 or 306) is missing from a map.
     */
    private static final int GLASS_HORIZONTAL_MAX_SIZE_BW_MONO = 11;
    private static final int GLASS_HORIZONTAL_MAX_SIZE_BW_COLOR = 12;
    private static final int GLASS_VERTICAL_MAX_SIZE_BW_MONO = 11;
    private static final int GLASS_VERTICAL_MAX_SIZE_BW_COLOR = 12;

    /**
     * Stays false, and every other field keeps its default, when the support check fails.
     */
    private boolean mIsSupported = false;
    /**
     * -1 marks a value the device did not report; a field stays -1 if its map is null or has no
     * entry for its key.
     */
    private int mReadAreaReferPosiAdfFace = -1;
    private int mReadAreaReferPosiAdfBack = -1;
    private int mMaxBwGlassWidth = -1;
    private int mMaxBwGlassHeight = -1;
    private int mMaxColorGlassWidth = -1;
    private int mMaxColorGlassHeight = -1;
    private int mMaxBwAdfWidth = -1;
    private int mMaxBwAdfHeight = -1;
    private int mMaxColorAdfWidth = -1;
    private int mMaxColorAdfHeight = -1;
    private int mMaxBwAdfDuplexWidth = -1;
    private int mMaxBwAdfDuplexHeight = -1;
    private int mMaxColorAdfDuplexWidth = -1;
    private int mMaxColorAdfDuplexHeight = -1;
    private boolean mIsSupportedAutoDetection = false;

    /**
     * Private so that instances only come from create, which is the only code that fills the
     * fields.
     */
    private ScannerInfo() {
    }

    /**
     * Runs its queries in a fixed order and returns right after a failed support check. That
     * instance has isSupported false, every size at -1 and auto detection false. Each later query
     * is independent: a null map leaves only its own fields at -1.
     */
    static ScannerInfo create(String ip) {
        ScannerInfo scannerInfo = new ScannerInfo();
        if (!SnmpUtil.isScanSupported(ip)) {
            logger.info("not supported scanner");
            return scannerInfo;
        }
        scannerInfo.mIsSupported = true;
        // A null result skips both reference positions but does not stop the width, height and
        // auto detection queries.
        Map<Integer, Integer> positionMap = SnmpUtil.walkScanTblHorizonValues(ip);
        if (positionMap != null) {
            scannerInfo.mReadAreaReferPosiAdfFace = getValue(positionMap, READ_AREA_LEFT);
            scannerInfo.mReadAreaReferPosiAdfBack = getValue(positionMap, READ_AREA_RIGHT);
            logger.info("ReadAreaReferencePositionAdfFace : " + scannerInfo.mReadAreaReferPosiAdfFace);
            logger.info("ReadAreaReferencePositionAdfBack : " + scannerInfo.mReadAreaReferPosiAdfBack);
        }
        Map<Integer, Integer> maxWidthMap = SnmpUtil.walkScanTblMaxWidthValues(ip);
        if (maxWidthMap != null) {
            scannerInfo.mMaxBwGlassWidth = getValue(maxWidthMap, GLASS_HORIZONTAL_MAX_SIZE_BW);
            // Fallback: if key 303 is absent, key 11 is tried. For example, a map holding only
            // {11=216} gives 216, and a map with neither key leaves -1. The colour and height
            // lookups below follow the same pattern.
            if (scannerInfo.mMaxBwGlassWidth == -1) {
                scannerInfo.mMaxBwGlassWidth = getValue(maxWidthMap, GLASS_HORIZONTAL_MAX_SIZE_BW_MONO);
            }
            scannerInfo.mMaxColorGlassWidth = getValue(maxWidthMap, GLASS_HORIZONTAL_MAX_SIZE_COLOR);
            if (scannerInfo.mMaxColorGlassWidth == -1) {
                scannerInfo.mMaxColorGlassWidth = getValue(maxWidthMap, GLASS_HORIZONTAL_MAX_SIZE_BW_COLOR);
            }
            scannerInfo.mMaxBwAdfWidth = getValue(maxWidthMap, ADF_HORIZONTAL_MAX_SIZE_BW);
            scannerInfo.mMaxColorAdfWidth = getValue(maxWidthMap, ADF_HORIZONTAL_MAX_SIZE_COLOR);
            scannerInfo.mMaxBwAdfDuplexWidth = getValue(maxWidthMap, ADF_DUPLEX_HORIZONTAL_MAX_SIZE_BW);
            scannerInfo.mMaxColorAdfDuplexWidth = getValue(maxWidthMap, ADF_DUPLEX_HORIZONTAL_MAX_SIZE_COLOR);
            logger.info("MaxBwGlassWidth : " + scannerInfo.mMaxBwGlassWidth);
            logger.info("MaxColorGlassWidth : " + scannerInfo.mMaxColorGlassWidth);
            logger.info("MaxBwAdfWidth : " + scannerInfo.mMaxBwAdfWidth);
            logger.info("MaxColorAdfWidth : " + scannerInfo.mMaxColorAdfWidth);
            logger.info("MaxBwAdfDuplexWidth : " + scannerInfo.mMaxBwAdfDuplexWidth);
            logger.info("MaxColorAdfDuplexWidth : " + scannerInfo.mMaxColorAdfDuplexWidth);
        }
        Map<Integer, Integer> maxHeightMap = SnmpUtil.walkScanTblMaxHeightValues(ip);
        if (maxHeightMap != null) {
            scannerInfo.mMaxBwGlassHeight = getValue(maxHeightMap, GLASS_VERTICAL_MAX_SIZE_BW);
            if (scannerInfo.mMaxBwGlassHeight  == -1) {
                scannerInfo.mMaxBwGlassHeight = getValue(maxHeightMap, GLASS_VERTICAL_MAX_SIZE_BW_MONO);
            }
            scannerInfo.mMaxColorGlassHeight = getValue(maxHeightMap, GLASS_VERTICAL_MAX_SIZE_COLOR);
            if (scannerInfo.mMaxColorGlassHeight == -1) {
                scannerInfo.mMaxColorGlassHeight = getValue(maxHeightMap, GLASS_VERTICAL_MAX_SIZE_BW_COLOR);
            }
            scannerInfo.mMaxBwAdfHeight = getValue(maxHeightMap, ADF_VERTICAL_MAX_SIZE_BW);
            scannerInfo.mMaxColorAdfHeight = getValue(maxHeightMap, ADF_VERTICAL_MAX_SIZE_COLOR);
            scannerInfo.mMaxBwAdfDuplexHeight = getValue(maxHeightMap, ADF_DUPLEX_VERTICAL_MAX_SIZE_BW);
            scannerInfo.mMaxColorAdfDuplexHeight = getValue(maxHeightMap, ADF_DUPLEX_VERTICAL_MAX_SIZE_COLOR);
            logger.info("MaxBwGlassHeight : " + scannerInfo.mMaxBwGlassHeight);
            logger.info("MaxColorGlassHeight : " + scannerInfo.mMaxColorGlassHeight);
            logger.info("MaxBwAdfHeight : " + scannerInfo.mMaxBwAdfHeight);
            logger.info("MaxColorAdfHeight : " + scannerInfo.mMaxColorAdfHeight);
            logger.info("MaxBwAdfDuplexHeight : " + scannerInfo.mMaxBwAdfDuplexHeight);
            logger.info("MaxColorAdfDuplexHeight : " + scannerInfo.mMaxColorAdfDuplexHeight);
        }
        // Queried even when all three maps were null, so this flag depends only on its own query.
        scannerInfo.mIsSupportedAutoDetection = SnmpUtil.isSupportAutoDetect(ip);
        logger.info("SupportedAutoDetection : " + scannerInfo.mIsSupportedAutoDetection);
        return scannerInfo;
    }

    /**
     * Checks containsKey first so that a missing key yields -1 instead of a null from get.
     */
    private static int getValue(Map<Integer, Integer> map, int key) {
        return (map.containsKey(key) ? map.get(key) : -1);
    }

    boolean isSupported() {
        return mIsSupported;
    }

    /**
     * Both reference positions are -1 when the position map was null or lacked the key.
     */
    int getReadAreaReferPosiAdfBack() {
        return mReadAreaReferPosiAdfBack;
    }

    int getReadAreaReferPosiAdfFace() {
        return mReadAreaReferPosiAdfFace;
    }

    /**
     * Each size getter returns -1 when the device did not report that value, so check for -1
     * before using it as a dimension.
     */
    int getMaxBwGlassWidth() {
        return mMaxBwGlassWidth;
    }

    int getMaxBwGlassHeight() {
        return mMaxBwGlassHeight;
    }

    int getMaxColorGlassWidth() {
        return mMaxColorGlassWidth;
    }

    int getMaxColorGlassHeight() {
        return mMaxColorGlassHeight;
    }

    int getMaxBwAdfWidth() {
        return mMaxBwAdfWidth;
    }

    int getMaxBwAdfHeight() {
        return mMaxBwAdfHeight;
    }

    int getMaxColorAdfWidth() {
        return mMaxColorAdfWidth;
    }

    int getMaxColorAdfHeight() {
        return mMaxColorAdfHeight;
    }

    int getMaxBwAdfDuplexWidth() {
        return mMaxBwAdfDuplexWidth;
    }

    int getMaxBwAdfDuplexHeight() {
        return mMaxBwAdfDuplexHeight;
    }

    int getMaxColorAdfDuplexWidth() {
        return mMaxColorAdfDuplexWidth;
    }

    int getMaxColorAdfDuplexHeight() {
        return mMaxColorAdfDuplexHeight;
    }

    boolean isSupportedAutoDetection() {
        return mIsSupportedAutoDetection;
    }
}
