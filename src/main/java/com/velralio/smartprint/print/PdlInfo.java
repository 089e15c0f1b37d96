/*
 * Holds the settings of one print job as mutable fields: device identity, layout and paper
 * options, user data and host-server credentials. Callers fill the fields through setters and read
 * them back through getters. Enum-typed fields are handed out as plain numbers: the controller
 * type and product ID as their stored values, and the charset choices as their ordinals. Each text
 * field also has a byte getter that passes the field to encodeString with a charset. Job-level
 * text uses the charset fixed at construction, host-server names use mHostCharset, and each
 * authentication field uses its own charset, so set a charset before reading the bytes that depend
 * on it.
 */
package com.velralio.smartprint.print;

import com.velralio.smartprint.util.LocaleUtil;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 印刷情報設定クラス.<br>
 * 文字列のメンバは、文字コード種別に応じて変換したバイト列としても取得できる。<br>
 */
class PdlInfo {

	// ****************************************************************
	// 共通クラス定義
	// ****************************************************************

	/** ロガー */
	private static final Logger logger = LoggerFactory.getLogger(PdlInfo.class);

	/** コントローラタイプ */
	enum E_CTL_TYPE {
		// コントローラタイプ（リコー）
		RICOH(0),
		// コントローラタイプ（OEM）
		OEM(1);

		/**
		 * Numeric form returned by getControllerType: 0 for the first constant and 1 for OEM.
		 */
		private int mValue;

		E_CTL_TYPE(int _value) {
			this.mValue = _value;
		}

		// 値を取得する。
		public int getValue() {
			return this.mValue;
		}
	}

	/** プロダクトID */
	enum E_SMARTDEVICE_APL_PRODUCT_ID {
		SDP(2216886528L),
		SDC(2216689920L);

		/**
		 * Kept as a long because both product values exceed the int maximum of 2147483647, for
		 * example 2216886528.
		 */
		private long mValue;

		E_SMARTDEVICE_APL_PRODUCT_ID(long _value) {
			this.mValue = _value;
		}

		// 値を取得する。
		public long getValue() {
			return this.mValue;
		}
	}

	/** 文字コード種別 */
	enum E_CHARSET {
		// 無変換
		eCHAR_CODE_NONE(""),
		// Shift JIS
		eCHAR_CODE_SJIS("Shift-JIS"),
		// windows-1252
		eCHAR_CODE_EUSTD("windows-1252");

		/**
		 * Charset name that encodeString passes to String.getBytes through toString, so the
		 * encoder sees this string and not the constant's name.
		 */
		private String charset;

		// コンストラクタ 文字コード名を設定。
		E_CHARSET(String _charset) {this.charset = _charset;}

		// 文字コード名を取得。
		@Override
		public String toString() {return this.charset;}
	}

	// ****************************************************************
	// メンバ定義
	// ****************************************************************

	// ****************************************************************
	// 共通設定情報

	// モデル名.
	private String mModelName = "";
	// プロダクトID.
	private E_SMARTDEVICE_APL_PRODUCT_ID mProductID = E_SMARTDEVICE_APL_PRODUCT_ID.SDP;
	// PDLコントローラタイプ.
	private E_CTL_TYPE mControllerType = E_CTL_TYPE.RICOH;

	// ****************************************************************
	// 印刷情報

	// Jobの種別
	private int mJobType = 0;
	// カラーモード.
	private int mColor = 0;
	// 両面設定.
	private int mDuplex = 0;
	// Nup設定.
	private int mNup = 0;
	// 給紙方法設定.
	private int mTray = 0;
	// 印刷部数.
	private int mCopies = 0;
	// 製本設定.
	private int mBinding = 0;
	// 用紙設定.
	private int mMediatype = 2;
	// ユーザー名.
	private String mUserName = "";
	//パスワード.
	private String mPassword = "";
	// 画像スプール有無.
	private int mImageBanding = 0;

