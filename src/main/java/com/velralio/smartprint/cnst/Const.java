/*
 * Gathers the app's shared keys, codes, size tables and directory paths as static constants in one
 * class. The key strings name SharedPreferences files and entries, Intent extras, database tables
 * and columns, and PDL identifiers. Constants whose text is equal, such as PDL_RPCS and
 * COLUMN_RPCS, match the same entries. Several directory paths are built once, during class
 * initialization, by the two static helpers at the end. Those helpers read
 * MyApplication.getInstance(), so the class should first be touched only after the application
 * instance exists.
 */
package com.velralio.smartprint.cnst;

import android.content.Context;
import android.os.Environment;

import com.velralio.smartprint.MyApplication;

import java.io.File;

/**
 * Every member is static, so callers read the values straight from the class and never need an
 * instance.
 */
public class Const {
    //Setting param
    static public final String PREVIEW_PREFS = "previewPrefs";
    /**
     * Hard-coded path of the XML file Android writes for the preferences named by PREVIEW_PREFS,
     * whose name plus .xml forms the file name. If either string changes, or the installed
     * application id differs from the directory name, the two no longer point at the same file.
     */
    static public final String PREVIEW_PREFS_PATH = "/data/data/com.velralio.smartprint/shared_prefs/previewPrefs.xml";
    static public final String SCAN_PREFS = "scanPrefs";
    /**
     * SCAN_PREFS and SCAN_PREFS_TEMP name two separate preference files, so values written to one
     * are not visible through the other.
     */
    static public final String SCAN_PREFS_TEMP = "scanPrefsTemp";
    /**
     * Pairs with SCAN_PREFS_TEMP in the same way PREVIEW_PREFS_PATH pairs with PREVIEW_PREFS, and
     * must be kept in sync with it.
     */
    static public final String SCAN_PREFS_TEMP_PATH = "/data/data/com.velralio.smartprint/shared_prefs/scanPrefsTemp.xml";
    static public final String WEB_URL = "webUrl";
    static public final String SCAN_SETTING_TEMP_FLAG = "isFirstScanSettingTemp";
    static public final String NFC_PREFS = "nfcPrefs";
    static public final String HOME_PREFS = "homePrefs";

    static public final String PAPER_SIZE = "paperSize";
    static public final String COPIES = "copies";
    static public final String DUPLEX = "duplex";
    static public final String COLOR = "color";
    static public final String PAPER_TYPE = "paperType";
    static public final String STAPLE = "staple";
    static public final String ORIENTATION = "orientation";
    static public final String PHOTO = "photo";
    static public final String DOCUMENT = "document";
    static public final String PRINTER = "printer";
    static public final String PAGES = "pages";
    static public final String LAYOUT = "layout";
    static public final String QUALITY = "quality";
    static public final String TRAY = "tray";
    /**
     * The stored key texts are just from and to, shorter than the constant names, so a search for
     * the constant names will not find them in saved data.
     */
    static public final String PAGE_FROM = "from";
    static public final String PAGE_TO = "to";
    
    static public final String FROM_ACTIVITY = "fromActivity";
    static public final String FONT_SIZE = "fontSize";
    static public final String FONT_SIZE_STATE = "fontSizeState";
    
    static public final String SCAN_COLOR = "scanColor";
    static public final String SCAN_READ_SIZE = "scanReadSize";
    static public final String SCAN_FILE_TYPE = "scanFileType";
    /**
     * The key text carries a Dpi suffix that the constant name lacks.
     */
    static public final String SCAN_RESOLUTION = "scanResolutionDpi";
    static public final String SCAN_READ_LOCATION = "scanReadLocation";
    static public final String SCAN_PAPER_FACE = "scanPaperFace";
    static public final String SCAN_PAPER_LOCATION = "scanPaperLocation";
    static public final String SCAN_PAPER_POSITION = "scanPaperPosition";
    
