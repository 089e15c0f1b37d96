/*
 * Recognises OEM printer models from a printer name by a case-insensitive substring search against
 * string-array resources, one array per E_OEM_PRINTER_MODEL constant. The isOemPrinter overloads
 * only report whether an entry occurs in the name. getOemType chooses the model whose longest
 * matching entry is longest. Each lookup reads the arrays again through
 * MyApplication.getInstance().getResources(), with no caching. A null printer name throws
 * NullPointerException at toLowerCase.
 */
package com.velralio.smartprint.print;

import android.content.res.Resources;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OemPrinterUtil {
    private static final Logger logger = LoggerFactory.getLogger(OemPrinterUtil.class);

    /**
     * Private so the class is used only through its static methods.
     */
    private OemPrinterUtil() {
    }

    /**
     * プリンタ名からOEMプリンタかを判定する
     * 
     * @param printerName
     * @return true : OEMプリンタ
     */
    public static boolean isOemPrinter(String printerName) {
        boolean ret = false;
        logger.trace("isOemPrinter(String) - start");

        // Models are tried in enum order and the loop stops at the first match. Which model
        // matched is not returned; getOemType gives that.
        for (E_OEM_PRINTER_MODEL modelName : E_OEM_PRINTER_MODEL.values()) {
            if (isMatch(printerName, modelName)) {
                ret = true;
                logger.trace("isOemPrinter(String) - end");
                return ret;
            }
        }

        logger.trace("isOemPrinter(String) - end");
        return ret;
    }

    /**
     * OEMプリンタの機種名を比較
     * 
     * @param printerName プリンタ名
     * @param modelName OEMプリンタ機種名
     * @return true : 該当
     */
    public static boolean isOemPrinter(String printerName, E_OEM_PRINTER_MODEL modelName) {

        boolean ret = false;

        logger.trace("isOemPrinter(String, E_OEM_PRINTER_MODEL) - start");

        // Only the given model's entries are checked. A null modelName throws NullPointerException
        // when getOemPrinters reads its resource id.
        if (isMatch(printerName, modelName)) {
            ret = true;
            logger.trace("isOemPrinter(String, E_OEM_PRINTER_MODEL) - end");
            return ret;
        }

        logger.trace("isOemPrinter(String, E_OEM_PRINTER_MODEL) - end");
        return ret;
    }

    /**
     * OEMプリンタの機種を取得
     * 
     * @return OEMプリンタ機種
     */
    public static E_OEM_PRINTER_MODEL getOemType(String printerName) {

        E_OEM_PRINTER_MODEL ret = null;
        // Starting at zero means a model is chosen only when a matching entry has positive length.
        // ret stays null when nothing matches, so callers must handle a null result.
        int lenMax = 0;

        logger.trace("isOemPrinter(String, E_OEM_PRINTER_MODEL) - start");

        for (E_OEM_PRINTER_MODEL modelName : E_OEM_PRINTER_MODEL.values()) {

            int len = searchPrinterName(printerName, modelName);

            // The strict comparison keeps the earlier enum constant on a tie. Example: if a
            // 4-character entry of one model and an 8-character entry of another both occur in the
            // name, the second model wins. With two 8-character matches, the one first in enum
            // order wins.
            if (lenMax < len) {
                ret = modelName;
                lenMax = len;
            }
        }

        logger.trace("isOemPrinter(String, E_OEM_PRINTER_MODEL) - end");
        return ret;
    }

    /**
     * プリンタ名のOEM機種名を比較する
     * 
     * @param printerName
     * @param modelName
     * @return true : 該当
     */
    private static boolean isMatch(String printerName, E_OEM_PRINTER_MODEL modelName) {
        boolean ret = false;

        logger.trace("searchOemPrinter(String, E_OEM_PRINTER_MODEL) - start");

        // Both strings are lowered so the test ignores case. The entry only has to occur somewhere
        // in the name, so extra text before or after it still matches.
        String lowerPrinterlName = printerName.toLowerCase();
        String[] oemPrinters = getOemPrinters(modelName);

        for (String oemPrinterName : oemPrinters) {
            if (lowerPrinterlName.indexOf(oemPrinterName.toLowerCase()) != -1) {
                ret = true;
                logger.trace("searchOemPrinter(String, E_OEM_PRINTER_MODEL) - end");
                return ret;
            }
        }

        logger.trace("searchOemPrinter(String, E_OEM_PRINTER_MODEL) - end");
        return ret;
    }

    /**
     * プリンタ名のOEM機種名を比較する
     * 
     * @param printerName
     * @param modelName
     * @return 文字数
     */
    private static int searchPrinterName(String printerName, E_OEM_PRINTER_MODEL modelName) {

        int ret = 0;

        logger.trace("searchOemPrinter(String, E_OEM_PRINTER_MODEL) - start");

        String lowerPrinterlName = printerName.toLowerCase();
        String[] oemPrinters = getOemPrinters(modelName);

        // Unlike isMatch, this scans every entry so it can return the length of the longest one
        // found in the name, or 0 when none occurs.
        for (String oemPrinterName : oemPrinters) {
            if (lowerPrinterlName.indexOf(oemPrinterName.toLowerCase()) != -1) {
                int len = oemPrinterName.length();
                if (ret < len) {
                    ret = len;
                }
            }
        }
        logger.trace("searchOemPrinter(String, E_OEM_PRINTER_MODEL) - end");
        return ret;
    }

    /**
     * OEM機種リソースを取得
     * 
     * @param oemModel
     */
    private static String[] getOemPrinters(E_OEM_PRINTER_MODEL oemModel) {
        String[] oemModels;
        int resourceId;
        Resources resource;

        logger.trace("getOemModels(E_OEM_PRINTER_MODEL) - start");

        // The constant carries the string-array resource id, and the array is fetched again on
        // every call.
        resourceId = oemModel.getOemModelId();
        resource = MyApplication.getInstance().getResources();
        oemModels = resource.getStringArray(resourceId);

        logger.trace("getOemModels(E_OEM_PRINTER_MODEL) - end");
        return oemModels;
    }

    public enum E_OEM_PRINTER_MODEL {

        MIDAS_P1(R.array.oem_printer_midas_p1),
        MOSEL_P1(R.array.oem_printer_mosel_p1),
        PERSEUS_MF3(R.array.oem_printer_perseus_mf3),
        LIONEL_MF1(R.array.oem_printer_lionel_mf1),
        RINMEI_MF1(R.array.oem_printer_rinmei_mf1),
        RINMEI_MF2(R.array.oem_printer_rinmei_mf2),
        PERSEUS_MF4(R.array.oem_printer_perseus_mf4),
        OPAL_MF2(R.array.oem_printer_opal_mf2),
        REMY_MF1(R.array.oem_printer_remy_mf1),
        REMY_MF2(R.array.oem_printer_remy_mf2),
        OPAL_MF3(R.array.oem_printer_opal_mf3);

        /**
         * String-array resource id, passed by getOemPrinters to Resources.getStringArray.
         */
        private int oemModelId;

        private E_OEM_PRINTER_MODEL(int oemId) {
            this.oemModelId = oemId;
        }

        public int getOemModelId() {
            return this.oemModelId;
        }
    }
}