	// ジョブ名.
	private String mJobName = "";
	//  HostServerの文字コード種別
	private E_CHARSET mHostCharset = E_CHARSET.eCHAR_CODE_NONE;
	// ホスト名.
	private String mHostName = "";
	// ログインユーザー名.
	private String mHostLoginName = "";
	// ターゲットプリンタ名
	private String mHostPrinterName = "";
	// 認証用ユーザ名
	private String mAuthUserName = "";
	//  認証用ユーザ名の文字コード種別
	private E_CHARSET mAuthUserNameCharset = E_CHARSET.eCHAR_CODE_NONE;
	// 認証パスワード
	private String mAuthPassword = "";
	//  認証パスワードの文字コード種別
	private E_CHARSET mAuthPasswordCharset = E_CHARSET.eCHAR_CODE_NONE;
	// Hostサーバーからの暗号化指定
	private int mAuthEncryptSetting = 2;
	// Hostサーバーからの暗号化方式
	private int mAuthEncryptMethod = 0;

	// ユーザコード.
	private String mUserCode = "";
	// ユーザコード指定方法
	private int mUserCodeOem = 0;
	// 印刷ページ数.
	private int mJobPageCnt = 0;

	// ステープル設定.
	private int mStaple = 0;
	// 印刷方向.
	private int mOrientation = 0;
	// 用紙サイズ設定.
	private int mPaperSize = 0;
	/**
	 * Text form of the paper size, kept separately from mPaperSize. It defaults to A4 while the
	 * numeric field defaults to 0, and nothing in this class keeps the two in step.
	 */
	private String mPaperSizeString = "A4";
	// 用紙サイズ 指定方法
	private int mPaperSizeOem = 0;
	// 用紙サイズ 本体TableSIze
	private int mPaperSizeType = 0;

	// カラーマッチング PDL判別用.
	private int mColorProfileOem = 0;

	//ColorProfile
	private int mColorProfileType = 0;

	// 印字開始ページ.
	private int mStartPage = 1;
	// 印字終了ページ.
	private int mEndPage = 1;

	// 文字列のバイト列変換に使う文字コード種別
	private E_CHARSET mCharset = E_CHARSET.eCHAR_CODE_NONE;

	// ****************************************************************
	// Getter, Setterなどの内部アクセスメソッド

	public PdlInfo() {
		// 言語に応じて変数を初期化する。
		mCharset = LocaleUtil.isLanguageJapanese() ? E_CHARSET.eCHAR_CODE_SJIS : E_CHARSET.eCHAR_CODE_EUSTD;
	}

	// モデル名. Getter, Setter
	public String getModelName() {
		return mModelName;
	}
	public void setModelName(String _modelName) {
		// Stored as given, so a null here makes getBytecodeOfModelName return null instead of
		// throwing.
		this.mModelName = _modelName;
	}
	public byte[] getBytecodeOfModelName() {
		// Encoded with mCharset, which the constructor picks once from the locale (Shift-JIS for
		// Japanese, windows-1252 otherwise). The field has no setter, so a locale change after
		// construction has no effect on it.
		return encodeString(this.mModelName, mCharset);
	}

	// プロダクトID. Getter, Setter (APIに応じた型へ変換)
	public long getProductID() {
		// Unwraps the enum to its raw value, with SDP in force until setProductID is called.
		// Passing null to that setter makes this call throw NullPointerException.
		return mProductID.getValue();
	}
	public void setProductID(E_SMARTDEVICE_APL_PRODUCT_ID _productID) {
		this.mProductID = _productID;
	}

	// PDLコントローラタイプ. ゲッタ・セッタ(APIに応じた型へ変換)
	public int getControllerType() {
		// Returns 0 or 1 from the enum, with the first constant as the default. A null passed to
		// setControllerType makes this call throw.
		return mControllerType.getValue();
	}
	public void setControllerType(E_CTL_TYPE _controllerType) {
		this.mControllerType = _controllerType;
	}

	// Jobの種別 ゲッタ・セッタ
	public int getJobType() {
		return this.mJobType;
	}
	public void setJobType(int _jobType) {
		this.mJobType = _jobType;
	}