    /**
     * The scanner-table keys come in width/height pairs per mode, FULL_COLOR versus MULTI and ADF
     * versus PLATAIN. The key texts shorten these to Color and Plat, and the multi keys carry no
     * colour marker at all.
     */
    static public final String SCAN_MAX_WIDTH_FULL_COLOR_ADF = "scannerTblMaxWidthColorAdf";
    static public final String SCAN_MAX_HEIGHT_FULL_COLOR_ADF = "scannerTblMaxHeightColorAdf";
    static public final String SCAN_MAX_WIDTH_FULL_COLOR_PLATAIN = "scannerTblMaxWidthColorPlat";
    static public final String SCAN_MAX_HEIGHT_FULL_COLOR_PLATAIN = "scannerTblMaxHeightColorPlat";
    static public final String SCAN_MAX_WIDTH_MULTI_ADF = "scannerTblMaxWidthAdf";
    static public final String SCAN_MAX_HEIGHT_MULTI_ADF = "scannerTblMaxHeightAdf";
    static public final String SCAN_MAX_WIDTH_MULTI_PLATAIN = "scannerTblMaxWidthPlat";
    static public final String SCAN_MAX_HEIGHT_MULTI_PLATAIN = "scannerTblMaxHeightPlat";
    static public final String SCAN_SCANNER = "scanner";
    static public final String SCAN_SCANNER_NAME = "scannerName";
    static public final String SCAN_SCANNER_IP = "scannerIpAddress";
    /**
     * The duplex pairs sit after the scanner identity keys. Only the FULL variants include Color
     * in their text (scannerTblMaxHeightColorAdfDup).
     */
    static public final String SCAN_MAX_HEIGHT_MULTI_ADF_DUPLEX = "scannerTblMaxHeightAdfDup";
    static public final String SCAN_MAX_WIDTH_MULTI_ADF_DUPLEX = "scannerTblMaxWidthAdfDup";
    static public final String SCAN_MAX_HEIGHT_FULL_ADF_DUPLEX = "scannerTblMaxHeightColorAdfDup";
    static public final String SCAN_MAX_WIDTH_FULL_ADF_DUPLEX = "scannerTblMaxWidthColorAdfDup";
    static public final String SCAN_SCANNER_HORIZON_FACE = "scannerHorizonFace";
    static public final String SCAN_SCANNER_HORIZON_BACK = "scannerHorizonBack";
    static public final String SCAN_SCANNER_FLAG = "scannerFlag";
    static public final String SCAN_SCANNER_SSID = "scannerSSID";
    
    static public final String JOB_TYPE = "jobType";
    static public final String EXTRA_ID_BOOKMARK_ID = "EXTRA_ID_BOOKMARK_ID";
    
    
    static public final String USER = "user";
    /**
     * USER/PASSWORD and LOGINNAME/LOGINPASSWORD have different texts, so they address different
     * entries even where they are written to the same store.
     */
    static public final String PASSWORD = "password";    
    static public final String LOGINNAME = "loginName";
    static public final String LOGINPASSWORD = "loginPassword";
    static public final String USERCODE = "userCode";
    
    static public final String INPUT_TYPE = "inputType";
    static public final String CHECKBOXAUTHER = "checkboxAuther";
    static public final String CHECKBOX_TWO_COLOR = "checkboxTwoColor";
    static public final String TWO_COLOR_ON = "TWO_COLOR_ON";
    static public final String TWO_COLOR_OFF = "TWO_COLOR_OFF";
    /**
     * The key text is spelled checkboxForcerdRegist, unlike the constant name. Correcting the text
     * would stop any value already saved under the old key from being found.
     */
    static public final String CHECKBOXFORCEDREGIST = "checkboxForcerdRegist";
    static public final String PRINTER_NO = "PrinterNo";//プリンタ選択時の配列番号
    static public final String PRINTER_CHOICED = "PrinterChoiced";//プリンタ選択フラグ
    /**
     * Differs from FROM_ACTIVITY ("fromActivity") only in letter case. Bundle and preference keys
     * are case-sensitive, so the two address different entries, and FROM_ACTIVITY_NAME is a third,
     * separate key.
     */
    static public final String FROMACTIVITY = "FromActivity";
    
    static public final String CONNECTION = "connection_info";
    static public final String DOCUMENT_PATH = "documentPath";
    
