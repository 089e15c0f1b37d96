/*
 * Decodes image files into size-limited bitmaps for thumbnails and later frees them, all through
 * one eagerly created shared instance. getDrawable and getDrawableScanData first read only the
 * image bounds, then pick a power-of-two sample size aimed at a box of 170 or 32
 * density-independent pixels, and then decode. getSelectPhotoInfo wraps the 170 dp result in a
 * SelectPhotoInfo held in a field that all callers share. destroyImage and destroyList recycle
 * bitmaps or clear lists and then request garbage collection.
 */
package com.velralio.smartprint.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.LinkedList;
import java.util.List;

public class ThumbnailUtil {
    /**
     * Holds the last SelectPhotoInfo built by getSelectPhotoInfo; every caller of the singleton
     * shares it.
     */
    private SelectPhotoInfo info;
    private static ThumbnailUtil instance = new ThumbnailUtil();

    public static ThumbnailUtil getInstance() {
        return instance;
    }

    /**
     * Builds a new list on every call, so a caller may change it without affecting others; the
     * entries are upper-case.
     */
    public static LinkedList<String> getExtens() {
        LinkedList<String> extens = new LinkedList<String>();
        extens.add("JPEG");
        extens.add("JPG");
        extens.add("PNG");
        return extens;
    }

    /**
     * Gets the zoom ratio
     */
    public float getScale(int width, int height, Context context) {
        // Stays 1 when the image already fits the 100 dp box, or when reading the display metrics
        // throws, because the catch swallows the exception.
        float scale = 1;
        try {
            float density = context.getResources().getDisplayMetrics().density;
            // Converts 100 dp to pixels, rounded to the nearest pixel; at density 2 this gives
            // 200.
            int screenw = (int) (100.0f * density + 0.5f);
            int screenh = (int) (100.0f * density + 0.5f);

            if (screenw < width || screenh < height) {
                float scale_width = (float) screenw / (float) width;
                float scale_height = (float) screenw / (float) height;
                // Takes the smaller ratio so that both sides fit; for an 800 by 400 image at
                // density 2 the ratios are 0.25 and 0.5, giving 0.25.
                if (scale_width < scale_height) {
                    scale = scale_width;
                } else {
                    scale = scale_height;
                }
            }
        } catch (Exception ignore) {
        }
        return scale;
    }

    public Bitmap getDrawable(String imagePath, Context context) {
        Bitmap bm = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Decode bounds only to read the image size
            opts.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this fills outWidth and outHeight without allocating
            // any pixels.
            BitmapFactory.decodeFile(imagePath, opts);

            int w = opts.outWidth, h = opts.outHeight;
            float density = context.getResources().getDisplayMetrics().density;
            int screenw = (int) (170.0f * density + 0.5f);
            int screenh = (int) (170.0f * density + 0.5f);

            // Power-of-two sample size
            int scale = 1;
            if (screenw < w || screenh < h) {
                // unify the width or height scale
                scale = (int) Math.round(Math.log(screenw / (double) Math.max(w, h)) / Math.log(0.5));
                scale = (int) Math.pow(2.0, scale);
            }

            // Decode the actual bitmap data
            opts.inJustDecodeBounds = false;
            // The same options object is reused, so inJustDecodeBounds must be cleared first or
            // the second call would again read only the bounds.
            opts.inSampleSize = scale;
            // Modified to both out of memory error handling
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            bm = BitmapFactory.decodeFile(imagePath, opts);
        } catch (OutOfMemoryError ignore) {
        }
        // Null when decoding fails or runs out of memory; other throwables, such as from a null
        // context, are not caught here.
        return bm;
    }
    

	public Bitmap getDrawableScanData(String imagePath, Context context) {
		Bitmap bm = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Decode bounds only to read the image size
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, opts);

			int w = opts.outWidth, h = opts.outHeight;
			float density = context.getResources().getDisplayMetrics().density;
			// Same sampling as getDrawable, but aimed at a 32 dp box, which gives much smaller
			// bitmaps.
			int screenw = (int) (32.0f * density + 0.5f);
			int screenh = (int) (32.0f * density + 0.5f);

			// Power-of-two sample size
			int scale = 1;
			if (screenw < w || screenh < h) {
				// unify the width or height scale
				scale = (int) Math.round(Math.log(screenw/(double)Math.max(w, h)) / Math.log(0.5));
				scale = (int) Math.pow(2.0, scale);
			}

			// Decode the actual bitmap data
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = scale;
			// Modified to both out of memory error handling
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			bm = BitmapFactory.decodeFile(imagePath, opts);
		} catch (OutOfMemoryError e) {
		}
		return bm;
	}
    

    /**
     * Get the picture corresponding object
     */
    public SelectPhotoInfo getSelectPhotoInfo(String path, Context context) {
        // For a null or empty path no new object is built, and the info from the previous call is
        // returned, or null if there was none.
        if (!"".equals(path) && path != null) {
            info = new SelectPhotoInfo();
            info.photo = getDrawable(path, context);
            info.choice = 4;
        }
        return info;
    }

    /**
     * Release the image memory resources
     */
    public void destroyImage(List<SelectPhotoInfo> list) {
        // Recycles each bitmap and nulls its reference, so the same list can be passed again
        // without recycling twice; a null list throws.
        if (list.size() > 0) {
            for (SelectPhotoInfo info : list) {
                if (info.photo != null) {
                    info.photo.recycle();
                    info.photo = null;
                }
            }
            System.gc();
        }
    }

    /**
     * Clear the given lists
     */
    public void destroyList(List... list) {
        // Empties each non-null list in place and skips null entries.
        if (list.length > 0) {
            for (List list2 : list) {
                if (list2 != null) {
                    list2.clear();
                }
            }
            System.gc();
        }
    } 

    public static class SelectPhotoInfo {
        public Bitmap photo;
        public int choice;
    }
}
