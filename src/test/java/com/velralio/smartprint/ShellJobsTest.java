/*
 * Robolectric tests that drive the app shell from the home screen through settings, help, about,
 * logging and app-state tracking. setUp mounts external storage and writes log.cnf before fetching
 * the lazily created application, so the application's one-time start-up reads them. Helpers build
 * HomeActivity with or without the runtime permissions, click a view or a dialog's OK button, take
 * the next started intent from the application's shadow, and build that intent as a real activity.
 * Tests share the application object, its queues of started intents and services, the Const
 * directories on disk and the DataManager singleton, so each test clears or resets what it checks.
 */
package com.velralio.smartprint;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velralio.smartprint.activity.*;
import com.velralio.smartprint.cnst.Const;
import com.velralio.smartprint.service.BackgroundService;
import com.velralio.smartprint.util.DataManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.FileAppender;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.slf4j.LoggerFactory;

/**
 * Jobs of the app shell. The application is created lazily in setUp, after storage is mounted and log.cnf is
 * written, and the class has a sandbox of its own (a config no other class uses), so that the once-per-process log
 * set-up (LogManager, ACRA) runs under those conditions whichever tests ran before.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(instrumentedPackages = "com.velralio.smartprint.log")
public class ShellJobsTest {
    /**
     * The four runtime permissions home(true) grants. When they are withheld, HomeActivity shows
     * the dialog that mentions permissions, as permissionDialogAndEndOfSupportNotice checks.
     */
    private static final String[] PERMS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Assigned in every setUp. Because of LazyLoad.ON, the first getApplication call is what
     * creates the application.
     */
    private MyApplication app;

    /** The Android runtime has a default uncaught-exception handler, to which ACRA hands a crash on. */
    @BeforeClass
    public static void runtimeHandler() {
        // An empty handler is installed before any application exists, so ACRA wraps it later. The
        // deliberate crash in the logs test then ends here instead of reaching the JVM's default
        // handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
    }

    @Before
    public void setUp() throws Exception {
        // Set before the application is fetched so its start-up sees mounted storage. Tests that
        // change the state later get it reset here for the next test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's getExternalFilesDir(null), where LogManager reads log.cnf.
        File files = new File(Environment.getExternalStoragePublicDirectory(null), "Android/data/com.velralio.smartprint");
        // mkdirs returns false when the folder already exists from an earlier test; that case is
        // harmless and ignored.
        files.mkdirs();
        // DEBUG is the level the logs test relies on: debug lines reach the file and trace lines
        // are dropped. The file is rewritten before every test.
        Files.write(new File(files, "log.cnf").toPath(), "{\"Level\":\"DEBUG\"}".getBytes());
        // This call creates the application only after log.cnf exists, so its log set-up reads the
        // file.
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * setup() runs create, start and resume, so the checks HomeActivity does on resume, such as
     * the dialogs, have already run when this returns.
     */
    private HomeActivity home(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(PERMS);
        }
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * The click may post work to the main looper; idling it lets the activity start be recorded
     * before it is read. getNextStartedActivity removes the intent from the queue and returns null
     * when nothing was started.
     */
    private Intent press(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * performClick returns true only when the view has a click listener, so a view without one
     * fails here. The started intent is consumed, so each click reads only its own.
     */
    private Intent click(Activity a, int id) {
        assertTrue(a.findViewById(id).performClick());
        return shadowOf(app).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) throws Exception {
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * getShownDialogs keeps dialogs that were shown earlier even after they are dismissed, so only
     * those still showing are kept.
     */
    private static List<AlertDialog> shownAlerts() {
        List<AlertDialog> list = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog) {
                list.add((AlertDialog) d);
            }
        }
        return list;
    }

    /**
     * Returns the first showing alert whose message contains the substring. When none matches, it
     * throws an AssertionError that fails the test.
     */
    private static AlertDialog alertWith(String message) {
        for (AlertDialog d : shownAlerts()) {
            if (String.valueOf(shadowOf(d).getMessage()).contains(message)) {
                return d;
            }
        }
        throw new AssertionError("no dialog shows: " + message);
    }

    /**
     * Polls up to 300 times at 100 ms, about 30 seconds, for a file written off the main thread.
     * It then asserts, using the path as the failure message.
     */
    private static void waitFor(File f) throws InterruptedException {
        for (int i = 0; i < 300 && !f.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(f.getPath(), f.exists());
    }

    /** The 8 entries with icon and title, each opening its screen; the fresh-start set-up. */
    @Test
    public void homeMenuOpensEachScreenAfterFreshStartSetUp() throws Exception {
        // Earlier tests in this JVM made these already; the fresh start must make them again.
        File[] made = {new File(Const.DITHER_DIR, "dither.txt"), new File(Const.COLORPROFILE_DIR, "profile.txt"),
                new File(Const.CLOUD_FILE_DOWNLOAD_PATH)};
        // Each file or folder is removed, so finding it again below proves the fresh start
        // recreated it.
        for (File f : made) {
            DataManager.getInstance().deleteFiles(f);
            f.delete();
        }
        assertFalse(made[2].exists());
        HomeActivity home = home(true);
        // The first-run scan flag must be true after start-up; the false default makes a missing
        // key fail.
        assertTrue(app.getSharedPreferences("scanPrefsTemp", 0).getBoolean("isFirstScanSettingTemp", false));
        assertTrue(new File(Const.CLOUD_FILE_DOWNLOAD_PATH).isDirectory());
        // Flags 0 is OPEN_READWRITE. The database file must already exist, or opening it throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("device_info_db").getPath(), null, 0);
        // Both tables must exist in sqlite_master, so the count is exactly 2.
        try (Cursor c = db.rawQuery("select name from sqlite_master where name in ('device','preview_device')", null)) {
            assertEquals(2, c.getCount());
        }
        db.close();
        // Each row holds the button id, its title, its icon drawable resource and the activity it
        // must start.
        Object[][] entries = {
                {R.id.bt_photo, "Photo", R.drawable.home_photo_icon, PhotoSelectActivity.class},
                {R.id.bt_document, "Document", R.drawable.home_document_icon, DocumentBrowseActivity.class},
                {R.id.bt_clipboard, "Clipboard", R.drawable.home_clipboard_icon, ClipBoardActivity.class},
                {R.id.bt_browser, "Web page", R.drawable.home_browser_icon, WebPageActivity.class},
                {R.id.bt_cloud, "Cloud", R.drawable.home_cloud_icon, CloudActivity.class},
                {R.id.bt_scan, "Scan", R.drawable.home_scan_icon, ScanSettingActivity.class},
                {R.id.bt_scandata, "Scan data", R.drawable.home_scandata_icon, ScanDataActivity.class},
                {R.id.bt_setting, "Settings", R.drawable.home_print_setting_icon, SettingActivity.class}};
        for (Object[] e : entries) {
            View bt = home.findViewById((Integer) e[0]);
            assertEquals(e[1], ((TextView) bt.findViewById(R.id.home_list_title)).getText().toString());
            ImageView icon = bt.findViewById(R.id.home_list_icon);
            // getCreatedFromResId identifies which drawable resource the icon was inflated from.
            assertEquals((int) (Integer) e[2], shadowOf(icon.getDrawable()).getCreatedFromResId());
            Intent intent = click(home, (Integer) e[0]);
            assertEquals(((Class<?>) e[3]).getName(), intent.getComponent().getClassName());
            assertFalse(open(intent).isFinishing());
            // Only the Cloud and Scan entries carry an extra naming the screen they came from.
            if (e[3] == CloudActivity.class) {
                assertEquals("HomeActivity", intent.getStringExtra("cloud_from_activity_key"));
            } else if (e[3] == ScanSettingActivity.class) {
                assertEquals(HomeActivity.class.getName(), intent.getStringExtra("FromActivityName"));
            }
        }
        // These two files appear asynchronously, so they are awaited last, after all the menu
        // checks.
        waitFor(new File(Const.DITHER_DIR, "dither.txt"));
        waitFor(new File(Const.COLORPROFILE_DIR, "profile.txt"));
    }

    /** Removed, read-only and USB-shared storage each show their dialog (mounted none); Back closes every screen. */
    @Test
    public void storageCheckOnResumeShowsDialogAndBackClosesAllScreens() {
        // Granted up front so the permissions dialog does not become the latest alert.
        shadowOf(app).grantPermissions(PERMS);
        // Each storage state is paired with a substring of the dialog message it must produce.
        String[][] cases = {{Environment.MEDIA_REMOVED, "No storage"}, {Environment.MEDIA_MOUNTED_READ_ONLY, "read-only"},
                {Environment.MEDIA_SHARED, "over USB"}};
        // Built before the loop so the Back check can show that screens other than home are closed
        // too.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        HomeActivity home = null;
        for (String[] c : cases) {
            ShadowEnvironment.setExternalStorageState(c[0]);
            // A new HomeActivity per state; its resume runs the storage check and shows that
            // state's dialog.
            home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(d.isShowing());
            assertTrue(String.valueOf(shadowOf(d).getMessage()).contains(c[1]));
        }
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Back on the last dialog must dismiss it and finish every open screen, checked here on
        // home and settings.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(d.isShowing());
        assertTrue(home.isFinishing());
        assertTrue(setting.isFinishing());

        // With storage mounted again, the dialog DataManager holds must not be showing after a new
        // home screen resumes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertFalse(DataManager.getInstance().getmAlertDialog().isShowing());
    }

    /** The permission dialog's OK opens the app's settings page; the end-of-support notice, none installed: store page. */
    @Test
    public void permissionDialogAndEndOfSupportNotice() {
        // Permissions are withheld, so the permissions dialog appears.
        home(false);
        Intent settings = press(alertWith("permissions"));
        // The OK button opens the app's details page in system settings, addressed by a package:
        // URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.velralio.smartprint", settings.getDataString());

        // With no successor app installed, OK on the end-of-support notice opens the store page of
        // the default successor.
        AlertDialog notice = alertWith("Support for this app ended on 2018/5/1.\n\nTap OK to move your settings");
        assertEquals("market://details?id=com.velralio.smartdeviceconnector", press(notice).getDataString());
    }

    /** The end-of-support rule: the first installed successor decides; versionCode/10 >= 18 launches it, older opens its store page. */
    @Test
    public void endOfSupportHandsOverByInstalledVersion() {
        // The successor package is registered directly with the shadow package manager; nothing
        // real is installed.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        String ricoh = "jp.co.ricoh.smartdeviceconnector";
        PackageInfo info = new PackageInfo();
        info.packageName = ricoh;
        // 179 / 10 = 17 in integer division, which is below 18, so OK opens the store page.
        info.versionCode = 179;
        pm.installPackage(info);
        home(true);
        assertEquals("market://details?id=" + ricoh, press(alertWith("2018/5/1")).getDataString());

        // 180 / 10 = 18 meets the limit, so OK launches the app. Any code from 180 to 189 gives 18
        // as well.
        info.versionCode = 180;
        pm.installPackage(info);
        ComponentName main = new ComponentName(ricoh, ricoh + ".Main");
        // The package needs an activity with a MAIN/LAUNCHER filter, so a launch intent resolves
        // to this component.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        home(true);
        assertEquals(main, press(alertWith("2018/5/1")).getComponent());
    }

    /** Settings rows open their screens, the version row shows the manifest's versionName, links open the browser. */
    @Test
    public void settingsRowsOpenTheirScreens() throws Exception {
        // NFC is reported as present, so the NFC row is visible and clickable in the loop.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Settings is built from the intent home's settings button actually starts.
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, click(home(true), R.id.bt_setting)).setup().get();
        Object[][] rows = {
                {R.id.bt_print_setting, PrintSettingActivity.class}, {R.id.bt_scan_setting, ScanSettingActivity.class},
                {R.id.bt_printers, PrinterActivity.class}, {R.id.bt_device_setting, DeviceSettingActivity.class},
                {R.id.bt_auth_setting, AuthenticationSettingActivity.class}, {R.id.bt_nfc_setting, NfcSettingActivity.class},
                {R.id.bt_help, HelpActivity.class}};
        for (Object[] r : rows) {
            Intent intent = click(s, (Integer) r[0]);
            assertEquals(((Class<?>) r[1]).getName(), intent.getComponent().getClassName());
            assertFalse(open(intent).isFinishing());
            if (r[1] == ScanSettingActivity.class) {
                assertEquals(SettingActivity.class.getName(), intent.getStringExtra("FromActivityName"));
            } else if (r[1] == PrinterActivity.class) {
                assertEquals("SettingActivity", intent.getStringExtra("fromActivity"));
            }
        }
        // The version row shows the manifest's versionName.
        assertEquals("1.0", text(s, R.id.version_data));
        Object[][] links = {{R.id.bt_support, "http://www.vendor.example/software/printandscan/"},
                {R.id.bt_contact, "http://www.vendor.example/contact/"},
                {R.id.bt_privacy_policy, "https://www.vendor.example/privacy/index_2.html"}};
        // Each link must start an ACTION_VIEW intent with its exact URL as data.
        for (Object[] l : links) {
            Intent intent = click(s, (Integer) l[0]);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(l[1], intent.getDataString());
        }
        // With NFC absent, a freshly built settings screen hides the row entirely (GONE, not just
        // invisible).
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, s.findViewById(R.id.bt_nfc_setting).getVisibility());
    }

    /** Japanese locale: no end-of-support notice, no NFC row even with NFC, the Japanese support page and help. */
    @Test
    @Config(qualifiers = "ja-rJP")
    public void japaneseLocaleBranches() {
        // NFC is on, yet in this locale the row must still be hidden.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        home(true);
        // No showing alert may carry the end-of-support notice in this locale.
        for (AlertDialog d : shownAlerts()) {
            assertFalse(String.valueOf(shadowOf(d).getMessage()).contains("2018"));
        }
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, s.findViewById(R.id.bt_nfc_setting).getVisibility());
        assertEquals("http://www.vendor-jp.example/software/utility/smartdevice/printandscan/",
                click(s, R.id.bt_support).getDataString());
        assertEquals("http://jp.vendor.example/privacy/index_2.html", click(s, R.id.bt_privacy_policy).getDataString());
        // Help picks the asset page for this locale.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("file:///android_asset/sdps-JA_CD/ja/booklist/int/index_book.htm",
                shadowOf((WebView) help.findViewById(R.id.helpWeb)).getLastLoadedUrl());
    }

    /** Help loads the page from assets; the waiting dialog stays until the page has finished. */
    @Test
    public void helpLoadsAssetPageAndClosesWaitingDialog() throws Exception {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, click(s, R.id.bt_help)).setup().get();
        WebView web = help.findViewById(R.id.helpWeb);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:///android_asset/sdps-EN_CD/en-GB/booklist/int/index_book.htm", url);
        // Opening the asset throws when the page file is not packaged, so this proves the loaded
        // URL is real.
        app.getAssets().open(url.substring("file:///android_asset/".length())).close();
        // The latest dialog is the waiting dialog Help shows while the page loads.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        // The page engine's callback when loading ends (Robolectric renders no page).
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // onPageFinished must dismiss the waiting dialog.
        assertFalse(waiting.isShowing());
    }

    /** About shows the version and its two links. */
    @Test
    public void aboutShowsVersionAndLinks() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.0", text(about, R.id.about_version_value));
        Object[][] links = {{R.id.about_support, "http://www.vendor.example/software/printandscan/"},
                {R.id.about_contact, "http://www.vendor.example/contact/"}};
        for (Object[] l : links) {
            TextView tv = about.findViewById((Integer) l[0]);
            // LinkMovementMethod makes the URL spans in the text react to taps.
            assertTrue(tv.getMovementMethod() instanceof LinkMovementMethod);
            // The first URL span in the text must carry the expected link.
            URLSpan[] spans = ((Spanned) tv.getText()).getSpans(0, tv.length(), URLSpan.class);
            assertEquals(l[1], spans[0].getURL());
        }
    }

    /** Slf4j logs reach the log4j file under the external files folder at log.cnf's level; a crash gives a .crash file. */
    @Test
    public void logsGoToFileAtConfiguredLevelAndCrashIsSaved() throws Exception {
        // Builds home so the app is running before logging; the log set-up itself ran when the
        // application was created.
        home(true);
        org.slf4j.Logger log = LoggerFactory.getLogger(ShellJobsTest.class);
        log.debug("shell debug line");
        log.trace("shell trace line");
        File logFile = null;
        // Finds the log4j file appender on the root logger; if there are several, the last one
        // found wins.
        for (Object a : java.util.Collections.list(org.apache.log4j.Logger.getRootLogger().getAllAppenders())) {
            if (a instanceof FileAppender) {
                logFile = new File(((FileAppender) a).getFile());
            }
        }
        assertNotNull(logFile);
        // The file name must be log-from followed by 14 digits and .log.
        assertTrue(logFile.getName().matches("log-from\\d{14}\\.log"));
        assertEquals("log", logFile.getParentFile().getName());
        String logText = new String(Files.readAllBytes(logFile.toPath()));
        // The header line with the app version must be written into the file.
        assertTrue(logText.contains("App Version : 1.0"));
        assertTrue(logText.contains("shell debug line"));
        // Trace lies below the DEBUG level set in log.cnf, so it must be filtered out.
        assertFalse(logText.contains("shell trace line"));

        // The exception goes uncaught, so ACRA's handler takes it and then hands it to the empty
        // default handler.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("shell crash test");
        });
        crash.start();
        crash.join();
        // LocalReportSender writes <external files>/crash/<report id>.crash from ACRA's sender thread.
        File crashDir = new File(logFile.getParentFile().getParentFile(), "crash");
        File[] crashes = new File[0];
        // Polls up to about 30 seconds for the first .crash file, because it is written on ACRA's
        // sender thread.
        for (int i = 0; i < 300 && crashes.length == 0; i++) {
            Thread.sleep(100);
            crashes = crashFiles(crashDir);
        }
        // The extra two seconds and the recount make sure exactly one crash file is written, not
        // one followed by more.
        Thread.sleep(2000);
        crashes = crashFiles(crashDir);
        assertEquals(1, crashes.length);
        assertTrue(new String(Files.readAllBytes(crashes[0].toPath())).contains("shell crash test"));
    }

    private static File[] crashFiles(File dir) {
        // listFiles returns null when the folder does not exist yet, which counts as no crash
        // files.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".crash"));
        return files == null ? new File[0] : files;
    }

    /** A screen coming up sets FORE_GROUND and starts BackgroundService; screen-off sets BACK_GROUND; listeners hear both. */
    @Test
    public void appStateFollowsScreensAndScreenOff() {
        List<String> heard = new ArrayList<>();
        // Each state change is recorded as old>new, in order.
        app.addAppStateChangedListener((o, n) -> heard.add(o + ">" + n));
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The first screen to come up gives exactly one transition, from BACK_GROUND to
        // FORE_GROUND.
        assertEquals("[BACK_GROUND>FORE_GROUND]", heard.toString());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());

        // The service is created with the very intent the app started, so it registers for
        // screen-off.
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, started).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling delivers the broadcast, so the BACK_GROUND transition and the service's self-stop
        // are observable.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[BACK_GROUND>FORE_GROUND, FORE_GROUND>BACK_GROUND]", heard.toString());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        // Pause adds no transition. Resume from BACK_GROUND adds a return to FORE_GROUND, giving 3
        // entries, and starts the service again.
        home.pause().resume();
        assertEquals(3, heard.size());
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
