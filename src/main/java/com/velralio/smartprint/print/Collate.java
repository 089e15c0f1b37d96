/*
 * Decides whether a job is collated and expands the print file list for multiple copies. Each copy
 * of the whole sequence is sent in order.
 */
package com.velralio.smartprint.print;

import java.util.ArrayList;

class Collate {

    private Collate() {
        // インスタンス生成不可
    }

    /**
     * オートソート/スタックを行う場合はtrue、その他はfalseを返す。
     *
     * @param spec OemModelSpec
     * @param pdl PDL種別
     * @return オートソート/スタックを行う場合はtrue、その他はfalse
     */
    static boolean isCollate(final OemModelSpec spec, final int pdl) {
        // Collation applies when the model spec asks for job page counting, or when the PDL is
        // DDST. A null spec relies on the PDL check alone.
        return (spec != null && spec.useJobPageCount()) || (pdl == DeviceInfo.DDST);
    }

    /**
     * 指定した印刷回数に従い印刷ファイルパスリストを生成する。
     *
     * @param copies 同一印刷ファイルに対する印刷回数
     * @param printFiles 印刷ファイルパスリスト
     * @return 必要な印刷ファイルパスリスト
     */
    static String[] collate(final int copies, String[] printFiles) {
        // For copies 1 the same array is returned unchanged. Copies 2 with [a, b] gives [a, b, a,
        // b]. Copies 0 or a negative value gives an empty array, because num is not positive.
        if (copies != 1) {
            // 回数指定分だけ繰り返したリストを作成し、それをprintFileとする
            ArrayList<String> collateFiles = new ArrayList<String>();
            final int num = copies * printFiles.length;
            for (int i = 0; i < num; i++) {
                collateFiles.add(printFiles[i % printFiles.length]);
            }
            printFiles = collateFiles.toArray(new String[collateFiles.size()]);
        }
        return printFiles;
    }
}
