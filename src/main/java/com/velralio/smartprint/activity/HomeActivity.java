/*
 * Home screen of the app: on a fresh start it resets the preview and temporary scan preferences
 * and builds the print-preview device tables, then wires seven launcher buttons that each open
 * another screen. A background CopyLibThread copies the dither and color-profile assets into app
 * storage while the UI comes up. onCreate also creates the cloud download folder, writes the saved
 * default device into the temporary scan preferences, checks runtime permissions and, outside
 * Japanese locales, shows an end-of-support dialog that opens a companion app or its store page.
 * onResume warns about unusable external storage on every return, and onDestroy deletes the
 * preview and temporary scan preference files and marks the app as no longer running through the
 * shared DataManager singleton.
 */
package com.velralio.smartprint.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.cnst.Const;
import com.velralio.smartprint.dialog.AlertDialogBuilder;
import com.velralio.smartprint.log.OSInfoLogger;
import com.velralio.smartprint.print.DeviceInfo;
import com.velralio.smartprint.scan.ScanUtil;
import com.velralio.smartprint.util.AppInfoUtil;
import com.velralio.smartprint.util.DataManager;
import com.velralio.smartprint.util.LocaleUtil;
import com.velralio.smartprint.util.ShareIntentUtil;
import com.velralio.smartprint.widget.HomeActivityImageBt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 【重要】
 * [概要] Handle[Home]画面
 *
 */
public class HomeActivity extends BaseActivity {
    private static final Logger logger = LoggerFactory.getLogger(HomeActivity.class);