    static public final String SEARCH_TYPE = "searchType"; 
    static public final String SEARCH_PRINTER_SUCCESS = "searchPrinterSuccess"; 
    static public final String SEARCH_QUEUE_NAME = "queueName"; 
    
    
    /**
     * Has the int value 1, the same as PRINTER_SETTING. Where both are compared against one
     * request or result code, they cannot be told apart.
     */
    static public final int SELECT_PHONE_PHOTO = 1;
    static public final String SELECT_IMAGE_ID = "selectImageId";
    static public final String SELECT_IMAGE_PATH = "selectImagePath";
    static public final String SELECT_JOB_TYPE = "selectJobType"; 
    static public final String SELECT_JOB_PATH = "selectJobPath";
    
    /**
     * The extra keys in this group use a lowercase print_param_ prefix, while the authentication
     * group below uses property_param_. The prefix is part of the key and must be matched exactly
     * by whoever reads the extra.
     */
    static public final String ACTIVITY_EXTRA_KEY_PRINT_PARAM_COPIES = "print_param_copies";//部数
    static public final String ACTIVITY_EXTRA_KEY_PRINT_PARAM_DUPLEX = "print_param_duplex";//両面
    static public final String ACTIVITY_EXTRA_KEY_PRINT_PARAM_COLOR = "print_param_color";//色
    static public final String ACTIVITY_EXTRA_KEY_PRINT_PARAM_PAPER_SIZE = "print_param_paper_size";//用紙サイズ
    static public final String ACTIVITY_EXTRA_KEY_PRINT_PARAM_ORIENTATION = "print_param_orientation";//向き
    static public final String ACTIVITY_EXTRA_KEY_PRINT_PARAM_JOB_TYPE = "print_param_job_type";
    static public final String ACTIVITY_EXTRA_KEY_PRINT_PARAM_PAGE_LAYOUT = "print_param_page_layout";//レーアウト
    static public final String ACTIVITY_EXTRA_KEY_PRINT_PARAM_STAPLE = "print_param_staple";//ステープル
    /**
     * The page-range keys are longer than their constant names suggest, so sender and receiver
     * must both use these constants rather than retyping the text.
     */
    static public final String ACTIVITY_EXTRA_KEY_PRINT_PARAM_START_PAGE = "print_param_set_printed_page_range_start_page"; //印刷START頁
    static public final String ACTIVITY_EXTRA_KEY_PRINT_PARAM_END_PAGE = "print_param_set_printed_page_range_end_page"; //印刷END頁    
    
    static public final String ACTIVITY_EXTRA_KEY_PRINT_PARAM_LOGIN_USER_NAME = "property_param_login_user_name"; //登录名
    static public final String ACTIVITY_EXTRA_KEY_PRINT_PARAM_LOGIN_PASSWORD = "property_param_password"; //登录密码
    static public final String ACTIVITY_EXTRA_KEY_PRINT_PARAM_USER_CODE = "property_param_user_code"; //ユーザーコード
    static public final String ACTIVITY_EXTRA_KEY_PRINT_PARAM_AUTHORIZE = "property_param_authorize"; //認証
    static public final String ACTIVITY_EXTRA_KEY_PRINT_PARAM_IS_QRCODE_READ = "property_param_is_qrcode_read"; //認証QRCODE
    static public final String ACTIVITY_EXTRA_KEY_PRINT_PARAM_PDLLIST = "property_param_pdllist"; //所有pdl
    
