/*
 * Answers per-model feature questions for one OEM printer model. The model is fixed at
 * construction, and each query checks it against a static table shared by all instances. Most
 * tables are lists filled in instance-initializer blocks. Paper-size handling comes from one
 * EnumMap instead. Nothing in this class changes the tables after they are built, so a new enum
 * constant gets a feature only when it is added to that feature's table, and otherwise answers
 * false or PAPER_SIZE.
 */
package com.velralio.smartprint.print;

import java.util.ArrayList;
import java.util.EnumMap;

class OemModelSpec {

    /**
     * Only MIDAS_P1, PERSEUS_MF3 and MOSEL_P1 use the OEM monochrome mode; LIONEL_MF1 and the
     * seven models from RINMEI_MF1 to OPAL_MF3 get false.
     */
    private static final ArrayList<OemPrinterUtil.E_OEM_PRINTER_MODEL> OEM_MONOCHROME_MODE_MODELS =
            new ArrayList<OemPrinterUtil.E_OEM_PRINTER_MODEL>() {
                {
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.MIDAS_P1);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.PERSEUS_MF3);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.MOSEL_P1);
                }
            };

    /**
     * Every model except MOSEL_P1 and LIONEL_MF1 is listed. The anonymous subclass adds its
     * entries in an initializer block, so the list is complete before it is assigned to the field.
     */
    private static final ArrayList<OemPrinterUtil.E_OEM_PRINTER_MODEL> USE_TRAY_FRONT_BYPASS_MODELS =
            new ArrayList<OemPrinterUtil.E_OEM_PRINTER_MODEL>() {
                {                    
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.MIDAS_P1);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.PERSEUS_MF3);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.RINMEI_MF1);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.RINMEI_MF2);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.PERSEUS_MF4);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.OPAL_MF2);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.REMY_MF1);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.REMY_MF2);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.OPAL_MF3);
                }
            };            
        
    /**
     * Same set as USE_TRAY_FRONT_BYPASS_MODELS without MIDAS_P1.
     */
    private static final ArrayList<OemPrinterUtil.E_OEM_PRINTER_MODEL> USE_OEM_LOCKED_PRINT_MODELS =
            new ArrayList<OemPrinterUtil.E_OEM_PRINTER_MODEL>() {
                {                    
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.PERSEUS_MF3);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.RINMEI_MF1);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.RINMEI_MF2);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.PERSEUS_MF4);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.OPAL_MF2);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.REMY_MF1);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.REMY_MF2);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.OPAL_MF3);
                }
            };            
            
    /**
     * MOSEL_P1 plus the seven models from RINMEI_MF1 to OPAL_MF3. MIDAS_P1, PERSEUS_MF3 and
     * LIONEL_MF1 are left out, so banding is off for them.
     */
    private static final ArrayList<OemPrinterUtil.E_OEM_PRINTER_MODEL> USE_IMAGE_BANDING_MODELS =
            new ArrayList<OemPrinterUtil.E_OEM_PRINTER_MODEL>() {
                {
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.MOSEL_P1);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.RINMEI_MF1);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.RINMEI_MF2);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.PERSEUS_MF4);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.OPAL_MF2);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.REMY_MF1);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.REMY_MF2);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.OPAL_MF3);
                }
            };

    /**
     * MIDAS_P1 maps to PAPER_SIZE_OEM and every other listed model maps to PAPER_SIZE_STRING.
     * MOSEL_P1 and LIONEL_MF1 have no entry, so usingPaperSizeType falls back to PAPER_SIZE for
     * them. EnumMap takes the enum class to size its key storage.
     */
    private static final EnumMap<OemPrinterUtil.E_OEM_PRINTER_MODEL, PaperSizeType>
    USING_PAPER_SIZE_TYPE_MAP = new EnumMap<OemPrinterUtil.E_OEM_PRINTER_MODEL, PaperSizeType>(
            OemPrinterUtil.E_OEM_PRINTER_MODEL.class) {
        {
            put(OemPrinterUtil.E_OEM_PRINTER_MODEL.MIDAS_P1, PaperSizeType.PAPER_SIZE_OEM);
            put(OemPrinterUtil.E_OEM_PRINTER_MODEL.PERSEUS_MF3, PaperSizeType.PAPER_SIZE_STRING);
            put(OemPrinterUtil.E_OEM_PRINTER_MODEL.RINMEI_MF1, PaperSizeType.PAPER_SIZE_STRING);
            put(OemPrinterUtil.E_OEM_PRINTER_MODEL.RINMEI_MF2, PaperSizeType.PAPER_SIZE_STRING);
            put(OemPrinterUtil.E_OEM_PRINTER_MODEL.PERSEUS_MF4, PaperSizeType.PAPER_SIZE_STRING);
            put(OemPrinterUtil.E_OEM_PRINTER_MODEL.OPAL_MF2, PaperSizeType.PAPER_SIZE_STRING);
            put(OemPrinterUtil.E_OEM_PRINTER_MODEL.REMY_MF1, PaperSizeType.PAPER_SIZE_STRING);
            put(OemPrinterUtil.E_OEM_PRINTER_MODEL.REMY_MF2, PaperSizeType.PAPER_SIZE_STRING);
            put(OemPrinterUtil.E_OEM_PRINTER_MODEL.OPAL_MF3, PaperSizeType.PAPER_SIZE_STRING);
        }
    };
    
    /**
     * LIONEL_MF1 is the only model here and appears in no other table, so every other query
     * returns false for it and usingPaperSizeType returns PAPER_SIZE.
     */
    private static final ArrayList<OemPrinterUtil.E_OEM_PRINTER_MODEL> USE_OEM_COLOR_MATCHING_MODELS =
            new ArrayList<OemPrinterUtil.E_OEM_PRINTER_MODEL>() {
                {
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.LIONEL_MF1);
                }
            };
                        
    /**
     * The seven models RINMEI_MF1, RINMEI_MF2, PERSEUS_MF4, OPAL_MF2, REMY_MF1, REMY_MF2 and
     * OPAL_MF3. DISABLE_HOST_NAME_MODELS holds the same set.
     */
    private static final ArrayList<OemPrinterUtil.E_OEM_PRINTER_MODEL> USE_JOB_PAGE_COUNT_MODELS =
            new ArrayList<OemPrinterUtil.E_OEM_PRINTER_MODEL>() {
                {
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.RINMEI_MF1);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.RINMEI_MF2);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.PERSEUS_MF4);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.OPAL_MF2);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.REMY_MF1);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.REMY_MF2);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.OPAL_MF3);
                }
            };            
            
    /**
     * The job-page-count set without RINMEI_MF1. This is the only feature in which RINMEI_MF1 and
     * RINMEI_MF2 differ.
     */
    private static final ArrayList<OemPrinterUtil.E_OEM_PRINTER_MODEL> USE_OEM_USER_CODE_MODELS =
            new ArrayList<OemPrinterUtil.E_OEM_PRINTER_MODEL>() {
                {
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.RINMEI_MF2);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.PERSEUS_MF4);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.OPAL_MF2);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.REMY_MF1);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.REMY_MF2);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.OPAL_MF3);
                }
            };    
            
    /**
     * Same seven models as USE_JOB_PAGE_COUNT_MODELS.
     */
    private static final ArrayList<OemPrinterUtil.E_OEM_PRINTER_MODEL> DISABLE_HOST_NAME_MODELS =
            new ArrayList<OemPrinterUtil.E_OEM_PRINTER_MODEL>() {
                {
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.RINMEI_MF1);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.RINMEI_MF2);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.PERSEUS_MF4);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.OPAL_MF2);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.REMY_MF1);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.REMY_MF2);
                    add(OemPrinterUtil.E_OEM_PRINTER_MODEL.OPAL_MF3);
                }
            };                
    
    /**
     * Set only by the constructor and read by every query, so one instance always gives the same
     * answers.
     */
    private OemPrinterUtil.E_OEM_PRINTER_MODEL mOemModel;

    /**
     * A null model is accepted. No table holds null, so every boolean query then returns false and
     * usingPaperSizeType returns PAPER_SIZE.
     */
    OemModelSpec(OemPrinterUtil.E_OEM_PRINTER_MODEL oemModel) {
        mOemModel = oemModel;
    }

    boolean useOemMonochromeMode() {
        return OEM_MONOCHROME_MODE_MODELS.contains(mOemModel);
    }

    /**
     * Example: OPAL_MF2 is in the bypass list, so this returns true, while MOSEL_P1 is not, so it
     * returns false.
     */
    boolean useTrayFrontBypass() {
        return USE_TRAY_FRONT_BYPASS_MODELS.contains(mOemModel);
    }

    boolean useOemLockedPrint() {
        return USE_OEM_LOCKED_PRINT_MODELS.contains(mOemModel);
    }
    
    boolean useImageBanding() {
        return USE_IMAGE_BANDING_MODELS.contains(mOemModel);
    }
    
    PaperSizeType usingPaperSizeType() {
        // get would return null for a model without an entry, so containsKey is tested first and
        // such models get PAPER_SIZE. Example: MOSEL_P1 yields PAPER_SIZE, while REMY_MF1 yields
        // PAPER_SIZE_STRING.
        return USING_PAPER_SIZE_TYPE_MAP.containsKey(mOemModel) ? 
                USING_PAPER_SIZE_TYPE_MAP.get(mOemModel) :PaperSizeType.PAPER_SIZE;
    }
    
    boolean useOemColorMatching() {
        return USE_OEM_COLOR_MATCHING_MODELS.contains(mOemModel);
    }
    
    boolean useJobPageCount() {
        return USE_JOB_PAGE_COUNT_MODELS.contains(mOemModel);
    }    
    
    boolean useOemUserCode() {
        return USE_OEM_USER_CODE_MODELS.contains(mOemModel);
    }    
    
    boolean disableHostname() {
        return DISABLE_HOST_NAME_MODELS.contains(mOemModel);
    }    
    
    /**
     * Values returned by usingPaperSizeType; PAPER_SIZE is the default for models missing from
     * USING_PAPER_SIZE_TYPE_MAP.
     */
    enum PaperSizeType {
        PAPER_SIZE,
        PAPER_SIZE_OEM,
        PAPER_SIZE_STRING
    }
}
