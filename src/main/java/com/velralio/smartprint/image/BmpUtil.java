package com.velralio.smartprint.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files for the converter, which takes ARGB_8888 bitmaps.
 */
public class BmpUtil {

	/**
	 * @return the decoded bitmap, or null if the file cannot be decoded
	 */
	public static Bitmap decodeFileARGB8888(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap != null && bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
		return bitmap;
	}
}
