/*
 * Tiles a run of image files into combined JPEGs through the native bmpSplice library. Before the
 * first call, the caller sets the static fields: the canvas size (bmpWidth, bmpHeight), the tile
 * size (width, height), the grid of widthTimes columns by heightTimes rows, and the total count
 * length. Then splice(i, filename) is called for i = 0, 1, 2 and so on in order, because the
 * canvas is initialised at the first slot of each grid and saved at its last.
 */
package com.velralio.smartprint.util;

import com.velralio.smartprint.cnst.Const;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpliceJpgs {
    private static final Logger logger = LoggerFactory.getLogger(SpliceJpgs.class);

    static {
        System.loadLibrary("bmpSplice");
    }

    public static int bmpWidth;
    public static int bmpHeight;
    public static int width;
    public static int height;
    public static int widthTimes;
    public static int heightTimes;
    public static int length;

    public static native int init(int width, int height);
    public static native int splice(String filename, int start_x, int start_y, int end_x, int end_y);
    public static native int save(String filename);

    public static String splice(int i, String filename) {
        logger.trace("splice(int, String) - start");
        String spliceFilename = "";
        // With n = widthTimes * heightTimes, i mod n is the slot on the current sheet. Take 2
        // columns by 2 rows, 100 by 150 tiles on a 250 by 300 canvas: i = 5 is slot 1, column 1,
        // row 0, so x runs from 100 to 250 (the last column stretches to bmpWidth) and y from 0 to
        // 150.
        if (i % (heightTimes * widthTimes) == 0) {
            init(bmpWidth, bmpHeight);
        }
        int start_x = (i % widthTimes) * width;
        int lineNumber = (i % (heightTimes * widthTimes)) / widthTimes;
        int mRow = (int) Math.floor(lineNumber);
        int start_y = mRow * height;
        int end_x;
        if (((i + 1) % (widthTimes)) == 0) {
            end_x = bmpWidth;
        } else {
            end_x = start_x + width;
        }
        int end_y;
        // A slot at or after the first slot of the last row is in the last row, which stretches
        // down to bmpHeight.
        if ((i % (heightTimes * widthTimes)) - ((heightTimes - 1) * widthTimes) >= 0) {
            end_y = bmpHeight;
        } else {
            end_y = start_y + height;
        }
        logger.info("i = " + i + ", start_x = " + start_x + ", start_y = " + start_y + ", end_x = " + end_x + ", end_y = " + end_y);
        splice(filename, start_x, start_y, end_x, end_y);
        File dir = new File(Const.TEMP_FILE_RELATIVE_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // A full sheet is saved as spliceK.jpg, where K counts sheets from 1. A partial last
        // sheet, at i == length - 1, takes the next number. With n = 4 and length = 6, i = 3 saves
        // splice1.jpg and i = 5 saves splice2.jpg. Calls that do not finish a sheet return an
        // empty string.
        if ((i + 1) % (heightTimes * widthTimes) == 0) {
            spliceFilename = dir.getPath() + "/splice" + ((i + 1) / (heightTimes * widthTimes)) + ".jpg";
            save(spliceFilename);
        } else if (i == length - 1) {
            spliceFilename = dir.getPath() + "/splice" + ((i + 1) / (heightTimes * widthTimes) + 1) + ".jpg";
            save(spliceFilename);
        }
        logger.trace("splice(int, String) - end");
        return spliceFilename;
    }
}