    static public final String ACTIVITY_EXTRA_KEY_FILE_PATH_ARRAY = "file_path_array";//ファイルパス
    static public final String ACTIVITY_EXTRA_KEY_FILE_IS_PDF = "is_pdf_file"; //是否PDF文件
    static public final String ACTIVITY_EXTRA_KEY_FILE_PDF_PASSWORD = "property_param_pdf_password"; //PDF密码
    static public final String ACTIVITY_EXTRA_KEY_IP_ADDRESS = "ip_address"; //ip addr
    /**
     * Shares the print_param_job_type prefix with ACTIVITY_EXTRA_KEY_PRINT_PARAM_JOB_TYPE but is a
     * different key. It is also distinct from ACTIVITY_EXTRA_KEY_PRINT_PARAM_LOGIN_PASSWORD.
     */
    static public final String ACTIVITY_EXTRA_KEY_PRINT_PARAM_PASSWORD = "print_param_job_type_password"; //Password印刷的
    static public final String ACTIVITY_EXTRA_KEY_PRINT_PARAM_USER_ID = "print_param_job_type_user"; //User印刷
    static public final String ACTIVITY_EXTRA_KEY_CLIENT_PORT_NO = "sdp_client_port_no";//port no   
    static public final String ACTIVITY_EXTRA_KEY_ERR_MSG = "sdp_error_message";//sdp error message
    
 
    /**
     * The PDL identifiers rpcs and pdf are the same texts as COLUMN_RPCS and COLUMN_PDF below, so
     * a value equal to one of them also equals the other.
     */
    static public final String PDL_RPCS = "rpcs";
    static public final String PDL_PDF = "pdf";
    static public final String PDL_RPCSR = "rpcsr";
    static public final String PDL_PCL6 = "pcl6";
    
    static public final String COLUMN_SELECT_STATE = "select_state";
    static public final String COLUMN_NAME = "name";
    static public final String COLUMN_IP = "ip";
    static public final String COLUMN_SSID = "ssid";
    static public final String COLUMN_GJ = "gj";
    static public final String COLUMN_RPCS = "rpcs";
    static public final String COLUMN_PDF = "pdf";
    static public final String COLUMN_PDL = "pdl";
    static public final String COLUMN_SCAN_SUPPORTED = "scan_supported";//扫描支持
    static public final String COLUMN_SCAN_READ_AREA_REFERENCE_POSITION_TBL_HORIZON_FACE = "horizon_face";//可扫描水平位置
    static public final String COLUMN_SCAN_READ_AREA_REFERENCE_POSITION_TBL_HORIZON_BACK = "horizon_back";//可扫描水平位置
    static public final String COLUMN_DEVICE_REGISTERED_VER2313_LATER = "device_registered_ver2313_later";
    static public final String COLUMN_LOCATION = "location";    //打印机所在地    
    static public final String COLUMN_SERVER_PRINT_PROTOCOL = "server_print_protocol";   //打印协议

    /**
     * The column text queue_name differs from the SEARCH_QUEUE_NAME key queueName, so the database
     * and the Intent/preferences layer use separate names for the queue.
     */
    static public final String COLUMN_QUNUENAME = "queue_name";   //打印队列名
    static public final String COLUMN_USERNAME = "user_name";   //用户名
    static public final String COLUMN_USERPASSWORD = "user_password";   //用户密码
    static public final String COLUMN_DOMAINNAME = "domain_name";  //域名
    
    
    static public final String COLUMN_SCN_SUPPORT_AUTO_DETECT = "support_auto_detect";//scan auto detect support
    static public final String COLUMN_SCN_MEDIA_DIM_MAX_FEED_TBL_MAX_HEIGHT_UM_MULTI_LEVEL_ADF = "height_multi_adf";//multi color adf height
    static public final String COLUMN_SCN_MEDIA_DIM_MAX_FEED_TBL_MAX_WIDTH_UM_MULTI_LEVEL_ADF = "width_multi_adf";//multi color adf width
    static public final String COLUMN_SCN_MEDIA_DIM_MAX_FEED_TBL_MAX_HEIGHT_UM_FULL_COLOR_LEVEL_ADF = "height_full_color_adf";//full color adf height
    static public final String COLUMN_SCN_MEDIA_DIM_MAX_FEED_TBL_MAX_WIDTH_UM_FULL_COLOR_LEVEL_ADF = "width_full_color_adf";//full color adf width
    static public final String COLUMN_SCN_MEDIA_DIM_MAX_FEED_TBL_MAX_HEIGHT_UM_MULTI_LEVEL_PLATAIN = "height_multi_platain";//multi color platain height
    static public final String COLUMN_SCN_MEDIA_DIM_MAX_FEED_TBL_MAX_WIDTH_UM_MULTI_LEVEL_PLATAIN = "width_multi_platain";//multi color platain width
    static public final String COLUMN_SCN_MEDIA_DIM_MAX_FEED_TBL_MAX_HEIGHT_UM_FULL_COLOR_LEVEL_PLATAIN = "height_full_color_platain";//full color platain height
    static public final String COLUMN_SCN_MEDIA_DIM_MAX_FEED_TBL_MAX_WIDTH_UM_FULL_COLOR_LEVEL_PLATAIN = "width_full_color_platain";//full color platain width
    static public final String COLUMN_SCN_MEDIA_DIM_MAX_FEED_TBL_MAX_HEIGHT_UM_MULTI_LEVEL_ADF_DUPLEX = "height_multi_adf_duplex";//multi color adf duplex height
    static public final String COLUMN_SCN_MEDIA_DIM_MAX_FEED_TBL_MAX_WIDTH_UM_MULTI_LEVEL_ADF_DUPLEX = "width_multi_adf_duplex";//multi color adf duplex width
    /**
     * The column texts are shortened forms of the constant names. The FULL_COLOR duplex pair drops
     * color (height_full_adf_duplex), while the simplex pair above keeps it
     * (height_full_color_adf).
     */
    static public final String COLUMN_SCN_MEDIA_DIM_MAX_FEED_TBL_MAX_HEIGHT_UM_FULL_COLOR_LEVEL_ADF_DUPLEX = "height_full_adf_duplex";//full adf duplex height
    static public final String COLUMN_SCN_MEDIA_DIM_MAX_FEED_TBL_MAX_WIDTH_UM_FULL_COLOR_LEVEL_ADF_DUPLEX = "width_full_adf_duplex";//full adf duplex width
    

