/*
 * Renders a 1-based range of PDF pages to JPEG files and returns their paths in page order. Each
 * call opens a new MuPDFCore on the stored path, authenticates when PdfInfo says a password is
 * needed, renders each page at a scale that fits the patch limits, rotates pages whose orientation
 * differs from the first page's, and saves them as name_page.jpg. The core and cookie live in
 * fields only for the call and are released afterwards.
 */
package com.velralio.smartprint.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.artifex.mupdfdemo.MuPDFCore;
import com.velralio.smartprint.widget.PdfInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDFファイル変換クラス
 */
public class PDFConvertWrap {

	private static final Logger logger = LoggerFactory
			.getLogger(PDFConvertWrap.class);

	/**
	 * Upper bounds in pixels for the shorter (X) and longer (Y) side of a rendered page, applied
	 * by getScale.
	 */
	private static final float MAX_PATCH_X = 2340f;

	private static final float MAX_PATCH_Y = 3308f;

	private MuPDFCore mCore = null;

	private Context mContext = null;

	private String mFilePath = null;

	private String mNoExtensionFileName = null;

	private MuPDFCore.Cookie mCookie = null;

	private static String TAG = "PDFConvertWrap";

	private static final int ROTATE_LEFT = 270;

	private static final int ROTATE_RIGHT = 90;

	public PDFConvertWrap(String aFilePath, Context aContext) {

		mFilePath = aFilePath;
		mContext = aContext;

		// 拡張子なしファイル名を保持します。
		int start = aFilePath.lastIndexOf('/');
		// Example: /dir/report.pdf gives report. A dot before the last slash, or none at all,
		// keeps the name up to its end; a path with no slash is kept whole, extension included.
		int end = aFilePath.lastIndexOf('.');
		if (end <= start) {
			end = aFilePath.length();
		}

		if (-1 != start) {
			mNoExtensionFileName = new String(aFilePath.substring(start + 1,
					end));
		} else {
			mNoExtensionFileName = new String(aFilePath);
		}
	}

	public String[] convertPdfToJpg(String aOutPath, int startPage, int endPage, PdfInfo pdfInfo) {
		logger.trace("convertPdfToJpg(String, String, int, int) - start");
		File outDir = new File(aOutPath);
		if (!outDir.exists()) {
			outDir.mkdir();
		}

		String[] result = null;

		try {
			mCore = new MuPDFCore(mContext, mFilePath);
			if (null != mCore) {
				mCookie = mCore.new Cookie();
			}
		} catch (Exception e) {
			return result;
		}

		if (mCore == null) {// コアピアの生成に失敗したときは、NULLを返す
			result = null;
		} else if (pdfInfo.isNeedPasswordPdf() && (!authenticatePassword(pdfInfo.getPassword()))) {
			// 認証に失敗したとき NULLを返す
			destroyMuPDFCore();
		    result = null;
		} else if (mCore.countPages() == 0) {// パス取得時点で何もドキュメントにページがない場合、NULLを返す
			destroyMuPDFCore();
			result = null;
		} else {// 変換処理に入る
			int index = 0;
			// startPage and endPage are 1-based and inclusive, while MuPDF pages are 0-based:
			// startPage 2 and endPage 4 give an array of 3 and render indexes 1 to 3.
			result = new String[endPage - startPage + 1];
			int StartPageOrientation = pdfInfo.getOrientation(startPage);
			try {
			for (int i = startPage - 1; i < (endPage); i++) {
				Bitmap bmp = null;
				String file = null;
				PointF size = getPageSize(i); // サイズ取得
				float scale = getScale((int) size.x, (int) size.y); // スケール取得

				do {
					bmp = Bitmap.createBitmap((int) (size.x * scale), (int) (size.y * scale),
							Bitmap.Config.ARGB_8888);

					// ページ描画
					mCore.drawPage(bmp, i, (int) (size.x * scale),
							(int) (size.y * scale), 0, 0,
							(int) (size.x * scale), (int) (size.y * scale),
							mCookie);

					// 開始ページと向きが異なるページは回転させる
					if(pdfInfo.getOrientation(i+1) != StartPageOrientation){
						// An orientation of 1 on the start page rotates by 270 degrees, any other
						// value by 90.
						bmp = rotateBitmap(bmp, ((1 == StartPageOrientation) ? ROTATE_LEFT : ROTATE_RIGHT));
					}

					// The loop repeats only when rotateBitmap returned null after running out of
					// memory, retrying 0.1 smaller until the scale reaches zero.
					scale -= 0.1;
				} while (0 < scale && bmp == null);

				// 画像保存（パスリストに連結）
				file = saveBitmap(bmp, i+1, outDir);
				// saveBitmap returns null on an IOException, so that slot of the result holds
				// null.
				result[index++] = file;
			}
			} finally {
				// Runs even when rendering throws, releasing the native core and cookie.
				destroyMuPDFCore();
			}
			logger.trace("convertPdfToJpg(String, String, int, int) - end");
		}
		return result;
	}