	// カラーモード. ゲッタ・セッタ
	public int getColor() {
		return this.mColor;
	}
	public void setColor(int _color) {
		this.mColor = _color;
	}

	// 両面設定. ゲッタ・セッタ
	public int getDuplex() {
		return this.mDuplex;
	}
	public void setDuplex(int _duplex) {
		this.mDuplex = _duplex;
	}

	// Nup設定. ゲッタ・セッタ
	public int getNup() {
		return this.mNup;
	}
	public void setNup(int _nup) {
		this.mNup = _nup;
	}

	// 給紙方法設定. ゲッタ・セッタ
	public int getTray() {
		return this.mTray;
	}
	public void setTray(int _tray) {
		this.mTray = _tray;
	}

	// 印刷部数. ゲッタ・セッタ
	public int getCopies() {
		return this.mCopies;
	}
	public void setCopies(int _copies) {
		this.mCopies = _copies;
	}

	// 製本設定. ゲッタ・セッタ
	public int getBinding() {
		return this.mBinding;
	}
	public void setBinding(int _binding) {
		this.mBinding = _binding;
	}

	// 用紙設定. ゲッタ・セッタ
	public int getMediatype() {
		return this.mMediatype;
	}
	public void setMediatype(int _mediatype) {
		this.mMediatype = _mediatype;
	}

	// ユーザー名. ゲッタ・セッタ
	public String getUserName() {
		return this.mUserName;
	}
	public void setUserName(String _userName) {
		this.mUserName = _userName;
	}
	public byte[] getBytecodeOfUserName() {
		// A null user name yields null here rather than an empty array, because encodeString
		// passes null through unchanged.
		return encodeString(this.mUserName, mCharset);
	}

	// パスワード. ゲッタ・セッタ
	public String getPassword() {
		return this.mPassword;
	}
	public void setPassword(String _password) {
		this.mPassword = _password;
	}
	public byte[] getBytecodeOfPassword() {
		// Uses the locale charset and not mAuthPasswordCharset, which applies only to
		// getBytecodeOfAuthPassword.
		return encodeString(this.mPassword, mCharset);
	}

	// 画像スプールの有無. ゲッタ・セッタ
	public int getImageBanding() {
		return this.mImageBanding;
	}
	public void setImageBanding(int _imageBanding) {
		this.mImageBanding = _imageBanding;
	}

	// ジョブ名. ゲッタ・セッタ
	public String getJobName() {
		return this.mJobName;
	}
	public void setJobName(String _jobName) {
		this.mJobName = _jobName;
	}
	public byte[] getBytecodeOfJobName() {
		// Job name bytes follow the same locale charset as the other job-level text.
		return encodeString(this.mJobName, mCharset);
	}

	// HostServerの文字コード種別 ゲッタ・セッタ
	public E_CHARSET getHostCharset() {
		return this.mHostCharset;
	}
	public void setHostCharset(E_CHARSET _hostCharset) {
		this.mHostCharset = _hostCharset;
	}
	// 文字コード種別の序数を取得
	public int getHostCharsetOrdinal() {
		// The ordinal follows the declaration order in E_CHARSET: 0 for no conversion, 1 for Shift
		// JIS and 2 for windows-1252. Reordering the constants changes what callers receive.
		return this.mHostCharset.ordinal();
	}


	// ホスト名. ゲッタ・セッタ
	public String getHostName() {
		return this.mHostName;
	}
	public void setHostName(String _hostName) {
		this.mHostName = _hostName;
	}
	public byte[] getBytecodeOfHostName() {
		// Host-server strings are encoded with mHostCharset rather than mCharset. Call
		// setHostCharset first, otherwise the no-conversion default is used.
		return encodeString(this.mHostName, mHostCharset);
	}

	// ログインユーザー名. セッタ
	public void setHostLoginName(String _hostLoginName) {
		this.mHostLoginName = _hostLoginName;
	}
	public byte[] getBytecodeOfHostLoginName() {
		// The login name has only a setter and this byte getter, so it is read back only in
		// encoded form, using the host charset.
		return encodeString(this.mHostLoginName, mHostCharset);
	}

