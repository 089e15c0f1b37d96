package com.velralio.smartprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.smartprint.activity.CloudActivity;
import com.velralio.smartprint.activity.DocumentPrintActivity;
import com.velralio.smartprint.activity.HomeActivity;
import com.velralio.smartprint.activity.PhotoPreviewActivity;
import com.velralio.smartprint.activity.PrinterActivity;
import com.velralio.smartprint.activity.ScanDataActivity;
import com.velralio.smartprint.activity.ScanPreviewActivity;
import com.velralio.smartprint.activity.ScanSettingActivity;
import com.velralio.smartprint.activity.SettingActivity;
import com.velralio.smartprint.cnst.Const;
import com.velralio.smartprint.discovery.DeviceInfoCreator;
import com.velralio.smartprint.print.DeviceInfo;
import com.velralio.smartprint.scan.ScanJob;
import com.velralio.smartprint.scan.ScanUtil;
import com.velralio.stub.mfp.MfpStandIn;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Scan jobs from HomeActivity against the MFP stand-in on 127.0.0.1, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanJobsTest {
    /**
     * Prefix of the OIDs that tests set on MfpStandIn; each option is written as prefix, suffix,
     * "=" and value.
     */
    private static final String MIB = "1.3.6.1.4.1.367.3.2.1.2.";
    private File saved;

    @Before
    public void setUp() {
        // The folder is emptied before each test, so file counts and sorted names cover only the
        // files that test produced. mkdirs runs first so that listFiles has a directory to read.
        saved = new File(Const.SCAN_DATA_PATH);
        saved.mkdirs();
        for (File old : saved.listFiles()) {
            old.delete();
        }
    }

    @After
    public void tearDown() {
        // Stops the server each test started, including the restarts inside
        // scanErrorsReportTheirCodes.
        MfpStandIn.stop();
    }

    /** Starts the stand-in with two pages (120x170) to scan and registers it as the default device, as a search by address does. */
    private static DeviceInfo standIn(String... options) throws Exception {
        Path dir = Files.createTempDirectory("scan");
        // Writes two solid pages, red then blue, as p0.jpg and p1.jpg, so checks on width (120) or
        // on order can tell them apart.
        for (int i = 0; i < 2; i++) {
            BufferedImage img = new BufferedImage(120, 170, BufferedImage.TYPE_INT_RGB);
            Graphics g = img.getGraphics();
            g.setColor(i == 0 ? Color.RED : Color.BLUE);
            g.fillRect(0, 0, 120, 170);
            ImageIO.write(img, "jpg", dir.resolve("p" + i + ".jpg").toFile());
        }
        // The folder option goes after the caller's options. copyOf pads the array with one null
        // slot, which the next line fills.
        String[] args = Arrays.copyOf(options, options.length + 1);
        args[options.length] = "scan.dir=" + dir;
        MfpStandIn.start(args);
        // Builds the device from the server that was just started, so start must come first. The
        // device is stored before any screen is built, which lets the settings screen show its
        // name as the scanner summary.
        DeviceInfo info = new DeviceInfoCreator.Builder("127.0.0.1").build().create();
        DeviceInfo.saveDeviceInfo(info, 1);
        return info;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next intent the activity started and checks that it targets the given type. It
        // then builds that screen with the same intent and runs it through create, start and
        // resume. If nothing was started, the intent is null and the call fails.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 3000 times. Each round moves the main looper's clock by 50 ms and sleeps 10
        // ms of real time so that background threads can progress. That allows 150 s of looper
        // time and at least 30 s of wall time before the final assert fails.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static AlertDialog dialog(String message) {
        // Returns the first still-showing AlertDialog whose message contains the text, or null.
        // Callers may poll it through await; ok assumes that it exists.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && shadowOf((AlertDialog) d).getMessage().toString().contains(message)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static void ok(String message) {
        // Runs the main looper after the click so the button's effects, such as deleting a file or
        // finishing the screen, are done before the next check.
        dialog(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(int id) {
        // Resolves a string resource, so dialogs are matched by the app's own text.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Taps the list setting and picks the value, as a user does. */
    private static void choose(Activity screen, String key, String value) {
        ListPreference p = (ListPreference) ((PreferenceActivity) screen).findPreference(key);
        ListView list = ((PreferenceActivity) screen).getListView();
        // Finds the preference's row by identity in the screen's list and clicks it, which opens
        // the preference's choice dialog.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == p) {
                list.performItemClick(null, i, i);
            }
        }
        AlertDialog d = (AlertDialog) p.getDialog();
        // Clicks the entry at the value's index; findIndexOfValue gives -1 for a value the list
        // does not hold.
        d.getListView().performItemClick(null, p.findIndexOfValue(value), 0);
        if (d.isShowing()) {
            d.dismiss(); // the list posts its dismiss through the dialog's view, which does not run here
        }
        // Runs posted work, so entries that the choice narrows are updated before the caller reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity scanSettings() {
        // Each call builds a new HomeActivity, so the settings screen always comes from a fresh
        // home screen.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.bt_scan).performClick();
        return next(home, ScanSettingActivity.class);
    }

    /** Home, Scan, file type ("0" PDF, "1" JPEG), Scan: the preview screen. */
    private static ScanPreviewActivity startScan(String fileType) {
        Activity settings = scanSettings();
        choose(settings, "scanFileType", fileType);
        settings.findViewById(R.id.btn_doScan).performClick();
        return next(settings, ScanPreviewActivity.class);
    }

    /** As startScan, then waits until the preview shows the given number of pages. */
    private static ScanPreviewActivity scan(String fileType, int pages) throws Exception {
        ScanPreviewActivity preview = startScan(fileType);
        Gallery gallery = preview.findViewById(R.id.scan_preview_image_gallery);
        // The wait ends when the gallery holds the expected page count and the filename label has
        // text. The callers list the scan folder right after this.
        await(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == pages
                && ((TextView) preview.findViewById(R.id.scan_preview_filename)).length() > 0);
        return preview;
    }

    /** Steps the clock until the preview has started loading its first pages. */
    private static void loading(ScanPreviewActivity preview) {
        // mTask is set once the preview begins loading. Unlike await, this loop has no limit, and
        // it steps the clock by 10 ms at a time.
        while (ReflectionHelpers.getField(preview, "mTask") == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static String[] list(File dir, String suffix) {
        // An empty suffix matches every name. Sorting puts the 14-digit names and their _1 and _2
        // suffixes in page order, which the tests rely on when they take element 0.
        String[] names = dir.list((d, n) -> n.endsWith(suffix));
        Arrays.sort(names);
        return names;
    }

    private static List<String> entryValues(Activity screen, String key) {
        // Returns the entry values as strings, in the order the ListPreference holds them, for
        // comparison with the narrowed lists.
        List<String> out = new ArrayList<>();
        for (CharSequence v : ((ListPreference) ((PreferenceActivity) screen).findPreference(key)).getEntryValues()) {
            out.add(v.toString());
        }
        return out;
    }

    private static String value(Activity screen, String key) {
        return ((ListPreference) ((PreferenceActivity) screen).findPreference(key)).getValue();
    }

    @Test
    public void scanSettingsLimitedByScannerAndScannerRowOpensPrinterList() throws Exception {
        // colour ADF read at most 216 x 356 mm, no auto size detection
        DeviceInfo info = standIn(MIB + "16.35.2.1.3.4=216000", MIB + "16.35.2.1.4.4=356000", MIB + "16.7.0=0");
        // Under these limits, the read sizes shrink to six values and the paper location to "1",
        // which also becomes the chosen value.
        PreferenceActivity settings = (PreferenceActivity) scanSettings();
        assertEquals(Arrays.asList("2", "3", "6", "7", "8", "10"), entryValues(settings, "scanReadSize"));
        assertEquals(Arrays.asList("1"), entryValues(settings, "scanPaperLocation"));
        assertEquals("1", value(settings, "scanPaperLocation"));
        assertEquals(info.name, settings.findPreference("scanner").getSummary());
        // Row 0 is the scanner row: its summary is the device name, and a click starts
        // PrinterActivity with the scan action.
        settings.getListView().performItemClick(null, 0, 0);
        Intent printers = shadowOf(settings).getNextStartedActivity();
        assertEquals(Const.PRINTER_SCAN_ACTION, printers.getAction());
        assertEquals(PrinterActivity.class.getName(), printers.getComponent().getClassName());
    }

    @Test
    public void scanSettingsFollowColourSizeAndPlacement() throws Exception {
        standIn(MIB + "16.35.2.1.3.4=216000", MIB + "16.35.2.1.4.4=356000", MIB + "16.7.0=0");
        Activity settings = scanSettings();
        // Colour "1" widens the read sizes to 2 through 10, under the same device limits.
        choose(settings, "scanColor", "1");
        assertEquals(Arrays.asList("2", "3", "4", "5", "6", "7", "8", "9", "10"), entryValues(settings, "scanReadSize"));
        // The locations depend on the size: size 2 allows 0 and 1, while size 5 allows only 1 and
        // forces the value to 1.
        choose(settings, "scanReadSize", "2");
        assertEquals(Arrays.asList("0", "1"), entryValues(settings, "scanPaperLocation"));
        choose(settings, "scanReadSize", "5");
        assertEquals(Arrays.asList("1"), entryValues(settings, "scanPaperLocation"));
        assertEquals("1", value(settings, "scanPaperLocation"));
        // Going back to colour "2" keeps size 2, which the narrower list still holds. The working
        // copy in scanPrefsTemp matches it.
        choose(settings, "scanColor", "2");
        assertEquals("2", value(settings, "scanReadSize"));
        assertEquals("2", settings.getSharedPreferences("scanPrefsTemp", 0).getString("scanReadSize", null));
    }

    @Test
    public void defaultScanSettingsKeptAndUsedForTheNextScan() throws Exception {
        standIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Reached through Settings, the same screen edits the defaults: the Scan button row is
        // gone and the choices are written to scanPrefs.
        home.findViewById(R.id.bt_setting).performClick();
        SettingActivity setting = next(home, SettingActivity.class);
        setting.findViewById(R.id.bt_scan_setting).performClick();
        Activity defaults = next(setting, ScanSettingActivity.class);
        assertEquals(android.view.View.GONE, defaults.findViewById(R.id.scanBtnLayout).getVisibility());
        choose(defaults, "scanColor", "1");
        choose(defaults, "scanResolutionDpi", "400");
        SharedPreferences kept = defaults.getSharedPreferences("scanPrefs", 0);
        assertEquals("1", kept.getString("scanColor", null));
        assertEquals("400", kept.getString("scanResolutionDpi", null));
        // A scan started afterwards opens with those values, and scanPrefsTemp holds them too.
        Activity before = scanSettings();
        assertEquals("1", value(before, "scanColor"));
        assertEquals("400", before.getSharedPreferences("scanPrefsTemp", 0).getString("scanResolutionDpi", null));
    }

    @Test
    public void scanTwoJpegPages() throws Exception {
        standIn();
        scan("1", 2);
        // Each page is its own file, named with a shared 14-digit stem plus _1 or _2. Width 120
        // shows the page kept its source size. The request carries the values used when nothing
        // was chosen: colour 2, 200 dpi, source 1, sides 0.
        String[] files = list(saved, "");
        assertEquals(2, files.length);
        assertTrue(files[0].matches("\\d{14}_1\\.jpg") && files[1].matches("\\d{14}_2\\.jpg"));
        assertEquals(120, ImageIO.read(new File(saved, files[0])).getWidth());
        assertTrue(MfpStandIn.scanRequest().startsWith("color=2 dpi=200 source=1 sides=0 "));
    }

    /** The saved PDF, which Delete in the preview removes. */
    @Test
    public void scanTwoPagesAsOnePdf() throws Exception {
        standIn();
        ScanPreviewActivity preview = scan("0", 2);
        String[] files = list(saved, "");
        // Both pages go into one PDF, named by the 14-digit stem alone.
        assertEquals(1, files.length);
        assertTrue(files[0].matches("\\d{14}\\.pdf"));
        try (PDDocument pdf = Loader.loadPDF(new File(saved, files[0]))) {
            assertEquals(2, pdf.getNumberOfPages());
        }
        // Delete asks first. After OK the PDF is gone and the folder is empty.
        preview.findViewById(R.id.scan_preview_delete_button).performClick();
        ok(text(R.string.SCAN_DATA_DELETE_IMAGE_MSG));
        assertEquals(0, list(saved, "").length);
    }

    @Test
    public void scannerWithoutScanFunctionGivesError() throws Exception {
        // With this OID set to 0, the preview reports code 9220 in an error dialog whose message
        // starts with PREF_SCN_ERR_MSG_1.
        standIn(MIB + "16.21.0=0");
        ScanPreviewActivity preview = startScan("1");
        await(() -> dialog("(9220)") != null);
        assertTrue(shadowOf(dialog("(9220)")).getMessage().toString().startsWith(text(R.string.PREF_SCN_ERR_MSG_1)));
        // OK ends the preview, and no file is left behind.
        ok("(9220)");
        assertTrue(preview.isFinishing());
        assertEquals(0, list(saved, "").length);
    }

    @Test
    public void cancelDuringScan() throws Exception {
        // A 60 s delay keeps the scan pending, so the cancel lands while the job is running.
        standIn("scan.delay=60000");
        ScanPreviewActivity preview = startScan("1");
        // Waits for both the request at the server and the scanning dialog, so the cancel hits a
        // job in progress rather than one about to start.
        await(() -> MfpStandIn.scanRequest() != null && dialog(text(R.string.PREF_SCN_SCANNING)) != null);
        // The scanning dialog's positive button cancels the job.
        ok(text(R.string.PREF_SCN_SCANNING));
        await(preview::isFinishing);
        // The job's wake lock is released and nothing is saved.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, list(saved, "").length);
    }

    @Test
    public void previewDeletePageThenSavedFile() throws Exception {
        standIn();
        ScanPreviewActivity preview = scan("1", 2);
        String[] files = list(saved, ".jpg");
        // The page label reads "1/2 ", with a trailing space.
        assertEquals("1/2 ", ((TextView) preview.findViewById(R.id.scan_preview_page)).getText().toString());
        // In a two-page preview, Delete removes only the file of the page shown. The gallery drops
        // to one page and the name switches to the second file.
        preview.findViewById(R.id.scan_preview_delete_button).performClick();
        ok(text(R.string.SCAN_DATA_DELETE_IMAGE_MSG));
        assertEquals(1, ((Gallery) preview.findViewById(R.id.scan_preview_image_gallery)).getAdapter().getCount());
        assertEquals(files[1], ((TextView) preview.findViewById(R.id.scan_preview_filename)).getText().toString());
        assertFalse(new File(saved, files[0]).exists());

        // Opens the remaining file by documentPath, as the scan data list does. Deleting its only
        // page closes the screen and empties the folder.
        Intent open = new Intent().putExtra("documentPath", new File(saved, files[1]).getPath());
        ScanPreviewActivity one = Robolectric.buildActivity(ScanPreviewActivity.class, open).setup().get();
        await(() -> ((Gallery) one.findViewById(R.id.scan_preview_image_gallery)).getAdapter() != null);
        one.findViewById(R.id.scan_preview_delete_button).performClick();
        ok(text(R.string.SCAN_DATA_DELETE_IMAGE_MSG));
        assertTrue(one.isFinishing());
        assertEquals(0, list(saved, "").length);
    }

    /** A saved page still being read (a pipe) when the preview is left and opened again, or turned. */
    @Test
    public void previewLeftOrTurnedWhileThePageLoads() throws Exception {
        // A blank 120 x 170 JPEG held in memory; these bytes are fed through each pipe.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(120, 170, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        File dir = Files.createTempDirectory("slow").toFile();
        File[] pipes = {new File(dir, "left.jpg"), new File(dir, "turned.jpg")};
        // mkfifo must exist on the host. Opening a FIFO for reading blocks until a writer opens
        // it, so the preview's read waits until feed starts.
        for (File pipe : pipes) {
            assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        }

        ActivityController<ScanPreviewActivity> left = Robolectric.buildActivity(ScanPreviewActivity.class,
                new Intent().putExtra("documentPath", pipes[0].getPath())).setup();
        // The screen is left and reopened while the read is pending. Once the pipe is fed, the
        // gallery still gets its adapter.
        loading(left.get());
        left.pause().stop().restart().start().resume();
        feed(pipes[0], jpeg.toByteArray());
        Gallery shown = left.get().findViewById(R.id.scan_preview_image_gallery);
        await(() -> shown.getAdapter() != null);

        ActivityController<ScanPreviewActivity> turned = Robolectric.buildActivity(ScanPreviewActivity.class,
                new Intent().putExtra("documentPath", pipes[1].getPath())).setup();
        loading(turned.get());
        // The screen is turned to landscape while it loads. The test waits for
        // isConfigurationChanged to fall back to false before any data arrives.
        RuntimeEnvironment.setQualifiers("+land");
        turned.configurationChange();
        await(() -> !(Boolean) ReflectionHelpers.getField(turned.get(), "isConfigurationChanged"));
        feed(pipes[1], jpeg.toByteArray());
        Gallery gallery = turned.get().findViewById(R.id.scan_preview_image_gallery);
        // Visibility is checked along with the adapter: after the turn the gallery has to be
        // shown, not only filled.
        await(() -> gallery.getAdapter() != null && gallery.getVisibility() == android.view.View.VISIBLE);
    }

    /** Writes the bytes to the pipe for each reader that opens it, until the test ends. */
    private static void feed(File pipe, byte[] bytes) {
        // Each Files.write opens the pipe again and blocks until a reader opens it, so each reader
        // that opens the pipe gets a full copy of the bytes.
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Files.write(pipe.toPath(), bytes);
                } catch (java.io.IOException e) {
                    // a reader that needs only the image size closes the pipe early
                }
            }
        });
        // The thread is a daemon because the loop never ends and must not keep the JVM from
        // exiting.
        t.setDaemon(true);
        t.start();
    }

    @Test
    public void printPdfAndJpegResults() throws Exception {
        standIn();
        ScanPreviewActivity pdf = scan("0", 2);
        // Print on a PDF scan goes to DocumentPrintActivity with the file path.
        pdf.findViewById(R.id.scan_preview_print_button).performClick();
        DocumentPrintActivity document = next(pdf, DocumentPrintActivity.class);
        assertTrue(document.getIntent().getStringExtra("documentPath").endsWith(".pdf"));

        // A JPEG scan goes to PhotoPreviewActivity instead, with FromActivity 2 and the ids of
        // both pages. The earlier PDF stays in the folder.
        ScanPreviewActivity jpeg = scan("1", 2);
        jpeg.findViewById(R.id.scan_preview_print_button).performClick();
        PhotoPreviewActivity photos = next(jpeg, PhotoPreviewActivity.class);
        assertEquals(2, photos.getIntent().getIntExtra("FromActivity", 0));
        assertEquals(2, photos.getIntent().getStringArrayListExtra("selectImageId").size());
    }

    @Test
    public void shareToCloudOrAnotherApp() throws Exception {
        standIn();
        ScanPreviewActivity preview = scan("1", 2);
        // The path of the first page, which is the one the preview shows.
        String shown = new File(saved, list(saved, ".jpg")[0]).getPath();
        // The popup's popup_dialog_print item sends that path to CloudActivity, marked as coming
        // from a scan.
        preview.findViewById(R.id.scan_preview_share_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.popup_dialog_print).performClick();
        CloudActivity cloud = next(preview, CloudActivity.class);
        assertEquals(CloudActivity.CLOUD_FROM_ACTIVITY_SCAN, cloud.getIntent().getStringExtra("cloud_from_activity_key"));
        assertEquals(shown, cloud.getIntent().getStringExtra("cloud_save_local_path_string_key"));

        preview.findViewById(R.id.scan_preview_share_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.popup_dialog_print_setting).performClick();
        Intent chooser = shadowOf(preview).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("file://" + shown, send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // PhotoPreviewActivity is disabled while the chooser is open, and a disabled component
        // does not resolve. The chooser's result enables it again.
        PackageManager pm = preview.getPackageManager();
        android.content.ComponentName photo = new android.content.ComponentName(preview, PhotoPreviewActivity.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(photo));
        shadowOf(preview).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(photo));
    }

    @Test
    public void scanDataListsOpensAndDeletes() throws Exception {
        standIn();
        // One PDF and two JPEGs make three rows.
        scan("0", 2);
        scan("1", 2);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.bt_scandata).performClick();
        // Built from the intent that home started; the controller is kept so the screen can be
        // cycled later.
        ActivityController<ScanDataActivity> screen = Robolectric.buildActivity(ScanDataActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        ScanDataActivity data = screen.get();
        ListView rows = data.findViewById(R.id.scandata_list_view);
        await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        // getView builds each row, so its icon and title can be read. The titles follow the saved
        // file names.
        for (int i = 0; i < 3; i++) {
            android.view.View row = rows.getAdapter().getView(i, null, rows);
            assertNotNull(((ImageView) row.findViewById(R.id.scandata_list_icon)).getDrawable());
            assertTrue(((TextView) row.findViewById(R.id.scandata_item_title)).getText().toString().matches("\\d{14}(_\\d)?\\.(pdf|jpg)"));
        }
        // A tap opens the preview with the row's file path.
        rows.performItemClick(null, 0, 0);
        Intent open = shadowOf(data).getNextStartedActivity();
        assertEquals(ScanPreviewActivity.class.getName(), open.getComponent().getClassName());
        String first = open.getStringExtra("documentPath");
        assertTrue(new File(first).exists());
        // A long press asks to delete. After OK, the file is gone and the list has two rows.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        ok(text(R.string.SCAN_DATA_DELETE_IMAGE_MSG));
        assertFalse(new File(first).exists());
        assertEquals(2, rows.getAdapter().getCount());

        // back on the screen: the list is read again while the old rows are still laid out
        File left = saved.listFiles()[0];
        // Adds a third file, so the list read again differs from the one laid out.
        Files.copy(left.toPath(), new File(saved, "copy" + left.getName()).toPath());
        screen.pause().stop().restart().start().resume();
        ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(data, "getFileListTask")).get();
        ReflectionHelpers.callInstanceMethod(rows, "layoutChildren"); // a layout pass of the old rows
        // The list then reaches three rows.
        await(() -> rows.getAdapter().getCount() == 3);
    }

    /** Runs ScanJob as the scan screen's worker does, with these scanPrefsTemp settings; returns the message that ends it. */
    private static Message scanJob(DeviceInfo info, String... settings) {
        // Points scanPrefsTemp at the device, then writes the settings as key and value pairs. An
        // odd count makes the last key's value read past the array.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("scanPrefsTemp", 0);
        ScanUtil.setDefaultScanner(prefs, info);
        SharedPreferences.Editor e = prefs.edit();
        for (int i = 0; i < settings.length; i += 2) {
            e.putString(settings[i], settings[i + 1]);
        }
        e.commit();
        List<Message> got = new ArrayList<>();
        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies each message, because the looper recycles a message after
                // handleMessage.
                got.add(Message.obtain(msg));
            }
        };
        // scan runs on the test thread. idle then delivers the messages it posted, and the last
        // one is returned; if there is none, get fails.
        new ScanJob(RuntimeEnvironment.getApplication(), h).scan();
        shadowOf(Looper.getMainLooper()).idle();
        return got.get(got.size() - 1);
    }

    @Test
    public void scanSendsColourResolutionSourceSidesAndArea() throws Exception {
        // back side read area at the right: offset = spare width
        DeviceInfo info = standIn(MIB + "16.36.2.1.3.2=3", MIB + "16.21.0=12");
        // The full request for read size 2 at 300 dpi: long 2481, lateral 3508.
        scanJob(info, "scanColor", "1", "scanResolutionDpi", "300", "scanPaperPosition", "0", "scanPaperFace", "0",
                "scanReadSize", "2", "scanPaperLocation", "0", "scanFileType", "1");
        assertEquals("color=1 dpi=300 source=0 sides=0 long=2481 lateral=3508 facex=0 backx=0 ahead=1 type=0 login=0 codeset=2 auth=2 user= account=",
                MfpStandIn.scanRequest());
        // The same size at 200 dpi with position 1. Long 2339 and lateral 1654 are the first
        // call's lateral and long scaled by 2/3 and swapped (3508 x 2/3 ≈ 2339, 2481 x 2/3 ≈
        // 1654). backx 685 is 2339 minus 1654.
        scanJob(info, "scanColor", "2", "scanResolutionDpi", "200", "scanPaperPosition", "1", "scanPaperFace", "2",
                "scanReadSize", "2", "scanPaperLocation", "1");
        assertTrue(MfpStandIn.scanRequest(), MfpStandIn.scanRequest().startsWith(
                "color=2 dpi=200 source=1 sides=2 long=2339 lateral=1654 facex=0 backx=685 ahead=1 type=0 "));
        // With a user code in homePrefs, the request carries login=1 and user=4321. This call sets
        // only scanReadSize.
        RuntimeEnvironment.getApplication().getSharedPreferences("homePrefs", 0).edit().putString("userCode", "4321").commit();
        scanJob(info, "scanReadSize", "1");
        assertTrue(MfpStandIn.scanRequest(), MfpStandIn.scanRequest().matches(
                ".* long=3402 lateral=2339 facex=0 backx=0 ahead=1 type=2 login=1 codeset=2 auth=2 user=4321 account="));
    }

    @Test
    public void scanErrorsReportTheirCodes() throws Exception {
        DeviceInfo info = standIn("scan.error=33696");
        // what 4 ends a failed job and carries the server's error code in obj.
        Message m = scanJob(info, "scanFileType", "1");
        assertEquals(4, m.what);
        assertEquals(33696, m.obj);
        // Restarting with scan.port=0 gives 8528; adding this OID value gives 36855 instead.
        MfpStandIn.start("scan.port=0");
        assertEquals(8528, scanJob(info).obj);
        MfpStandIn.start("scan.port=0", MIB + "17.2.0=1");
        assertEquals(36855, scanJob(info).obj);
        // None of the failures leaves a file.
        assertEquals(0, list(saved, "").length);
    }

    @Test
    public void pagesTurnedByTheScannerAreTurned() throws Exception {
        // With scan.rotation=1, the 120 x 170 page is saved as 170 x 120. what 3 ends a finished
        // job.
        DeviceInfo info = standIn("scan.rotation=1");
        assertEquals(3, scanJob(info, "scanFileType", "1").what);
        BufferedImage page = ImageIO.read(new File(saved, list(saved, ".jpg")[0]));
        assertEquals(170, page.getWidth());
        assertEquals(120, page.getHeight());
        // The second job writes a PDF, and its second page (index 1) carries a rotation of 90. The
        // JPEGs from the first job stay in the folder, so the ".pdf" suffix is what picks the
        // file.
        assertEquals(3, scanJob(info, "scanFileType", "0").what);
        try (PDDocument pdf = Loader.loadPDF(new File(saved, list(saved, ".pdf")[0]))) {
            assertEquals(90, pdf.getPage(1).getRotation());
        }
    }
}
