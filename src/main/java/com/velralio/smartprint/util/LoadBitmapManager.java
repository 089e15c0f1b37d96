/*
 * Loads PDF thumbnails off the UI thread and shows them in ImageViews. Callers queue requests with
 * doDownloadBitmap. Three worker threads, started when the class loads, take requests from one
 * shared unbounded queue, build each thumbnail through PdfFileUtil and post the result to a
 * Handler. The Handler sets the image only if the view still carries the same tag.
 */
package com.velralio.smartprint.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bitmapの読み込みを管理するクラス。<br>
 * 仕様：<br>
 * スレッド(queue)に読み込んでbitmapを画面に描画する<br>
 */
public class LoadBitmapManager {
	private final static Logger logger = LoggerFactory.getLogger(LoadBitmapManager.class);

	private static final int THREAD_MAX_NUM = 3;
	/**
	 * Backlog limit: a worker drops the item it has just taken when this many or more are still
	 * queued.
	 */
	public static int QUEUE_MAX_NUM = 100;

	private static BlockingQueue<LoadBitmapItem> downloadQueue = new LinkedBlockingQueue<LoadBitmapItem>();
	private static Handler handler;

	/**
	 * スレッドの初期化。<br>
	 * 3つのスレッドを使って、画像を読み込む<br>
	 */
	static {
		for (int i = 0; i < THREAD_MAX_NUM; i++) {
			new Thread(new DownloadWorker()).start();
		}

		// A Handler built with no arguments binds to the Looper of the thread that first loads
		// this class, so that thread must have one; all view updates run there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				logger.trace("$Handler.handleMessage(Message) - start");

				LoadBitmapItem item = (LoadBitmapItem) msg.obj;
				// The tags are compared with ==, so the view's tag must be the very Integer object
				// passed to doDownloadBitmap. Only INVISIBLE views are updated, so a view already
				// showing an image is left alone.
				if (item.imgView.getTag() == item.tag) {
					if (item.bitmap != null) {
						if (item.imgView.getVisibility() == ImageView.INVISIBLE) {
							item.imgView.setImageBitmap(item.bitmap);
							item.imgView.setVisibility(ImageView.VISIBLE);
						}
					}
				}

				logger.trace("$Handler.handleMessage(Message) - end");
			}
		};
	}

	/**
	 * 処理を登録して、スレッドを回って処理をさせる。<br>
	 * 
	 * @param imgView 読み込みたいImageView
	 * @param filePath 読み込みたい画像のパス
	 * @param tag 各画像のタグ
	 * @param context コンテキスト
	 */
	public static void doDownloadBitmap(ImageView imgView, String filePath, Integer tag, Context context) {
		logger.trace("doDownloadBitmap(ImageView, String, Integer, Context) - start");

		LoadBitmapItem item = new LoadBitmapItem();
		item.imgView = imgView;
		item.filePath = filePath;
		item.tag = tag;
		item.context = context;
		// offer never blocks here, since the queue has no capacity bound.
		downloadQueue.offer(item);

		logger.trace("doDownloadBitmap(ImageView, String, Integer, Context) - end");
	}

	private static class DownloadWorker implements Runnable {

		@Override
		public void run() {
			logger.trace("run() - start");

			while (true) {
				LoadBitmapItem item;
				try {
					item = downloadQueue.take();
				} catch (Exception e) {
					logger.warn("run()", e);
					continue;
				}

				int queueSize = downloadQueue.size();
				Log.d("queueSize", "queueSize = " + queueSize);
				// A dropped item gets no message, so its view stays as it is.
				if (queueSize < QUEUE_MAX_NUM) {
					PdfFileUtil pdfFileUtil = PdfFileUtil.getInstance(); 
					item.bitmap = pdfFileUtil.createBitmap(item.filePath, PdfFileUtil.ImageType.THUMBNAIL, 0, item.context);
					Message msg = new Message();
					msg.obj = item;
					handler.sendMessage(msg);
				}
			}
		}
	}

	private static class LoadBitmapItem {
		public ImageView imgView = null;
		public String filePath = null;
		public Integer tag = null;
		public Context context = null;
		public Bitmap bitmap = null;
	}
}
