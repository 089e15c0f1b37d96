/*
 * Converts scanner read-size and paper-placement codes into paper dimensions, first in millimetres
 * and then in dots at a given resolution, and saves or clears the selected scanner's details in
 * SharedPreferences. The two private single-argument lookups hold the size tables. The public
 * width and height methods pick one table or the other depending on whether the sheet lies on its
 * long or short edge. The dot methods scale that millimetre figure by the resolution. Unknown size
 * or placement codes end in an IllegalArgumentException, while the two mixed-size codes give zero.
 */
package com.velralio.smartprint.scan;

import android.content.SharedPreferences;

import com.velralio.smartprint.print.DeviceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanUtil {
	private static final Logger logger = LoggerFactory.getLogger(ScanUtil.class);

	public static final int SCAN_PAPERFACE_SLIDE = 0;
	public static final int SCAN_PAPERFACE_TWOSIDE_LR = 1;
	public static final int SCAN_PAPERFACE_TWOSIDE_TD = 2;

	/**
	 * Read-size codes taken by the size lookups. NO_MIXED and MIXED map to 0 mm in both
	 * directions, so every size derived from them, in mm or dots, is 0. Any code outside 0 to 10
	 * throws.
	 */
	public static final int SCAN_READSIZE_NO_MIXED = 0;
	public static final int SCAN_READSIZE_MIXED = 1;
	public static final int SCAN_READSIZE_A4 = 2;
	public static final int SCAN_READSIZE_A5 = 3;
	public static final int SCAN_READSIZE_A3 = 4;
	public static final int SCAN_READSIZE_B4 = 5;
	public static final int SCAN_READSIZE_B5 = 6;
	public static final int SCAN_READSIZE_HALFLETTER = 7;
	public static final int SCAN_READSIZE_LETTER = 8;
	public static final int SCAN_READSIZE_DOUBLELETTER = 9;
	public static final int SCAN_READSIZE_LEGAL = 10;

	/**
	 * Placement codes. LONG reads the long-side table as the width; SHORT swaps the two tables so
	 * the long side becomes the height.
	 */
	public static final int SCAN_PAPERLOCATION_LONG = 0;
	public static final int SCAN_PAPERLOCATION_SHORT = 1;

	/**
	 * Color codes start at 1, not at 0 like the other code groups here.
	 */
	public static final int SCAN_COLOR_BW = 1;
	public static final int SCAN_COLOR_COLOR = 2;

	public static final int SCAN_PAPERPOSITION_GLASS = 0;
	public static final int SCAN_PAPERPOSITION_ADF = 1;

	/**
	 * Returns the shorter side of the sheet in millimetres, for example 210 for A4. LETTER and
	 * LEGAL both return the 216 held in heightMm; the other sizes return literals.
	 */
	private static float getHeigthMM(final int readSize) {
		logger.trace("getHeigthMM(int) - start");

		float heightMm = 216.0f;
		if (readSize == SCAN_READSIZE_A3) {
			// [A3]
			logger.trace("getHeigthMM(int) - end");
			return 297.0f;
		} else if (readSize == SCAN_READSIZE_A4) {
			// [A4]
			logger.trace("getHeigthMM(int) - end");
			return 210.0f;
		} else if (readSize == SCAN_READSIZE_A5) {
			// [A5]
			logger.trace("getHeigthMM(int) - end");
			return 148.0f;
		} else if (readSize == SCAN_READSIZE_B4) {
			// [B4]
			logger.trace("getHeigthMM(int) - end");
			return 257.0f;
		} else if (readSize == SCAN_READSIZE_B5) {
			// [B5]
			logger.trace("getHeigthMM(int) - end");
			return 182.0f;
		} else if (readSize == SCAN_READSIZE_LETTER) {
			// [LETTER]
			logger.trace("getHeigthMM(int) - end");
			return heightMm;
		} else if (readSize == SCAN_READSIZE_LEGAL) {
			// [LEGAL]
			logger.trace("getHeigthMM(int) - end");
			return heightMm;
		} else if (readSize == SCAN_READSIZE_HALFLETTER) {
			// [HALF LETTER]
			logger.trace("getHeigthMM(int) - end");
			return 140.0f;
		} else if (readSize == SCAN_READSIZE_DOUBLELETTER) {
			// [DOUBLE LETTER]
			logger.trace("getHeigthMM(int) - end");
			return 279.0f;
		} else if (readSize == SCAN_READSIZE_NO_MIXED
				|| readSize == SCAN_READSIZE_MIXED) {
			// [その他]
			logger.trace("getHeigthMM(int) - end");
			return 0.0f;
		}
		// Reached only for codes outside the table, such as 11 or -1; the exception carries no
		// message.
		throw new IllegalArgumentException();
	}

	/**
	 * Returns the longer side in millimetres, so for A4 this method and getHeigthMM(int) give the
	 * pair 297 by 210.
	 */
	private static float getWidthMM(int readSize) {
		logger.trace("getWidthMM(int) - start");

		float widthMm;
		if (readSize == SCAN_READSIZE_A3) {
			// [A3]
			logger.trace("getWidthMM(int) - end");
			widthMm = 420;
		} else if (readSize == SCAN_READSIZE_A4) {
			// [A4]
			logger.trace("getWidthMM(int) - end");
			widthMm = 297;
		} else if (readSize == SCAN_READSIZE_A5) {
			// [A5]
			logger.trace("getWidthMM(int) - end");
			widthMm = 210;
		} else if (readSize == SCAN_READSIZE_B4) {
			// [B4]
			logger.trace("getWidthMM(int) - end");
			widthMm = 364;
		} else if (readSize == SCAN_READSIZE_B5) {
			// [B5]
			logger.trace("getWidthMM(int) - end");
			widthMm = 257;
		} else if (readSize == SCAN_READSIZE_LETTER) {
			// [LETTER]
			logger.trace("getWidthMM(int) - end");
			widthMm = 279;
		} else if (readSize == SCAN_READSIZE_LEGAL) {
			// [LEGAL]
			logger.trace("getWidthMM(int) - end");
			widthMm = 356;
		} else if (readSize == SCAN_READSIZE_HALFLETTER) {
			// [HALF LETTER]
			logger.trace("getWidthMM(int) - end");
			widthMm = 216;
		} else if (readSize == SCAN_READSIZE_DOUBLELETTER) {
			// [DOUBLE LETTER]
			logger.trace("getWidthMM(int) - end");
			widthMm = 432;
		} else if (readSize == SCAN_READSIZE_NO_MIXED || readSize == SCAN_READSIZE_MIXED ) {
			// [その他]
			logger.trace("getWidthMM(int) - end");
			widthMm = 0;
		} else {
			throw new IllegalArgumentException();
		}
		return widthMm;
	}

	/**
	 * Width in whole millimetres for a placement: A4 gives 297 for LONG and 210 for SHORT. The
	 * cast truncates, which loses nothing because every table value is whole.
	 */
	public static int getWidthMM(int paperLocation, int readSize) {
		logger.trace("getWidthMM(int, int) - start");

		if (paperLocation == SCAN_PAPERLOCATION_LONG) {
			// [長辺置き]
			int returnint = (int) getWidthMM(readSize);
			logger.trace("getWidthMM(int, int) - end");
			return returnint;
		} else if (paperLocation == SCAN_PAPERLOCATION_SHORT) {
			// [短辺置き]
			int returnint = (int) getHeigthMM(readSize);
			logger.trace("getWidthMM(int, int) - end");
			return returnint;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Same as getWidthMM(int, int) with the tables swapped, so A4 gives 210 for LONG and 297 for
	 * SHORT; for each size the two methods describe the same sheet rotated.
	 */
	public static int getHeigthMM(int paperLocation, int readSize) {
		logger.trace("getHeigthMM(int, int) - start");

		if (paperLocation == SCAN_PAPERLOCATION_LONG) {
			// [長辺置き]
			int returnint = (int) getHeigthMM(readSize);
			logger.trace("getHeigthMM(int, int) - end");
			return returnint;
		} else if (paperLocation == SCAN_PAPERLOCATION_SHORT) {
			// [短辺置き]
			int returnint = (int) getWidthMM(readSize);
			logger.trace("getHeigthMM(int, int) - end");
			return returnint;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Converts the chosen side from millimetres to dots, writing the division by 25.4 mm per inch
	 * as multiplying by 10 and dividing by 254.
	 */
	public static int getWidthDot(final int paperLocation,
			final int readSize, final int resolution) {
		logger.trace("getWidthDot(int, int, int) - start");

		float widthMM;
		if (paperLocation == SCAN_PAPERLOCATION_LONG) {
			// [長辺置き]
			widthMM = getWidthMM(readSize);
		} else if (paperLocation == SCAN_PAPERLOCATION_SHORT) {
			// [短辺置き]
			widthMM = getHeigthMM(readSize);
		} else {
			throw new IllegalArgumentException();
		}
		// Ceil rounds any fraction of a dot up, so the width never falls short of the paper.
		// Example: A4 LONG at 200 dpi is 200 * 297 * 10 / 254 = 2338.58, returned as 2339.
		int returnint = (int) Math.ceil(resolution * widthMM * 10f / 254f);
		logger.trace("getWidthDot(int, int, int) - end");
		return returnint;
	}

	/**
	 * Gets the height from getWidthDot for the opposite placement, since the height under one
	 * placement is the width under the other. Example: A4 LONG at 200 dpi uses 210 mm, and 200 *
	 * 2100 / 254 = 1653.54 gives 1654.
	 */
	public static int getHeightDot(final int paperLocation, final int readSize, final int resolution) {
		logger.trace("getHeightDot(int, int, int) - start");

		if (paperLocation == SCAN_PAPERLOCATION_LONG) {
			// [長辺置き]
			int returnint = getWidthDot(SCAN_PAPERLOCATION_SHORT, readSize, resolution);
			logger.trace("getHeightDot(int, int, int) - end");
			return returnint;
		} else if (paperLocation == SCAN_PAPERLOCATION_SHORT) {
			// [短辺置き]
			int returnint = getWidthDot(SCAN_PAPERLOCATION_LONG, readSize, resolution);
			logger.trace("getHeightDot(int, int, int) - end");
			return returnint;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Removes the stored scanner name, address, SSID, flag, horizon values and width limits in one
	 * edit. commit writes them to storage before returning, so this call blocks on the write.
	 */
	public static void clearScanner(SharedPreferences sp) {
		logger.trace("clearScanner(SharedPreferences) - start");

		SharedPreferences.Editor editor = sp.edit();
		editor.remove("scannerName");
		editor.remove("scannerIpAddress");
		editor.remove("scannerSSID");
		editor.remove("scannerFlag");
		editor.remove("scannerHorizonFace");
		editor.remove("scannerHorizonBack");
		editor.remove("scannerTblMaxWidthPlat");
		editor.remove("scannerTblMaxWidthColorPlat");
		editor.remove("scannerTblMaxWidthAdf");
		editor.remove("scannerTblMaxWidthColorAdf");
		editor.remove("scannerTblMaxWidthAdfDup");
		editor.remove("scannerTblMaxWidthColorAdfDup");
		editor.commit();
		logger.trace("clearScanner(SharedPreferences) - end");
	}

	/**
	 * Stores the device's name, address, SSID, scan flag, horizon values, and the width and height
	 * limits for glass, ADF and duplex ADF, each in multi and full-color variants. deviceInfo must
	 * not be null, because its fields are read directly.
	 */
	public static void setDefaultScanner(SharedPreferences sp, DeviceInfo deviceInfo) {
		logger.trace("setDefaultScanner(SharedPreferences, DeviceInfo) - start");

		SharedPreferences.Editor editor = sp.edit();
		editor.putString("scannerName", deviceInfo.name);
		editor.putString("scannerIpAddress", deviceInfo.ip);
		editor.putString("scannerSSID", deviceInfo.ssid);
		editor.putInt("scannerFlag", deviceInfo.scan_supported);
		editor.putInt("scannerHorizonFace", deviceInfo.horizon_face);
		editor.putInt("scannerHorizonBack", deviceInfo.horizon_back);
		editor.putInt("scannerTblMaxWidthPlat", deviceInfo.width_multi_platain);
		editor.putInt("scannerTblMaxWidthColorPlat", deviceInfo.width_full_color_platain);
		editor.putInt("scannerTblMaxWidthAdf", deviceInfo.width_multi_adf);
		editor.putInt("scannerTblMaxWidthColorAdf", deviceInfo.width_full_color_adf);
		editor.putInt("scannerTblMaxWidthAdfDup", deviceInfo.width_multi_adf_duplex);
		editor.putInt("scannerTblMaxWidthColorAdfDup", deviceInfo.width_full_adf_duplex);
		editor.putInt("scannerTblMaxHeightPlat", deviceInfo.height_multi_platain);
		editor.putInt("scannerTblMaxHeightColorPlat", deviceInfo.height_full_color_platain);
		editor.putInt("scannerTblMaxHeightAdf", deviceInfo.height_multi_adf);
		editor.putInt("scannerTblMaxHeightColorAdf", deviceInfo.height_full_color_adf);
		editor.putInt("scannerTblMaxHeightAdfDup", deviceInfo.height_multi_adf_duplex);
		editor.putInt("scannerTblMaxHeightColorAdfDup", deviceInfo.height_full_adf_duplex);
		editor.commit();
		logger.trace("setDefaultScanner(SharedPreferences, DeviceInfo) - end");
	}
}