	// ターゲットプリンタ名 ゲッタ・セッター
	public String getHostPrinterName() {
		return this.mHostPrinterName;
	}
	public void setHostPrinterName(String _hostPrinterName) {
		this.mHostPrinterName = _hostPrinterName;
	}
	public byte[] getBytecodeOfHostPrinterName() {
		// The printer name uses the same host charset as the host and login names.
		return encodeString(this.mHostPrinterName, mHostCharset);
	}

	// 認証用ユーザ名 ゲッタ、セッタ
	public String getAuthUserName() {
		return this.mAuthUserName;
	}
	public void setAuthUserName(String _authUserName) {
		this.mAuthUserName = _authUserName;
	}
	public byte[] getBytecodeOfAuthUserName() {
		// Uses mAuthUserNameCharset, which is set on its own and is independent of both the host
		// charset and the locale charset.
		return encodeString(this.mAuthUserName, mAuthUserNameCharset);
	}

	//  認証用ユーザ名の文字コード種別 ゲッタ、セッタ
	public E_CHARSET getAuthUserNameCharset() {
		return this.mAuthUserNameCharset;
	}
	public void setAuthUserNameCharset(E_CHARSET _authUserNameCharset) {
		this.mAuthUserNameCharset = _authUserNameCharset;
	}
	public int getAuthUserNameCharsetOrdinal() {
		// Same declaration-order mapping as getHostCharsetOrdinal, for example 1 when the charset
		// is Shift JIS.
		return this.mAuthUserNameCharset.ordinal();
	}

	// 認証パスワード ゲッタ、セッタ
	public String getAuthPassword() {
		return this.mAuthPassword;
	}
	public void setAuthPassword(String _authPassword) {
		this.mAuthPassword = _authPassword;
	}
	public byte[] getBytecodeOfAuthPassword() {
		// Encoded with mAuthPasswordCharset, which can differ from the charset used for the
		// authentication user name.
		return encodeString(this.mAuthPassword, mAuthPasswordCharset);
	}

	// 認証パスワードの文字コード種別 ゲッタ,セッタ
	public E_CHARSET getAuthPasswordCharset() {
		return this.mAuthPasswordCharset;
	}
	public void setAuthPasswordCharset(E_CHARSET _authPasswordCharset) {
		this.mAuthPasswordCharset = _authPasswordCharset;
	}
	public int getAuthPasswordCharsetOrdinal() {
		return this.mAuthPasswordCharset.ordinal();
	}

	// Hostサーバーからの暗号化指定 ゲッタ,セッタ
	public int getAuthEncryptSetting() {
		// Returns 2 until setAuthEncryptSetting is called, and the setter stores any int
		// unchanged.
		return this.mAuthEncryptSetting;
	}
	public void setAuthEncryptSetting(int _authEncryptSetting) {
		this.mAuthEncryptSetting = _authEncryptSetting;
	}

	// Hostサーバーからの暗号化方式 ゲッタ セッタ
	public int getAuthEncryptMethod() {
		return this.mAuthEncryptMethod;
	}
	public void setAuthEncryptMethod(int _authEncryptMethod) {
		this.mAuthEncryptMethod = _authEncryptMethod;
	}

	// ユーザコード. ゲッタ・セッタ
	public String getUserCode() {
		return this.mUserCode;
	}
	public void setUserCode(String _userCode) {
		this.mUserCode = _userCode;
	}
	public byte[] getBytecodeOfUserCode() {
		// The user code is encoded with the locale charset chosen at construction.
		return encodeString(this.mUserCode, mCharset);
	}

	// ユーザコード指定方法 ゲッタ・セッタ
	public int getUserCodeOem() {
		return this.mUserCodeOem;
	}
	public void setUserCodeOem(int _userCodeOem) {
		this.mUserCodeOem = _userCodeOem;
	}

	// ページ数. ゲッタ・セッタ
	public int getJobPageCnt() {
		return this.mJobPageCnt;
	}
	public void setJobPageCnt(int _jobPageCnt) {
		this.mJobPageCnt = _jobPageCnt;
	}

