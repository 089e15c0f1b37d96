package com.velralio.smartprint.print;

/**
 * <p>
 * 画像変換するリスナ。
 * </p>
 */
public interface ConvertListener {
    /**
     * <p>
     * 画像変換結果を受け取る。
     * </p>
     *
     * @param result
     *            画像変換結果。 prnPath: 画像ファイルのパス errorCode: 結果コード
     */
    public void onConverted(ConvertResult result);
}
