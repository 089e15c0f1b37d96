/*
 * Worker thread that turns the page shown by a WebManager into a list of JPEG files on disk and
 * reports that list to a Handler. It first asks the handler for one full-page capture and slices
 * it into page-high strips. If that yields nothing or throws, it asks for a zoom and instead
 * scrolls the view tile by tile, saving each screenshot and passing it to SpliceJpgs. Each step
 * that needs the view is requested by a message to the handler, after which the thread waits on
 * its own monitor. The values it reads after waking, picture and mBitmap, have public setters for
 * the other side to fill, and the final list goes out as the obj of a success or failure message.
 */
package com.velralio.smartprint.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.velralio.smartprint.activity.WebPageActivity;
import com.velralio.smartprint.cnst.Const;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetWebViewImgThread extends Thread {

	// 缩放动画时间
	private final static int ZOOM_ANIMATION_LENGTH = 500;
	private final static Logger logger = LoggerFactory
			.getLogger(GetWebViewImgThread.class);

	private Handler mHandler;
	private Message msg;
	private WebManager webManager;
	/**
	 * Latest screenshot, read after each wait in both capture paths; on API 18 and up
	 * capturCutPicture also recycles it once it has been sliced.
	 */
	private Bitmap mBitmap;
	/**
	 * Full-page picture read by capturCutPicture below API 18.
	 */
	private Picture picture;
	private File folder = null;
	private int zoomCount = 0;

	/**
	 * Output page size in pixels: the width equals the rendered content width, and the height is
	 * that width times 2340/1652, truncated.
	 */
	private float bmpWidth;
	private float bmpHeight;
	private int webViewWidth;
	private int webViewHeight;
	/**
	 * How many viewport-sized screenshots cover one output page across and down; length is the
	 * total number of screenshots the scroll loop plans to take.
	 */
	private int widthTimes;
	private int heightTimes;
	private int length;

	public GetWebViewImgThread(WebManager webManagerInfo, Handler handlerInfo) {
		webManager = webManagerInfo;
		mHandler = handlerInfo;
	}

	public Picture getPicture() {
		return picture;
	}

	public void setPicture(Picture pictureInfo) {
		picture = pictureInfo;
	}

	public Bitmap getmBitmap() {
		return mBitmap;
	}

	public void setmBitmap(Bitmap mBitmapInfo) {
		mBitmap = mBitmapInfo;
	}

	public int getZoomCount() {
		return zoomCount;
	}

	public void setZoomCount(int zoomCountInfo) {
		zoomCount = zoomCountInfo;
	}

	public void run() {
		logger.trace("run() - start");

		// The folder must be set before anything is saved, since saveBitmapToSDCard returns an
		// empty path while it is null.
		folder = new File(Const.TEMP_FILE_RELATIVE_PATH);
		DataManager.getInstance().deleteFiles(folder);
		if (!folder.exists()) {
			folder.mkdirs();
		}

		ArrayList<String> mImgList = new ArrayList<String>();
		// Both capture paths call wait(), which needs this object's monitor; holding it here for
		// the whole sequence avoids IllegalMonitorStateException.
		synchronized (this) {
			try {
				mImgList = capturCutPicture(mImgList);
				if (mImgList.isEmpty()) {
					mImgList = scrollCutPicture(mImgList);
				}
			} catch (OutOfMemoryError e) {
				logger.warn("run()", e);
				e.printStackTrace();
				mImgList.clear();
				mImgList = scrollCutPicture(mImgList);
			} catch (Exception e) {
				logger.warn("run()", e);
				e.printStackTrace();
				mImgList.clear();
				mImgList = scrollCutPicture(mImgList);
			}
		}
		msg = new Message();
		if (mImgList == null || mImgList.size() == 0) {
			msg.what = WebPageActivity.WHAT_GET_IMG_FAIL;
		} else {
			msg.what = WebPageActivity.WHAT_GET_IMG_SUCCESS;
		}
		// The list is sent even when it is empty, together with the failure code.
		msg.obj = mImgList;
		mHandler.sendMessage(msg);

		logger.trace("run() - end");
	}

	/**
	 * Writes bmp as a quality-100 JPEG named WebView_<nameNum>.jpg and returns its path. An empty
	 * string means nothing was saved, either because run has not set the folder yet or because of
	 * an IOException; an existing file of the same name is overwritten.
	 */
	private String saveBitmapToSDCard(Bitmap bmp, String nameNum) {
		logger.trace("saveBitmapToSDCard(Bitmap, String) - start");

		String imgPath = "";
		if (folder == null) {
			logger.trace("saveBitmapToSDCard(Bitmap, String) - end");
			return imgPath;
		}

		FileOutputStream out = null;
		try {
			File imageFile = new File(folder, "WebView_" + nameNum + ".jpg");
			imageFile.createNewFile();
			out = new FileOutputStream(imageFile);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			imgPath = imageFile.getPath();
		} catch (IOException e) {
			logger.warn("saveBitmapToSDCard(Bitmap, String)", e);
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					// Flush and close are tried separately so a failed flush still lets the stream
					// close.
					out.flush();
				} catch (IOException e) {
					logger.warn("saveBitmapToSDCard(Bitmap, String)", e);
					e.printStackTrace();
				}
				try {
					out.close();
				} catch (IOException e) {
					logger.warn("saveBitmapToSDCard(Bitmap, String)", e);
					e.printStackTrace();
				} catch (Exception e) {
					logger.warn("saveBitmapToSDCard(Bitmap, String)", e);
					e.printStackTrace();
				}
			}
		}

		logger.trace("saveBitmapToSDCard(Bitmap, String) - end");
		return imgPath;
	}

	/**
	 * Copies this thread's geometry into the static fields of SpliceJpgs; it has to run before the
	 * first SpliceJpgs.splice call in the tile loop.
	 */
	private void spliceInit() {
		logger.trace("spliceInit() - start");

		SpliceJpgs.widthTimes = widthTimes;
		SpliceJpgs.heightTimes = heightTimes;
		SpliceJpgs.width = webViewWidth;
		SpliceJpgs.height = webViewHeight;
		SpliceJpgs.bmpWidth = (int) bmpWidth;
		SpliceJpgs.bmpHeight = (int) bmpHeight;
		SpliceJpgs.length = length;

		logger.trace("spliceInit() - end");
	}

	/**
	 * Fallback path that screenshots the zoomed view one viewport at a time and returns the list
	 * holding whatever was added before any error.
	 */
	private ArrayList<String> scrollCutPicture(ArrayList<String> mImgList) {
		logger.trace("scrollCutPicture(ArrayList<String>) - start");

		try {
			mHandler.sendEmptyMessage(WebPageActivity.WHAT_ZOOM_WEBVIEW);
			this.wait();

			// Example: zoomCount 8 sleeps 4000 ms, zoomCount 5 sleeps 2500 ms, and 4 or fewer
			// sleeps a fixed 3000 ms.
			if (zoomCount > 4) {
				this.sleep(zoomCount * ZOOM_ANIMATION_LENGTH);
			} else {
				this.sleep(3000);
			}
			// The captured size times the current scale gives the content size in screen pixels,
			// the same unit as the viewport size.
			float scale = webManager.getScale();
			float htmlWidth = 0f;
			float htmlHeight = 0f;
			if (Build.VERSION.SDK_INT < 18) {
				Picture picture = webManager.capturePicture();
				if (picture == null) {
					logger.trace("scrollCutPicture(ArrayList<String>) - end");
					return mImgList;
				}
				htmlWidth = (float) picture.getWidth() * scale;
				htmlHeight = (float) picture.getHeight() * scale;
			} else {
				Bitmap bmp = webManager.draw();
				if (bmp == null) {
					logger.trace("scrollCutPicture(ArrayList<String>) - end");
					return mImgList;
				}
				htmlWidth = (float) bmp.getWidth() * scale;
				htmlHeight = (float) bmp.getHeight() * scale;
			}
			webViewWidth = webManager.getWidth();
			webViewHeight = webManager.getHeight();

			logger.info("webViewWidth : " + webViewWidth + ", webViewHeight : "
					+ webViewHeight + ", htmlWidth : " + htmlWidth
					+ ", htmlHeight : " + htmlHeight + ", scale : " + scale);

			// Example: content 1080 x 4000 in a 1080 x 1500 view gives bmpHeight 1529, widthTimes
			// 1 and heightTimes 2. The length is then 1*2*2 for two full pages, plus
			// 1*ceil(942/1500) for the 942-pixel remainder, which is 5 screenshots.
			bmpWidth = (int) htmlWidth;
			bmpHeight = (int) (bmpWidth * 2340 / 1652);
			widthTimes = (int) Math.ceil((bmpWidth / webViewWidth));
			heightTimes = (int) Math.ceil((bmpHeight / webViewHeight));
			length = widthTimes * heightTimes * (int) Math.floor(htmlHeight
					/ bmpHeight) + widthTimes
					* (int) Math.ceil(htmlHeight % bmpHeight / webViewHeight);
			logger.info("widthTimes : " + widthTimes + ", heightTimes : "
					+ heightTimes + ", bmpWidth : " + bmpWidth
					+ ", bmpHeight : " + bmpHeight + ", length : " + length);

			spliceInit();

			// Content left below the current viewport; the outer loop also stops after a row that
			// started with exactly zero remaining.
			float verticalRemain = htmlHeight
					- (webManager.getHeight() + webManager.getScrollY());
			logger.info("GetWebViewImgThread()::run() --> "
					+ "webView.getScale() = " + webManager.getScale()
					+ ", verticalRemain = " + verticalRemain);

			int verticalCount = 0;
			int count = 0;

			// The divisions in yy are integer divisions, so with the example numbers counts 0 to 4
			// give tops of 0, 1500, 1529, 3029 and 3058.
			do {
				float oldVerticalRemain = verticalRemain;
				float horizontalRemain = htmlWidth
						- (webManager.getWidth() + webManager.getScrollX());
				int horizontalCount = 0;
				// 上端位置: ページ単位の縦位置 + ページ内の行位置
				int yy = (int) (Math.floor(count
						/ (widthTimes * heightTimes))
						* bmpHeight + Math.floor(count
						% (widthTimes * heightTimes) / widthTimes)
						* webViewHeight);

				do {
					float oldHorizontalRemain = horizontalRemain;
					int xx = webViewWidth * horizontalCount;
					msg = new Message();
					msg.what = WebPageActivity.WHAT_WEBVIEW_SCROOL;
					msg.obj = new Point(xx, yy);
					mHandler.sendMessage(msg);
					this.wait();
					// After waking, the current mBitmap is saved as the screenshot for this point,
					// with the file named row_column.
					String filePath = saveBitmapToSDCard(mBitmap,
							verticalCount + "_" + horizontalCount);
					if (filePath != null && !filePath.equals("")) {
						// Only the path that SpliceJpgs.splice returns is added, so the list holds
						// its output and not the raw screenshots; a null or empty return adds
						// nothing.
						filePath = SpliceJpgs.splice(count, filePath);
						if (filePath != null && !filePath.equals("")) {
							mImgList.add(filePath);
						}
					}
					// count advances even when saving failed, which keeps yy and the splice index
					// in step with the planned tile order.
					++count;
					horizontalRemain = htmlWidth
							- (webViewWidth + webManager.getScrollX());
					// A row ends when a pass started with exactly 0 remaining, or when the
					// remaining width goes negative.
					if (oldHorizontalRemain == 0) {
						break;
					}
					++horizontalCount;
				} while (horizontalRemain >= 0);

				verticalRemain = htmlHeight
						- (webViewHeight + webManager.getScrollY());
				logger.info("GetWebViewImgThread()::run() --> "
						+ "verticalRemain = " + verticalRemain);
				if (oldVerticalRemain == 0) {
					break;
				}
				++verticalCount;
			} while (count < length);
		} catch (OutOfMemoryError e) {
			logger.warn("scrollCutPicture(ArrayList<String>)", e);
			e.printStackTrace();
		} catch (InterruptedException e) {
			logger.warn("scrollCutPicture(ArrayList<String>)", e);
			e.printStackTrace();
		} catch (Exception e) {
			logger.warn("scrollCutPicture(ArrayList<String>)", e);
			e.printStackTrace();
		}

		logger.trace("scrollCutPicture(ArrayList<String>) - end");
		return mImgList;
	}

	/**
	 * Primary path that requests one capture of the whole page, then cuts it into strips bmpHeight
	 * high, saved as <i>_0.jpg. The list comes back unchanged if the capture is missing or has a
	 * non-positive size. An OutOfMemoryError, or any exception other than InterruptedException,
	 * passes up to run, which then falls back to scrolling.
	 */
	private ArrayList<String> capturCutPicture(ArrayList<String> mImgList) {
		logger.trace("capturCutPicture(ArrayList<String>) - start");

		int picWidth = 0;
		int picHeight = 0;
		Bitmap bmp;
		try {
			this.sleep(1000);
			msg = new Message();
			msg.what = WebPageActivity.WHAT_CAPTUR_WEBVIEW_PICTURE;
			mHandler.sendMessage(msg);
			this.wait();

			// Below API 18 the Picture is drawn into a new ARGB_8888 bitmap; from API 18 on, the
			// captured mBitmap is used directly.
			if (Build.VERSION.SDK_INT < 18) {
				if (picture == null) {
					logger.trace("capturCutPicture(ArrayList<String>) - end");
					return mImgList;
				}
				picWidth = picture.getWidth();
				picHeight = picture.getHeight();
				if (picWidth <= 0 || picHeight <= 0) {
					return mImgList;
				}
				bmp = Bitmap.createBitmap(picWidth, picHeight,
						Bitmap.Config.ARGB_8888);
				Canvas cas = new Canvas(bmp);
				picture.draw(cas);
			} else {
				if (mBitmap == null) {
					logger.trace("capturCutPicture(ArrayList<String>) - end");
					return mImgList;
				}
				picWidth = mBitmap.getWidth();
				picHeight = mBitmap.getHeight();
				if (picWidth <= 0 || picHeight <= 0) {
					return mImgList;
				}
				bmp = mBitmap;
			}
			bmpWidth = picWidth;
			bmpHeight = (int) (bmpWidth * 2340 / 1652);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			// Example: a picWidth of 1000 gives a bmpHeight of 1416, so a 3000-pixel page yields
			// num 3: two 1416-pixel crops, then a last strip starting at 2832 whose lower part
			// stays white.
			int num = (int) Math.ceil((float) picHeight / bmpHeight);
			logger.info("saveBitmapToSDCard() --> num : " + num
					+ ", picWidth : " + picWidth + ", picHeight : " + (int) bmpHeight
					+ ", picture width : " + picWidth + ", picture height : "
					+ picHeight);
			for (int i = 0; i < num; i++) {
				Bitmap bitmap;
				// A strip that would run past the bottom is drawn onto a full-size white bitmap,
				// because createBitmap rejects a crop region outside the source.
				if ((i + 1) * bmpHeight > picHeight) {
					// 最後の一枚は白背景に描画して高さを揃える
					bitmap = Bitmap.createBitmap((int) bmpWidth,
							(int) bmpHeight, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					canvas.drawColor(Color.WHITE);
					canvas.drawBitmap(bmp, 0, -i * bmpHeight, new Paint());
				} else {
					bitmap = Bitmap.createBitmap(bmp, 0, (int) (i * bmpHeight),
							picWidth, (int) bmpHeight);
				}
				String filePath = saveBitmapToSDCard(bitmap, i + "_0");
				if (filePath != null && !filePath.equals("")) {
					mImgList.add(filePath);
				}
				// Each strip is recycled right after saving, so only one slice is held beside the
				// source at a time.
				bitmap.recycle();
			}
			// On API 18 and up bmp is mBitmap itself, so the field's bitmap is recycled here as
			// well.
			bmp.recycle();
			System.gc();
		} catch (InterruptedException e) {
			logger.warn("capturCutPicture(ArrayList<String>)", e);
			e.printStackTrace();
		}

		logger.trace("capturCutPicture(ArrayList<String>) - end");
		return mImgList;
	}

}