	// ステープル設定. ゲッタ・セッタ
	public int getStaple() {
		return this.mStaple;
	}
	public void setStaple(int _staple) {
		this.mStaple = _staple;
	}

	// 印刷方向. ゲッタ・セッタ
	public int getOrientation() {
		return this.mOrientation;
	}
	public void setOrientation(int _orientation) {
		this.mOrientation = _orientation;
	}

	// 用紙サイズ設定. ゲッタ・セッタ
	public int getPaperSize() {
		return this.mPaperSize;
	}
	public void setPaperSize(int _paperSize) {
		this.mPaperSize = _paperSize;
	}

	// 用紙サイズ設定 String型 ゲッタ・セッタ
	public String getPaperSizeString() {
		return this.mPaperSizeString;
	}
	public void setPaperSizeString(String _paperSizeString) {
		this.mPaperSizeString = _paperSizeString;
	}
	public byte[] getBytecodeOfPaperSizeString() {
		// For the default A4, each character maps to one byte in both Shift-JIS and windows-1252,
		// so the result is 2 bytes.
		return encodeString(this.mPaperSizeString, mCharset);
	}

	// 用紙サイズ指定方法 ゲッタ・セッタ
	public int getPaperSizeOem() {
		return this.mPaperSizeOem;
	}
	public void setPaperSizeOem(int _paperSizeOem) {
		this.mPaperSizeOem = _paperSizeOem;
	}

	// 用紙サイズ 本体TableSIze ゲッタ・セッタ
	public int getPaperSizeType() {
		return this.mPaperSizeType;
	}
	public void setPaperSizeType(int _paperSizeType) {
		this.mPaperSizeType = _paperSizeType;
	}

	// カラーマッチング PDL判別用 ゲッタ・セッタ
	public int getColorProfileOem() {
		return this.mColorProfileOem;
	}
	public void setColorProfileOem(int _colorProfileOem) {
		this.mColorProfileOem = _colorProfileOem;
	}

	//ColorProfile ゲッタ・セッタ
	public int getColorProfileType() {
		return this.mColorProfileType;
	}
	public void setColorProfileType(int _colorProfileType) {
		this.mColorProfileType = _colorProfileType;
	}

	// 印字開始ページ. ゲッタ・セッタ
	public int getStartPage() {
		// Both page bounds default to 1, and their setters store any value without range checks.
		return this.mStartPage;
	}
	public void setStartPage(int _startPage) {
		this.mStartPage = _startPage;
	}

	// 印字終了ページ. ゲッタ・セッタ
	public int getEndPage() {
		return this.mEndPage;
	}
	public void setEndPage(int _endPage) {
		this.mEndPage = _endPage;
	}

	// ****************************************************************
	// 共通処理メソッド

	/**
	 * String型の文字コードを変換する。
	 * @param str
	 *            変換対象データ
	 * @param charset
	 *            文字コード種別
	 *
	 * @return byte[] バイト列データ
	 */
	private byte[] encodeString(String str, E_CHARSET charset) {
		logger.trace("encodeString(String) - start");
		// Starts as null so that a null input returns null, which lets callers tell an unset field
		// from an empty one.
		byte[] bytes = null;
		if ( str == null) {
			bytes = null;
		}else{
			try {
				// Looks up the charset by the name from E_CHARSET.toString. A name this JVM does
				// not support throws UnsupportedEncodingException, which the catch handles.
				bytes = str.getBytes(charset.toString());
			} catch (UnsupportedEncodingException e) {
				// The warning records the exception before the fallback encoding replaces the
				// result.
				logger.warn("encodeString(String)", e);
				// The fallback uses the platform default charset, so the bytes then depend on the
				// JVM's configuration rather than on the requested charset.
				bytes = str.getBytes(); // デフォルトの文字コードで変換。
				e.printStackTrace();
			}
			// The end trace is written only for non-null input, because a null input skips this
			// branch.
			logger.trace("encodeString(String) - end");
		}
		// Returns null only when str was null; otherwise it returns the array produced by
		// getBytes.
		return bytes;
	}
}