    /**
     * Values substituted, in this order, for the $(year), $(month) and $(day) placeholders of the
     * support-ended message in showInfoDialogEndSupport.
     */
    private static final String SUPPORT_END_YEAR = "2018";
    private static final String SUPPORT_END_MONTH = "5";
    private static final String SUPPORT_END_DAY = "1";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.trace("onCreate(Bundle) - start");

        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views pick it up.
        setTheme(R.style.Default);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_layout);

        // Installs the custom title layout; mTitle is then looked up inside that layout, so this
        // call has to come before findViewById(R.id.title_view).
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.title_text_view_webpage);
        mTitle = (TextView) findViewById(R.id.title_view);
        // set title by HOME
        mTitle.setText(R.string.HOME_SCN_TITLE);

        // webUrl is reset to an empty string on every creation, including recreation, and commit
        // writes it synchronously before any button can open another screen.
        settingPrefs = getSharedPreferences("homePrefs", Activity.MODE_PRIVATE);
        // put init default value for webUrl;
        editPrefs = settingPrefs.edit();
        editPrefs.putString("webUrl", "");
        editPrefs.commit();

        // Runs only on a fresh launch; after a recreation such as a rotation the existing preview
        // file, device tables and scan flag are kept.
        if (savedInstanceState == null) {
            // 删除previewPrefs表
            DataManager.getInstance().deleteFiles(
                    new File(getApplicationInfo().dataDir, "shared_prefs/previewPrefs.xml"));

            // 打印预览需要的参数表初始化
            DeviceInfo.createDeviceTable();
            DeviceInfo.initPreviewDeviceTab();

            // Marks the next scan-setting visit as the first one; the flag lives in scanPrefsTemp,
            // which onDestroy deletes as a whole file.
            SharedPreferences pref = getSharedPreferences("scanPrefsTemp", Activity.MODE_PRIVATE);
            SharedPreferences.Editor scannerEditor = pref.edit();
            scannerEditor.putBoolean("isFirstScanSettingTemp", true);
            scannerEditor.commit();
        }

        initView();

        // Asset copying runs on its own thread so the file I/O does not block onCreate; nothing
        // here waits for it to finish.
        copyLibThread = new CopyLibThread();
        copyLibThread.start();

        // 創建雲端資料下載檔案夾
        creatCloudFilePath();

        // 最近設定した設定値を暫定保存した領域に設定するより
        DeviceInfo deviceInfo = DeviceInfo.loadDefaultDevice("device");

        // loadDefaultDevice can return null when no default device is stored, and in that case the
        // temporary scan preferences are left as they are.
        if (deviceInfo != null) {
            ScanUtil.setDefaultScanner(getSharedPreferences("scanPrefsTemp", Activity.MODE_PRIVATE), deviceInfo);
        }

        // 権限チェック
        checkPermission();

        // OS情報をログに出力
        OSInfoLogger.log();
        // AppicationのVersion情報をログに出力
        logger.info("App Version : " + AppInfoUtil.getVersion(this));

        // The end-of-support dialog is only built when the locale check reports a language other
        // than Japanese.
        if (!LocaleUtil.isLanguageJapanese()) {
            // 日本語環境以外の場合のみ、サポート終了ダイアログを表示する
            showInfoDialogEndSupport();
        }

        logger.trace("onCreate(Bundle) - end");
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        logger.trace("onDestroy() - start");
        super.onDestroy();
        // Cleanup mirrors onCreate: the preview prefs file is removed again, and deleting
        // scanPrefsTemp.xml discards the temporary scanner defaults and the first-scan flag.
        DataManager.getInstance().clearPathList();
        // 削除previewPrefs表
        DataManager.getInstance().deleteFiles(new File(getApplicationInfo().dataDir, "shared_prefs/previewPrefs.xml"));
        DataManager.getInstance().setAppRun(false);

        //刪除暫定的 設定値 保存領域
        DataManager.getInstance().deleteFiles(new File(getApplicationInfo().dataDir, "shared_prefs/scanPrefsTemp.xml"));

        logger.trace("onDestroy() - end");
    }

    @Override
    protected void onResume() {
        logger.trace("onResume() - start");
        super.onResume();
        // Checked on every resume, so returning from another screen re-warns; each of the three
        // states gets its own message, and any other state shows nothing.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_REMOVED)) {
            DataManager.getInstance().createSDCardDialog(HomeActivity.this, R.string.NO_SDCARD);
            DataManager.getInstance().getmAlertDialog().show();
        } else if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            DataManager.getInstance().createSDCardDialog(HomeActivity.this, R.string.READONLY_SDCARD);
            DataManager.getInstance().getmAlertDialog().show();
        } else if (status.equals(Environment.MEDIA_SHARED)) {
            DataManager.getInstance().createSDCardDialog(HomeActivity.this, R.string.USB_CONN);
            DataManager.getInstance().getmAlertDialog().show();
        }
        // Re-enables the share-target component each time this screen comes to the front.
        ShareIntentUtil.setComponentEnabledSetting(this, true);
        logger.trace("onResume() - end");
    }

    /**
     * Single-entry list for the multi-choice dialog; flags[0] is refreshed from the stored
     * isPrnSaved value each time onCreateDialog runs.
     */
    final CharSequence[] items = { "Save Prn Files" };
    // 呈现方式: 多选框, 参数值：默认勾选的位置与项目的值相同（true默认勾选）
    boolean[] flags = new boolean[1];

    /**
     * Shared with onCreateDialog, which reassigns both fields to the same homePrefs file that
     * onCreate opened.
     */
    private SharedPreferences.Editor editPrefs;
    private SharedPreferences settingPrefs;

    /**
     * Mode 0 is the value of MODE_PRIVATE, so this opens the same homePrefs file as onCreate.
     */
    protected Dialog onCreateDialog() {
        logger.trace("onCreateDialog() - start");

        settingPrefs = getSharedPreferences("homePrefs", 0);
        editPrefs = settingPrefs.edit();
        boolean isPrnSaved = settingPrefs.getBoolean("isPrnSaved", false);
        flags[0] = isPrnSaved;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog returnDialog;
        returnDialog = builder
                .setTitle("Save Prn Files")
                .setMultiChoiceItems(items, flags,
                        new DialogInterface.OnMultiChoiceClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which, boolean isChecked) {
                                logger.trace("$DialogInterface.OnMultiChoiceClickListener.onClick(DialogInterface, int, boolean) - start");

                                // Each toggle is committed at once, so the OK button only closes
                                // the dialog and has no value to save.
                                editPrefs.putBoolean("isPrnSaved", isChecked);
                                editPrefs.commit();

                                logger.trace("$DialogInterface.OnMultiChoiceClickListener.onClick(DialogInterface, int, boolean) - end");
                            }
                        }).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        logger.trace("onCreateDialog() - end");
        return returnDialog;
    }

    /**
     * [概要] 各ボタンの押下処理を行う
     *
     */
    private void initView() {
        logger.trace("initView() - start");

        // Each button takes its icon from itemIconId and its label from itemTitleId; from the
        // cloud button on, the icon index runs one ahead of the title index (7/6, 8/7, 9/8)
        // because itemIconId has one more entry.
        photo_btn = (HomeActivityImageBt) findViewById(R.id.bt_photo);
        photo_btn.setImage1Resource(itemIconId[0]);
        photo_btn.setTextViewText(itemTitleId[0]);
        photo_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logger.trace("$View.OnClickListener.onClick(View) - start");
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this,
                        PhotoSelectActivity.class);
                startActivity(intent);
                logger.trace("$View.OnClickListener.onClick(View) - end");
            }
        });

        document_btn = (HomeActivityImageBt) findViewById(R.id.bt_document);
        document_btn.setImage1Resource(itemIconId[1]);
        document_btn.setTextViewText(itemTitleId[1]);
        document_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logger.trace("$View.OnClickListener.onClick(View) - start");
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this,
                        DocumentBrowseActivity.class);
                startActivity(intent);
                logger.trace("$View.OnClickListener.onClick(View) - end");
            }
        });
        clipboard_btn = (HomeActivityImageBt) findViewById(R.id.bt_clipboard);

        clipboard_btn.setImage1Resource(itemIconId[2]);
        clipboard_btn.setTextViewText(itemTitleId[2]);
        clipboard_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logger.trace("$View.OnClickListener.onClick(View) - start");
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this,
                        ClipBoardActivity.class);
                startActivity(intent);
                logger.trace("$View.OnClickListener.onClick(View) - end");
            }
        });
        browser_btn = (HomeActivityImageBt) findViewById(R.id.bt_browser);
        browser_btn.setImage1Resource(itemIconId[3]);
        browser_btn.setTextViewText(itemTitleId[3]);
        browser_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logger.trace("$View.OnClickListener.onClick(View) - start");
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this,
                        WebPageActivity.class);
                startActivity(intent);
                logger.trace("$View.OnClickListener.onClick(View) - end");
            }
        });

        cloud_btn = (HomeActivityImageBt) findViewById(R.id.bt_cloud);
        cloud_btn.setImage1Resource(itemIconId[7]);
        cloud_btn.setTextViewText(itemTitleId[6]);
        cloud_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logger.trace("$View.OnClickListener.onClick(View) - start");
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, CloudActivity.class);
                // Tells CloudActivity which screen opened it.
                intent.putExtra("cloud_from_activity_key", "HomeActivity");
                startActivity(intent);
                logger.trace("$View.OnClickListener.onClick(View) - end");
            }
        });

        scan_btn = (HomeActivityImageBt) findViewById(R.id.bt_scan);
        scan_btn.setImage1Resource(itemIconId[8]);
        scan_btn.setTextViewText(itemTitleId[7]);
        scan_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logger.trace("$View.OnClickListener.onClick(View) - start");
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, ScanSettingActivity.class);
                // Passes this class's full name so ScanSettingActivity knows it was started from
                // the home screen.
                intent.putExtra("FromActivityName",
                        HomeActivity.class.getName());
                startActivity(intent);
                logger.trace("$View.OnClickListener.onClick(View) - end");
            }
        });

        scandata_btn = (HomeActivityImageBt) findViewById(R.id.bt_scandata);
        scandata_btn.setImage1Resource(itemIconId[9]);
        scandata_btn.setTextViewText(itemTitleId[8]);
        scandata_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logger.trace("$View.OnClickListener.onClick(View) - start");
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, ScanDataActivity.class);
                startActivity(intent);
                logger.trace("$View.OnClickListener.onClick(View) - end");
            }
        });

        setting_btn = (HomeActivityImageBt) findViewById(R.id.bt_setting);
        setting_btn.setImage1Resource(itemIconId[4]);
        setting_btn.setTextViewText(itemTitleId[4]);
        setting_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logger.trace("$View.OnClickListener.onClick(View) - start");
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, SettingActivity.class);
                startActivity(intent);
                logger.trace("$View.OnClickListener.onClick(View) - end");
            }
        });

        logger.trace("initView() - end");
    }

    /**
     * [概要] 雲端資料下載路徑の設定処理を行う
     *
     */
    private void creatCloudFilePath() {
        logger.trace("creatCloudFilePath() - start");
        //ダウンロードフォルダのFileを生成する
        File file = new File(Const.CLOUD_FILE_DOWNLOAD_PATH);
        //下載ファイルの存在を確認する、ファイルなくだったら、作成する
        if (!file.exists()) {
            file.mkdirs();
        }
        logger.trace("creatCloudFilePath() - end");
    }

    /**
     * 【概要】
     * 必要な権限をすべて持っているか確認します。
     * 必要な権限を１つでも持っていなければ、アプリの権限設定画面への遷移を促すダイアログを表示します。
     */
    private void checkPermission() {
        // Androidバージョンが6.0以上かのチェック
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        // 許可されていなければアラート表示をする
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        // Stops at the first denied permission, so at most one dialog is shown even when several
        // are missing; the dialog opens settings rather than requesting the permission.
        for (String permission : permissions) {

            if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                // 設定画面へ遷移
                AlertDialogBuilder builder = new AlertDialogBuilder(this, AlertDialogBuilder.DIALOG_TYPE.ALERT, AlertDialogBuilder.BUTTON_TYPE.POSITIVE_AND_NEGATIVE);
                builder.setMessage(R.string.error_permission_not_allowed);
                builder.setButtonText(R.string.BTN_OK, 0, R.string.BTN_CANCEL);
                builder.setPositiveButtonListener(new AlertDialogBuilder.ButtonClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, SparseArray<Object> idValueMap) {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package: URI opens this app's own details page in system settings,
                        // where the user can grant the permissions.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                });
                builder.showDialog();
                break;
            }
        }
    }

    /**
     * 【概要】
     * サポート終了ダイアログを表示します。
     */
    private void showInfoDialogEndSupport() {

        // Placeholders are matched literally: Pattern.quote wraps them, e.g. "$(year)" becomes
        // \Q$(year)\E, because $ and ( are regex metacharacters; the replacement values contain
        // only digits, so no escaping is needed on that side.
        String[] replaceKey = { "$(year)", "$(month)", "$(day)" };
        String[] replaceValue = { SUPPORT_END_YEAR, SUPPORT_END_MONTH, SUPPORT_END_DAY };
        String replaceMessage = getString(R.string.info_support_ended);

        for (int i = 0; i < replaceKey.length; i++) {
            String key = Pattern.quote(replaceKey[i]);
            replaceMessage = replaceMessage.replaceAll(key, replaceValue[i]);
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(this, AlertDialogBuilder.DIALOG_TYPE.ALERT, AlertDialogBuilder.BUTTON_TYPE.POSITIVE_AND_NEGATIVE);
        builder.setTitle(R.string.information);
        // The export hint is appended after a blank line, below the substituted support-ended
        // text.
        builder.setMessage(replaceMessage + "\n\n" + getString(R.string.info_setting_export));
        builder.setButtonText(R.string.BTN_OK, 0, R.string.BTN_CANCEL);
        builder.setPositiveButtonListener(new AlertDialogBuilder.ButtonClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, SparseArray<Object> idValueMap) {
                // Packages are tried in order, and the first one that is installed decides the
                // action.
                String[] packegeName = { "com.velralio.smartdeviceconnector", "jp.co.ricoh.smartdeviceconnector" };
                for (String name : packegeName) {
                    PackageInfo smartDeviceConnectorInfo = getPackageInfo(name);
                    if (smartDeviceConnectorInfo == null) {
                        continue;
                    }
                    int currentVersion = smartDeviceConnectorInfo.versionCode;
                    // Integer division drops the last digit, e.g. versionCode 185 gives 18 and
                    // launches the app, while 179 gives 17 and opens its store page instead.
                    if ((currentVersion / 10) >= 18) {
                        PackageManager packageManager = getPackageManager();
                        Intent intent = packageManager.getLaunchIntentForPackage(name);
                        startActivity(intent);
                    } else {
                        Uri uri = Uri.parse("market://details?id=" + name);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                    // Either way the loop ends at the first installed package, so the fallback
                    // below runs only when neither package is installed.
                    return; // インストールされているバージョンが古くても新しくてもどっちもintentする
                }

                String marketUri;
                // Locale.JAPAN is ja_JP, so a default of plain "ja" without a country, or any
                // other locale, gets the other package's store page.
                if (Locale.JAPAN.equals(Locale.getDefault())) {
                    marketUri = "market://details?id=jp.co.ricoh.smartdeviceconnector";
                } else {
                    marketUri = "market://details?id=com.velralio.smartdeviceconnector";
                }
                Uri uri = Uri.parse(marketUri);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        builder.showDialog();
    }

    /**
     * Returns null when the package is not installed, because the NameNotFoundException is caught
     * here; callers test for null.
     */
    private PackageInfo getPackageInfo(String pkg) {
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(pkg, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Runs once per onCreate; it first clears earlier copies, then copies the dither files and
     * then the color profiles, with each directory handled in turn.
     */
    private class CopyLibThread extends Thread {

        @Override
        public void run() {

            logger.trace("run() - start");

            // Deletes earlier copies under the temp path first, because copy never overwrites a
            // file that already exists.
            File targetCopiedTempFile = new File(
                    Const.TEMP_FILE_RELATIVE_PATH);
            //copy済のdither utility と color profileを削除する
            DataManager.getInstance().deleteFiles(targetCopiedTempFile);

            // dither utility copy
            copyRpcsrFiles("pdl_lib/dither", Const.DITHER_DIR);

            // color profile copy
            copyRpcsrFiles("pdl_lib/colorprofile", Const.COLORPROFILE_DIR);

            logger.trace("run() - end");
        }

        /**
         * [概要] RPCSRファイルコピー処理を行います
         *
         * @param assetsDirPath
         *            コピー元ファイルパス
         * @param destDirPath
         *            コピー先ファイルパス
         */
        private void copyRpcsrFiles(String assetsDirPath, String destDirPath) {
            // An IOException from list or open ends the copy of this asset directory, skipping its
            // remaining files, but the other directory is still attempted by run.
            try {
                File destDir = new File(destDirPath);
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }

                AssetManager am = getAssets();

                // list returns only the names inside the asset folder, so the folder path is
                // joined back on to open each file.
                String[] filenames = am.list(assetsDirPath);
                for (String filename : filenames) {
                    // The stream opened here is handed to copy, which closes it in every case.
                    copy(am.open(assetsDirPath + "/" + filename), new File(
                            destDirPath, filename));
                }

            } catch (IOException e) {
                logger.warn("RPCSR files not found in assets.");
            }
        }

        /**
         * [概要] RPCSRファイルコピー処理を行います
         *
         * @param is
         *            コピー元インプットストリーム
         * @param destFile
         *            コピー先ファイルオブジェクト
         */
        private void copy(InputStream is, File destFile) {
            FileOutputStream fos = null;
            try {
                // An existing destination file is skipped, not overwritten; its stream is still
                // closed in finally.
                if (!destFile.exists()) {
                    fos = new FileOutputStream(destFile);
                    // Each read fills at most 5120 bytes, and only the c bytes actually read are
                    // written, e.g. a 12,000-byte file is written as 5120, 5120 and 1760.
                    byte[] b = new byte[5 * 1024];
                    int c = 0;
                    while ((c = is.read(b)) != -1) {
                        fos.write(b, 0, c);
                    }
                    fos.flush();
                }
            } catch (FileNotFoundException e) {
                logger.warn("Failed RPCSR files copy.");
            } catch (IOException e) {
                logger.warn("Failed RPCSR files copy.");
            } finally {
                // The two streams are closed in separate try blocks so that a failure closing one
                // does not prevent closing the other.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * [概要] 各種メンバー変数の定義
     *
     */
    private TextView mTitle;
    /**
     * Set in onCreate to the running copy thread; no other code in this class uses it.
     */
    private CopyLibThread copyLibThread;

    private HomeActivityImageBt photo_btn,
            document_btn,
            clipboard_btn,
            browser_btn,
            scan_btn,
            scandata_btn,
            setting_btn;
    private HomeActivityImageBt cloud_btn;

    /**
     * Nine labels, indexed by initView; indexes 5 and 6 are the printers and cloud labels.
     */
    int[] itemTitleId = new int[] {
            R.string.HOME_SCN_PHOTO,
            R.string.HOME_SCN_DOCUMENT,
            R.string.HOME_SCN_CLIPBOARD,
            R.string.QUICKPRINT_WEB_PRINT_TITLE,
            R.string.HOME_SCN_PREF,
            R.string.HOME_SCN_PRINTERS,
            R.string.HOME_SCN_CLOUD,
            R.string.HOME_SCN_SCN,
            R.string.HOME_SCN_SCNDATA };

    /**
     * Ten icons: index 6 repeats the browser icon, so the cloud, scan and scan-data icons sit at 7
     * to 9, one past their labels.
     */
    int[] itemIconId = new int[] {
            R.drawable.home_photo_icon,
            R.drawable.home_document_icon,
            R.drawable.home_clipboard_icon,
            R.drawable.home_browser_icon,
            R.drawable.home_print_setting_icon,
            R.drawable.home_printer_icon,
            R.drawable.home_browser_icon,
            R.drawable.home_cloud_icon,
            R.drawable.home_scan_icon,
            R.drawable.home_scandata_icon
    };

}
