/*
 * Builds print-preview bitmaps: a white page sized to the chosen paper and orientation and scaled
 * to fit the gallery area, with the source image fitted and centred on it. All settings live in
 * public static fields that callers set beforehand, and getWidthAndHeight writes the private
 * preview size that the two drawing methods then read, so each drawing call first recomputes that
 * size from the current paperType and orientation. Images from files are first decoded at a
 * reduced sample size to limit memory, and the color field decides whether the image is drawn in
 * full colour or greyscale.
 */
package com.velralio.smartprint.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;

import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreviewBitmap {
	
	private final static Logger logger = LoggerFactory.getLogger(PreviewBitmap.class);
	// Gallery的宽和高
	public static int galleryWidth;
	/**
	 * Gallery size in pixels; both values must be positive before any preview is built, since a
	 * zero size gives a zero-sized page that Bitmap.createBitmap rejects.
	 */
	public static int galleryHeight;
	
	/*
	 * paperType = 0  -->  A4
	 * paperType = 1  -->  A5
	 * paperType = 2  -->  A3
	 * paperType = 3  -->  B4
	 * paperType = 4  -->  B5
	 * paperType = 6  -->  LETTER
	 * paperType = 8  -->  LEGAL
	 */
	// 纸张格式
	public static int paperType = 0;
	
	/*
	 * orientation = 0  -->  PORTRAIT（纵向）
	 * orientation = 1  -->  LANDSCAPE （横向）
	 */
	public static int orientation = 0;
	
	/*
	 * color = 0  -->  全部
	 * color = 1  -->  黑色
	 */
	public static int color = 0;
	
	// 预览Bitmap的宽和高
	private static float previewBitmapWidth;
	/**
	 * Output size of the preview page in pixels, written only by getWidthAndHeight and read by the
	 * two drawing methods, so it reflects the paper settings of the last computation.
	 */
	private static float previewBitmapHeight;
	
	//  背景Bitmap的宽和高
	private static float paperBgWidth;
	private static float paperBgHeight;
	
	/**
	 * 根据传入的宽、高  计算图片的缩放比例
	 * @param paramWidth
	 * @param paramHeight
	 * @return
	 */
	public static float getScale(int paramWidth, int paramHeight) {
		logger.trace("getScale(int, int) - start");
		float xScale;
		// Returns 1 when the image fits the gallery in both directions, so small images are never
		// enlarged; otherwise it returns the smaller of the two ratios, keeping the aspect ratio.
		// For example a 600x800 gallery and a 1200x900 image give 0.5 and about 0.89, so 0.5.
		try {
			// 计算出来的缩放比
			xScale = 1;
			// 如果伸缩后的值超过了屏幕的宽和高，则计算缩放比例
			if (galleryWidth < paramWidth || galleryHeight < paramHeight) {
				float wScale = galleryWidth / (float) paramWidth;
				float hScale = galleryHeight / (float) paramHeight;
				// 取宽、高缩放比例中较小的一个
				if (wScale < hScale) {
					xScale = wScale;
				} else {
					xScale = hScale;
				}
			}

		} catch (Exception e) {
			logger.warn("getScale(int, int)", e);
			xScale = 1;
		}
		logger.trace("getScale(int, int) - end");
		return xScale;
	}
	
	 /**
	 * 根据filePath来抽取Bitmap
	 * @param filePath
	 * @return
	 * @throws FileNotFoundException
	 */
	public static Bitmap makeBitmapByFilePath(String filePath) throws FileNotFoundException {
			logger.trace("makeBitmapByFilePath(String) - start");
			Bitmap bm = null;
	        try {
	            BitmapFactory.Options opts = new BitmapFactory.Options();
	            opts.inJustDecodeBounds = true; // 设置为true后  bm就为null
	            BitmapFactory.decodeFile(filePath, opts);
	            // Because inJustDecodeBounds was set, the first decode only fills outWidth and
	            // outHeight, so the size is known without allocating pixels.
	            int w = opts.outWidth;
	            int h = opts.outHeight;
	            // 屏幕的宽和高
	            int screenW = galleryWidth;
	            int screenH = galleryHeight;
	            int scale = 1;
	            // 如果伸缩后的值超过了屏幕的宽和高，则计算缩放比例
	            if (screenW < w || screenH < h) {
	                // 按照屏幕宽与图片最长边的比例计算采样率
	                double wScale = (double) screenW / Math.max(w, h);
	                // The ratio of gallery width to the longer side becomes a power of two by
	                // rounding its log base one half; for example a 720-pixel gallery and a
	                // 3000-pixel image give 0.24, a log of about 2.06 rounded to 2, so a sample
	                // size of 4 and a 750-pixel decode. Only galleryWidth enters the ratio, though
	                // either dimension can trigger this branch.
	                scale = (int) Math.pow(2, (int) Math.round(Math.log(wScale) / Math.log(0.5)));
	            }

	            opts.inJustDecodeBounds = false;
	            opts.inSampleSize = scale;
	            // 根据缩放比例来重新解析来Bitmap
	            bm = BitmapFactory.decodeFile(filePath, opts);
	        } catch (OutOfMemoryError e) {
	        	// Only running out of memory is caught here; it becomes a null result, which
	        	// getMyBitmapByBitmap turns into a blank page.
	        	logger.warn("makeBitmapByFilePath(String)", e);
	            bm = null;
	        } finally {
	        	logger.trace("makeBitmapByFilePath(String) - end");
	        }
	        return bm;
	}
	
	/**
	 * 根据传入的Bitmap转换为Canvas重绘，并释放传入的Bitmap
	 * @param bitmap
	 * @return
	 */
	public static Bitmap getMyBitmapByBitmap(Bitmap bitmap) {
		logger.trace("getMyBitmapByBitmap(Bitmap) - start");
	    // Must run first: it refreshes the static preview size this method reads, using the
	    // current paperType and orientation.
	    getWidthAndHeight(paperType);
		Bitmap output = Bitmap.createBitmap((int)previewBitmapWidth, (int)previewBitmapHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(output);
		// 背景
		Paint bgPaint = new Paint();
		bgPaint.setAntiAlias(true);
		bgPaint.setColor(Color.WHITE);
		bgPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, previewBitmapWidth, previewBitmapHeight, bgPaint);
		// A null source still yields a blank white page of the preview size rather than null.
		if (null == bitmap) {
			logger.trace("getMyBitmapByBitmap(Bitmap) - end");
			return output;
		}
		
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		 
		// 根据预览区域的大小和背景Bitmap的宽和高计算Bitmap缩放比例
		float swBitmap = previewBitmapWidth / (float) bitmapWidth;
		float shBitmap = previewBitmapHeight / (float) bitmapHeight;
		// The smaller ratio fits the whole image inside the page; for example a 565x800 page and a
		// 1000x500 image give 0.565 and 1.6, so 0.565 and a drawn size of 565 x 282.5.
		float bitmapTimes = swBitmap < shBitmap ? swBitmap: shBitmap;
		
		// 计算Bitmap偏移量
		float xx = (previewBitmapWidth - bitmapWidth * bitmapTimes) / 2;
		float yy = (previewBitmapHeight - bitmapHeight * bitmapTimes) / 2;
		Matrix imageMatrix = new Matrix();
		// Bitmap进行缩放
		imageMatrix.postScale(bitmapTimes, bitmapTimes);
		// Bitmap进行偏移
        imageMatrix.postTranslate(xx, yy);
		
        int colorNum;
		// color 1 gives saturation 0, a greyscale image, and any other value keeps full colour;
		// the filter goes on the paint that already drew the background, so only the image is
		// affected.
		if(color == 1) {
			colorNum = 0;
		} else {
			colorNum = 1;
		}
		logger.info("colorNum :" + colorNum);
        //Creating a ColorMatrix object     
        ColorMatrix colorMatrix = new ColorMatrix();       
        //Setting the saturation level of the ColorMatrix (0 = grayscale, 1 = original colors)
        colorMatrix.setSaturation(colorNum);     
        //Creating a ColorMatrixColorFilter object using the ColorMatrix
        ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);     
        //Setting the color filter to the paint      
        bgPaint.setColorFilter(colorMatrixFilter);     
	 	//将Bitmap画在背景上
		canvas.drawBitmap(bitmap, imageMatrix, bgPaint);
		//　将原图释放
		bitmap.recycle();
		logger.trace("getMyBitmapByBitmap(Bitmap) - end");
		return output;
	}
	
	/**
	 * 根据传入的Bitmap转换为Canvas重绘，不释放传入的Bitmap
	 * @param bitmap
	 * @return
	 */
	public static Bitmap getClipBoardBitmap(Bitmap bitmap) {
		logger.trace("getClipBoardBitmap(Bitmap) - start");
		
		// Follows the same steps as getMyBitmapByBitmap, including refreshing the preview size
		// first, except that the source bitmap is not recycled.
		getWidthAndHeight(paperType);
		
		Bitmap output = Bitmap.createBitmap((int)previewBitmapWidth, (int)previewBitmapHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(output);
		// 背景
		Paint bgPaint = new Paint();
		bgPaint.setAntiAlias(true);
		bgPaint.setColor(Color.WHITE);
		bgPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, previewBitmapWidth, previewBitmapHeight, bgPaint);
		if (null == bitmap) {
			logger.trace("getClipBoardBitmap(Bitmap) - end");
			return output;
		}
		
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		 
		// 根据预览区域的大小和背景Bitmap的宽和高计算Bitmap缩放比例
		float swBitmap = previewBitmapWidth / (float) bitmapWidth;
		float shBitmap = previewBitmapHeight / (float) bitmapHeight;
		float bitmapTimes = swBitmap < shBitmap ? swBitmap: shBitmap;
		
		// 计算Bitmap偏移量
		float xx = (previewBitmapWidth - bitmapWidth * bitmapTimes) / 2;
		float yy = (previewBitmapHeight - bitmapHeight * bitmapTimes) / 2;
		Matrix imageMatrix = new Matrix();
		// Bitmap进行缩放
		imageMatrix.postScale(bitmapTimes, bitmapTimes);
		// Bitmap进行偏移
        imageMatrix.postTranslate(xx, yy);
		
        int colorNum;
		// Here only color 0 keeps full colour and any other value gives greyscale, whereas
		// getMyBitmapByBitmap greys out only for 1.
		if(color == 0) {
			colorNum = 1;
		} else {
			colorNum = 0;
		}
		logger.info("colorNum :" + colorNum);
        //Creating a ColorMatrix object     
        ColorMatrix colorMatrix = new ColorMatrix();       
        //Setting the saturation level of the ColorMatrix (0 = grayscale, 1 = original colors)
        colorMatrix.setSaturation(colorNum);     
        //Creating a ColorMatrixColorFilter object using the ColorMatrix
        ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);     
        //Setting the color filter to the paint      
        bgPaint.setColorFilter(colorMatrixFilter);     
	 	//将Bitmap画在背景上
		canvas.drawBitmap(bitmap, imageMatrix, bgPaint);
		logger.trace("getClipBoardBitmap(Bitmap) - end");
		return output;
	}

	
	private static void getWidthAndHeight(int paperType){
		logger.trace("getWidthAndHeight(int) - start");
		logger.info("paperType :" + paperType);
	    // Sizes are portrait width and height, such as A4's 595 x 842 in PostScript points; only
	    // their ratio matters because the result is rescaled to the gallery. Any value without a
	    // case falls back to A4.
	    switch(paperType) {
	    case 0:
			//  A4
			paperBgWidth = 595;
			paperBgHeight = 842;
		break;
	    case 1:
	    	// A5
	    	paperBgWidth = 420.5f;
			paperBgHeight = 595;
		break;
		case 2:
			//  A3
			paperBgWidth = 842;
			paperBgHeight = 1191;
		break;
		case 3:
			//  B4
			paperBgWidth = 729;
			paperBgHeight = 1032;
		break;
		case 4:
			// B5
			paperBgWidth = 516;
			paperBgHeight = 729;
		break;
		case 5:
			paperBgWidth = 396;
			paperBgHeight = 612;
		break;
		case 6:
			//  LETTER
			paperBgWidth = 612;
			paperBgHeight = 791;
		break;
		case 7:
			paperBgWidth = 791;
			paperBgHeight = 1224;
		break;
		case 8:
			//  LEGAL
			paperBgWidth = 612;
			paperBgHeight = 1009;
		break;
		default :
			//  A4
			paperBgWidth = 595;
			paperBgHeight = 842;
		break;
	    }
	    logger.info("orientation :" + orientation);
	    // Landscape swaps width and height before scaling, so the page ratio turns with it.
	    if(orientation == 1) {
	    	float mWidth = paperBgWidth;
	    	paperBgWidth = paperBgHeight;
	    	paperBgHeight = mWidth; 
	    }
	    
	    // 按纸张比例缩放到Gallery区域内
	    float swLogo = galleryWidth / (float) paperBgWidth;
		float shLogo = galleryHeight / (float) paperBgHeight;
		float logoTimes = swLogo < shLogo ? swLogo: shLogo;
		previewBitmapWidth = paperBgWidth * logoTimes;
		previewBitmapHeight = paperBgHeight * logoTimes;
		logger.info("getWidthAndHeight(int) --> previewBitmapWidth :" + previewBitmapWidth + ", previewBitmapHeight :" + previewBitmapHeight);
		logger.trace("getWidthAndHeight(int) - end");
	}
	
	/**
	 * 根据传入的filePath转换为Canvas重绘
	 * @param filePath
	 * @return
	 */
	public static Bitmap getMyBitmapByFilePath(String filePath) {
		logger.trace("getMyBitmapByFilePath(String) - start");
		Bitmap bitmap =null;
		// PDF文件
		if (filePath.toUpperCase().endsWith(".PDF")) {
			bitmap = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.pdf_icon);
		} else {
			try {
				// 根据filePath来抽取Bitmap
				bitmap = makeBitmapByFilePath(filePath);
			} catch (FileNotFoundException e1) {
				logger.warn("getMyBitmapByFilePath(String)", e1);
				e1.printStackTrace();
			}
		}
		// 根据传入的Bitmap转换为Canvas重绘
		Bitmap returnBitmap = getMyBitmapByBitmap(bitmap);
		logger.trace("getMyBitmapByFilePath(String) - end");
		return returnBitmap;
	}
	

}