	private boolean authenticatePassword(String password) {
		return (mCore.needsPassword()) ? mCore.authenticatePassword(password) : true;
	}

	private void destroyMuPDFCore() {
		if (mCore != null) {
			mCore.onDestroy();
			mCore = null;
		}
		if (mCookie != null) {
			mCookie.destroy();
			mCookie = null;
		}
	}

	/**
	 * Bitmapを指定角度回転させる
	 * @param bitmap
	 * @param degree
	 * @return 回転後のBitmap（メモリ不足時はnull）
	 */
	private Bitmap rotateBitmap(Bitmap bitmap, int degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate((float) degree);

		try {
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
			// On OutOfMemoryError null is returned; any other Error leaves the original bitmap to
			// be returned.
			bitmap = null;
		} catch (Error e) {
			// その他のエラー時は元のBitmapを返す
		}
		return bitmap;
	}

	/**
	 * 画像保存
	 *
	 * @param mBitmap
	 * @param PageNo
	 * @param aOutDir
	 * @return 保存したファイルのパス
	 */
	private String saveBitmap(Bitmap mBitmap, int PageNo, File aOutDir) {
		logger.trace("saveBitmap(Bitmap, int, File) - start");
		String jpegPath = null;
		try {
			File file = new File(aOutDir, mNoExtensionFileName + "_" + PageNo
					+ ".jpg");
			FileOutputStream fos = new FileOutputStream(file);
			// JPEG at quality 100; a file with the same name and page number is overwritten.
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();

			jpegPath = file.getPath();
		} catch (IOException e) {
			return null;
		}
		logger.trace("saveBitmap(Bitmap, int, File) - end");
		return jpegPath;

	}

	/**
	 * ページのサイズ取得
	 *
	 * @param aPageNo
	 * @return PointF ページのPointサイズ
	 */
	private PointF getPageSize(int aPageNo) {
		logger.trace("getPageSize(int) - start");
		PointF result = mCore.getPageSize(aPageNo);
		logger.trace("getPageSize(int) - end");
		return result;
	}

	/**
	 * スケール値取得
	 *
	 * <pre>
	 * スケール値を画質優先で算出します。
	 * </pre>
	 *
	 * @param aPageWidth
	 *            ページの幅
	 * @param aPageHeight
	 *            ページの高さ
	 * @return float スケール値
	 */
	private float getScale(int aPageWidth, int aPageHeight) {
		logger.trace("getScale(int, int) - start");
		float result = 1.0f;
		int min = 0;
		int max = 0;

		// 大きい値、小さい値を認識
		if (aPageWidth > aPageHeight) {
			min = aPageHeight;
			max = aPageWidth;
		} else {
			min = aPageWidth;
			max = aPageHeight;
		}

		// Pages within both limits keep scale 1. Example: 3000 x 4000 gives 2340/3000 = 0.78 and
		// 3308/4000 = 0.827; the smaller, 0.78, is used, for a 2340 x 3120 bitmap. A 4000 x 3000
		// page gets the same scale.
		if (min > MAX_PATCH_X || max > MAX_PATCH_Y) {
			float tempX = MAX_PATCH_X / min;
			float tempY = MAX_PATCH_Y / max;

			if (tempY > tempX) {
				result = tempX;
			} else {
				result = tempY;
			}
		}
		logger.trace("getScale(int, int) - end");
		return result;
	}

}