    /**
     * Each paper size has a height and a width for the four tags 600, 300, 200 and 72 in its name,
     * and every height is larger than its width. For A4 the 600 values are exactly twice the 300
     * ones (3508 × 2 = 7016). That does not hold for every size (A3: 4960 × 2 = 9920, not 9924),
     * so each value must be read from the table, not derived.
     */
    public static final float A3_600_H = 9924.0f;
    /**
     * At every tag the A3 width equals the A4 height: 7016, 3508, 2340 and 842.
     */
    public static final float A3_600_W = 7016.0f;
    public static final float A3_300_H = 4960.0f;
    public static final float A3_300_W = 3508.0f;
    public static final float A3_200_H = 3308.0f;
    public static final float A3_200_W = 2340.0f;
    public static final float A3_72_H  = 1191.0f;
    public static final float A3_72_W  = 842.0f;
    public static final float A4_600_H = 7016.0f;
    /**
     * At every tag the A4 width equals the A5 height: 4960, 2480, 1652 and 595.
     */
    public static final float A4_600_W = 4960.0f;
    public static final float A4_300_H = 3508.0f;
    public static final float A4_300_W = 2480.0f;
    public static final float A4_200_H = 2340.0f;
    public static final float A4_200_W = 1652.0f;
    public static final float A4_72_H  = 842.0f;
    public static final float A4_72_W  = 595.0f;
    public static final float A5_600_H = 4960.0f;
    public static final float A5_600_W = 3504.0f;
    public static final float A5_300_H = 2480.0f;
    public static final float A5_300_W = 1748.0f;
    public static final float A5_200_H = 1652.0f;
    public static final float A5_200_W = 1168.0f;
    public static final float A5_72_H  = 595.0f;
    /**
     * The only fractional entry in the tables. Because the fields are float, 420.5 is held
     * exactly.
     */
    public static final float A5_72_W  = 420.5f;
    public static final float B4_600_H = 8600.0f;
    /**
     * At every tag the B4 width equals the B5 height: 6076, 3040, 2024 and 729.
     */
    public static final float B4_600_W = 6076.0f;
    public static final float B4_300_H = 4300.0f;
    public static final float B4_300_W = 3040.0f;
    public static final float B4_200_H = 2868.0f;
    public static final float B4_200_W = 2024.0f;
    public static final float B4_72_H  = 1032.0f;
    public static final float B4_72_W  = 729.0f;
    public static final float B5_600_H = 6076.0f;
    public static final float B5_600_W = 4300.0f;
    public static final float B5_300_H = 3040.0f;
    public static final float B5_300_W = 2152.0f;
    public static final float B5_200_H = 2024.0f;
    public static final float B5_200_W = 1432.0f;
    public static final float B5_72_H  = 729.0f;
    public static final float B5_72_W  = 516.0f;
    public static final float LETTER_600_H = 6592.0f;
    /**
     * At every tag the LETTER width equals the HALFLETTER height, and LEGAL uses the same widths
     * as LETTER (5100, 2552, 1700, 612).
     */
    public static final float LETTER_600_W = 5100.0f;
    public static final float LETTER_300_H = 3296.0f;
    public static final float LETTER_300_W = 2552.0f;
    public static final float LETTER_200_H = 2196.0f;
    public static final float LETTER_200_W = 1700.0f;
    public static final float LETTER_72_H  = 791.0f;
    public static final float LETTER_72_W  = 612.0f;
    public static final float HALFLETTER_600_H = 5100.0f;
    public static final float HALFLETTER_600_W = 3300.0f;
    public static final float HALFLETTER_300_H = 2552.0f;
    public static final float HALFLETTER_300_W = 1650.0f;
    public static final float HALFLETTER_200_H = 1700.0f;
    public static final float HALFLETTER_200_W = 1100.0f;
    public static final float HALFLETTER_72_H  = 612.0f;
    public static final float HALFLETTER_72_W  = 396.0f;
    public static final float LEGAL_600_H = 8408.0f;
    public static final float LEGAL_600_W = 5100.0f;
    public static final float LEGAL_300_H = 4204.0f;
    public static final float LEGAL_300_W = 2552.0f;
    public static final float LEGAL_200_H = 2804.0f;
    public static final float LEGAL_200_W = 1700.0f;
    public static final float LEGAL_72_H  = 1009.0f;
    public static final float LEGAL_72_W  = 612.0f;
    public static final float DLT_600_H = 10200.0f;
    /**
     * At every tag the DLT width equals the LETTER height: 6592, 3296, 2196 and 791.
     */
    public static final float DLT_600_W = 6592.0f;
    public static final float DLT_300_H = 5100.0f;
    public static final float DLT_300_W = 3296.0f;
    public static final float DLT_200_H = 3400.0f;
    public static final float DLT_200_W = 2196.0f;
    public static final float DLT_72_H  = 1224.0f;
    public static final float DLT_72_W  = 791.0f;
    
