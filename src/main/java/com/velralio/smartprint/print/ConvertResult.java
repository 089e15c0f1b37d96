package com.velralio.smartprint.print;

/**
 * <p>
 * ネットワーク印刷で使用するprnバイナリファイルの作成結果を格納するクラスです。
 * </p>
 */
public class ConvertResult {
    /** 印刷ファイル（.prn）が作成された */
    public static final int CODE_SUCCESS = 0;
    /** 印刷するファイルが開けなかった */
    public static final int CODE_OPEN_FILE_FAIL = 1;
    /** 内部処理でエラーが発生 */
    public static final int CODE_LIB_ERROR = 3;
    /** メモリ不足 */
    public static final int CODE_MEMORY_LOW = 2;
    /** 8ビット/24ビットのJPEGではない */
    public static final int CODE_NOT_8_24_JPG = 4;
    /** 印刷がキャンセルされた */
    public static final int CODE_PRINT_CANCLE = 5;
    /** Gloriaへの1件の送信が完了した */
    public static final int CODE_GLORIA_SENDONE_OK = 6;
    /** Gloriaへの送信に成功した */
    public static final int CODE_GLORIA_SEND_SUCCESS = 7;
    /** その他のエラーが発生 */
    public static final int CODE_OTHER_ERROR = 8;

    /** 印刷ファイル（.prn）が保存されたパス */
    private String prnPath = null;
    /** 結果コード */
    private int errorCode = CODE_SUCCESS;

    /**
     * <p>
     * 印刷ファイル（.prn）が保存されたパスを返します。
     * </p>
     *
     * @return 印刷ファイル（.prn）のパス
     */
    public String getPrnPath() {
        // Null until setPrnPath is called.
        return prnPath;
    }

    /**
     * <p>
     * 印刷ファイル（.prn）が保存されたパスを設定します。
     * </p>
     *
     * @param prnPath
     *            印刷ファイル（.prn）のパス
     */
    public void setPrnPath(String prnPath) {
        this.prnPath = prnPath;
    }

    /**
     * <p>
     * 印刷ファイル（.prn）の作成結果コードを返します。
     * </p>
     *
     * @return 印刷ファイル（.prn）の作成結果コード
     */
    public int getErrorCode() {
        // The code starts as CODE_SUCCESS, so a result whose code was never set reads as success.
        // Codes 6 and 7 report sending progress and success, not errors.
        return errorCode;
    }

    /**
     * <p>
     * 印刷ファイル（.prn）の作成結果コードを設定します。
     * </p>
     *
     * @param errorCode
     *            印刷ファイル（.prn）の作成結果コード
     */
    public void setErrorCode(int errorCode) {
        // The value is not checked against the CODE_ constants.
        this.errorCode = errorCode;
    }

}
