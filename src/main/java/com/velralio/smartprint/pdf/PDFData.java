package com.velralio.smartprint.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.artifex.mupdfdemo.MuPDFCore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDFファイルを読み込むクラス
 */
public class PDFData {

	/** ロガー */
	private static final Logger logger = LoggerFactory
			.getLogger(PDFData.class);

	/**
	 * MuPDFCoreクラスのオブジェクト
	 */
	private MuPDFCore mMuPDF = null;

	/**
	 * 画面コンテキスト
	 */
	private Context mContext = null;

	/**
	 * Cookieクラス
	 */
	private MuPDFCore.Cookie mCookie = null;

	/**
	 * コンストラクタ
	 *
	 * @param aContext
	 *            画面コンテキスト
	 */
	public PDFData(Context aContext) {
		// Nothing is opened here; call openfile or openBuffer before the page methods.
		mContext = aContext;
	}

	/**
	 * ページ数を取得する。
	 *
	 * @return int ページ数
	 */
	public int countpages() {
		logger.trace("countpages() - start");
		int result = -1; // ドキュメント未読込時は-1を返す
		if (mMuPDF != null) {
			result = mMuPDF.countPages();
		}
		logger.trace("countpages() - end");
		return result;
	}

	/**
	 * bitmapフォーマットでページイメージを取得する。
	 * <P>
	 * ページ全体のサイズとパッチ座標に応じて、
	 * ページイメージの一部分を描画する。 <br>
	 *
	 * @param aPage
	 *            画像を取得するページの番号
	 * @param aFullSizeX
	 *            ページの幅をPixel単位で指定する
	 * @param aFullSizeY
	 *            ページの高さをPixel単位で指定する
	 * @param aPatchX
	 *            生成したパッチの左上X座標
	 * @param aPatchY
	 *            生成したパッチの左上Y座標
	 * @param aPatchWidth
	 *            生成したパッチの幅
	 * @param aPatchHeight
	 *            生成したパッチの高さ
	 * @return Bitmap PDF変換後のビットマップ
	 */
	public Bitmap drawPage(int aPage, int aFullSizeX, int aFullSizeY,
			int aPatchX, int aPatchY, int aPatchWidth, int aPatchHeight) {
		logger.trace("drawPage(int, int, int, int, int, int, int) - start");

		// A full-size bitmap is allocated even when no document is open, and is then returned
		// unrendered.
		Bitmap bitmap = Bitmap.createBitmap(aFullSizeX,aFullSizeY,Bitmap.Config.ARGB_8888);

		if (mMuPDF != null) {
			mMuPDF.drawPage(bitmap, aPage, aFullSizeX, aFullSizeY, aPatchX,
					aPatchY, aPatchWidth, aPatchHeight, mCookie);
		}
		logger.trace("drawPage(int, int, int, int, int, int, int) - end");
		return bitmap;
	}

	/**
	 * ページの幅と高さを取得する。
	 *
	 * @param aPage
	 *            ページ番号
	 * @return PointF ページサイズ
	 */
	public PointF getPageSize(int aPage) {
		logger.trace("getPageSize(int) - start");
		PointF result = null;
		if (mMuPDF != null) {
			result = mMuPDF.getPageSize(aPage);
		}
		logger.trace("getPageSize(int) - end");
		return result;
	}

	/**
	 * ドキュメントを破棄する。
	 */
	public void onDestroy() {
		logger.trace("onDestroy() - start");
		// Fields are cleared, so a second call does nothing.
		if (mMuPDF != null) {
			mMuPDF.onDestroy();
			mMuPDF = null;
		}
		if (mCookie != null) {
			mCookie.destroy();
			mCookie = null;
		}
		logger.trace("onDestroy() - end");
	}

	/**
	 * データバイト配列を設定する。
	 * 
	 * @param aBuff
	 *            PDFデータバイト配列
	 * @return boolean 設定可能 true:成功 false:失敗
	 */
	public boolean openBuffer(byte[] aBuff) {
		logger.trace("openBuffer(byte[]) - start");
		Boolean result = false;
		// Both Exception and Error are caught so a failed open returns false instead of
		// propagating.
		try {
			mMuPDF = new MuPDFCore(mContext, aBuff, "");
			if (null != mMuPDF) {
				mCookie = mMuPDF.new Cookie();
				result = true;
			}
		} catch (Exception e) {
			logger.warn("openBuffer(byte[])", e);
			e.printStackTrace();
		} catch(Error ee) {
			logger.warn("openBuffer(byte[])", ee);
			ee.printStackTrace();
		}
		logger.trace("openBuffer(byte[]) - end");
		return result;
	}

	/**
	 * ファイルを読み込む。
	 * 
	 * <br>
	 * PDFファイルを読み込む。
	 * 
	 * @param aPath
	 *            ファイルパス
	 * @return boolean true:読み込み成功 false:読み込み失敗
	 */
	public boolean openfile(String aPath) {
		logger.trace("openfile(String) - start");
		Boolean result = false;
		// Same handling as openBuffer; if the constructor throws, mMuPDF keeps its previous value.
		try {
			mMuPDF = new MuPDFCore(mContext, aPath);
			if (null != mMuPDF) {
				mCookie = mMuPDF.new Cookie();
				result = true;
			}
		} catch (Exception e) {
			logger.warn("openfile(String)", e);
		} catch(Error ee) {
			logger.warn("openfile(String)", ee);
		}
		logger.trace("openfile(String) - end");
		return result;
	}

	/**
	 * 入力パスワードが必要になるか確認する
	 *
	 * @return boolean true:パスワードが必要 false:パスワードが不要
	 */
	public boolean isNeedPassword() {
		// This and the two methods below require an opened document; mMuPDF is null before
		// openfile or openBuffer succeeds and after onDestroy.
		return mMuPDF.needsPassword();
	}

	/**
	 * パスワードを認証する
	 *
	 * @param password
	 *            入力パスワード
	 * @return boolean 認証OKの場合true、NGの場合false
	 */
	public boolean authenticatePassword(String password) {
		return mMuPDF.authenticatePassword(password);
	}

	/**
	 * 印刷可否を取得する
	 *
	 * @return boolean true:印刷可能 false:印刷不可能
	 */
	public boolean isPrintable() {
		return mMuPDF.isPrintable();
	}

}