    public static final String PRINTER_PRINT_ACTION = "com.velralio.smartprint.setting.printer";
    public static final String PRINTER_SCAN_ACTION = "com.velralio.smartprint.setting.scanner";
    public static final String REMOTE_CONTROLLER_ACTION_EASY_PRINT = "remote_controller_easy_print";
    public static final String REMOTE_CONTROLLER_ACTION_DETAIL_PRINT = "remote_controller_detail_print";
    /**
     * One database file holds two tables, DEVICE_TABLE_NAME and PREVIEW_DEVICE_TABLE_NAME. The
     * COLUMN_ names above are their column texts.
     */
    public static final String DATABASE_NAME = "device_info_db";
    public static final String DEVICE_TABLE_NAME = "device";
    public static final String PREVIEW_DEVICE_TABLE_NAME = "preview_device";
    /**
     * The asset folders end in the same names, dither and colorprofile, as the on-device folders
     * DITHER_DIR and COLORPROFILE_DIR below.
     */
    public static final String ASSETS_DITHER_DIR = "pdl_lib/dither";
    public static final String ASSETS_COLORPROFILE_DIR = "pdl_lib/colorprofile";
    /**
     * Evaluated once, at class initialization, by calling getFilesDirPath(). If
     * MyApplication.getInstance() returns null at that moment, initialization fails with a
     * NullPointerException. The string stays fixed afterwards even if the chosen directory later
     * becomes unwritable.
     */
    public static final String DITHER_DIR = getFilesDirPath() + "/dither";
    public static final String COLORPROFILE_DIR = getFilesDirPath() + "/colorprofile";
    public static final String FILE_NAME = "SmartDevicePrintDocument";
    /**
     * A forward slash, which is the path separator on Android file systems.
     */
    public static final String SEPERATER = "/";
    public static final int LISTBG = -526345;
    public static final int IMGBG = -2631721;
    public static final int IMGSTROKE = -4408132;
    public static final int WHITE = -1;
    public static final int BLUE = -7353119;
    public static final String FROM_ACTIVITY_NAME = "FromActivityName";
    public static final String CLIPBOARD = "clipboard";
    public static final String PREFERENCES_BOOKMARKS_SORT_MODE = "BookmarksSortMode";
    public static final String EXTRA_ID_BOOKMARK_TITLE = "EXTRA_ID_BOOKMARK_TITLE";
    public static final String EXTRA_ID_BOOKMARK_URL = "EXTRA_ID_BOOKMARK_URL";
    public static final String EXTRA_ID_BOOKMARK_FAVICON = "EXTRA_ID_BOOKMARK_FAVICON";
    
    //ClipBoard
    public static final String CLIPBOARD_TMP_FOLDER = "/clip_temp";

    //临时文件
    public static final String TEMP_FILE_RELATIVE_PATH = getCacheDirPath() + "/nomedia";
    /**
     * Like TEMP_FILE_RELATIVE_PATH on the line above, this path is fixed at class initialization
     * from getCacheDirPath(). The two differ only in the appended folder name.
     */
    public static final String CLOUD_FILE_DOWNLOAD_PATH = getCacheDirPath() + "/cloud";

    public static final String HOME_PRN = "isPrnSaved";
    /**
     * These three codes have distinct values 1, 2 and 3. PRINTER_SETTING shares its value with
     * SELECT_PHONE_PHOTO.
     */
    public static final int PRINTER_SETTING = 1;
    public static final int PRINTER_PRINT = 2;
    public static final int PRINTER_SCAN = 3;

    //Scan
    static public final String SCAN_DATA_PATH = Environment.getExternalStorageDirectory() + "/Ricoh/SmartDevPrint/scandata";
    /**
     * Unlike SCAN_DATA_PATH above, which is built from Environment.getExternalStorageDirectory(),
     * this path sits under the app cache directory. Both strings are fixed when the class
     * initializes.
     */
    static public final String SCAN_DATA_PATH_TEMP = getCacheDirPath() + "/scandata_temp";
    /**
     * The horizontal layout codes run 1 to 3. The face/back codes below reuse 2 and 3, so a value
     * such as 2 means CENTER or FACE only according to which table it is read against.
     */
    public static final int SCAN_TBL_HORIZON_LEFT      = 1; //for layout
    public static final int SCAN_TBL_HORIZON_CENTER    = 2; //for layout
    public static final int SCAN_TBL_HORIZON_RIGHT     = 3; //for layout
    public static final int VAL_POSITION_TBL_TYPE_FACE = 2; //for face
    public static final int VAL_POSITION_TBL_TYPE_BACK = 3; //for back

    //默认的打印JOB名
    public static final String DEFAULT_JOBNAME = "SmartDevicePrint";

    /**
     * Prefers the app-specific external files directory. It falls back to the internal
     * getFilesDir() path when getExternalFilesDir(null) returns null, as it does when shared
     * storage is unavailable, or when that directory is not writable. For example, with storage
     * unmounted the result is the internal files path. Each call checks again, unlike the
     * constants built from it.
     */
    public static String getFilesDirPath() {
        Context ctx = MyApplication.getInstance();
        File externalFilesDir = ctx.getExternalFilesDir(null);
        return (externalFilesDir != null && externalFilesDir.canWrite()) ? externalFilesDir.getPath() : ctx.getFilesDir().getPath();
    }

    /**
     * Follows the same external-then-internal rule as getFilesDirPath, using getExternalCacheDir()
     * and getCacheDir(). It obtains the context through getApplicationContext(), so both calls
     * resolve against the application context.
     */
    public static String getCacheDirPath() {
        Context ctx = MyApplication.getInstance().getApplicationContext();
        File externalCacheDir = ctx.getExternalCacheDir();
        return (externalCacheDir != null && externalCacheDir.canWrite())  ? externalCacheDir.getPath() : ctx.getCacheDir().getPath();
    }
}
