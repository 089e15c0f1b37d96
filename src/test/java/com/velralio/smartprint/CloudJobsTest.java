/*
 * Drives the cloud screens end to end under Robolectric. setUp fills a temporary folder with one
 * folder, a PDF, a JPEG and a text file, starts CloudStandIn on it, and points Google Drive
 * (through a system property) and Dropbox (through a preference) at its URL. Each test reaches
 * CloudActivity from HomeActivity or from a scan preview, opens a service by tapping its row, and
 * follows every started intent by building that activity itself. Results arrive while the tests
 * wait, so await alternates looper idling with real sleeps. Downloads are compared with the files
 * on disk, and uploads are checked by reading the folder the server serves.
 */
package com.velralio.smartprint;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.smartprint.activity.CloudActivity;
import com.velralio.smartprint.activity.DocumentPrintActivity;
import com.velralio.smartprint.activity.DropboxActivity;
import com.velralio.smartprint.activity.GoogleDriveActivity;
import com.velralio.smartprint.activity.HomeActivity;
import com.velralio.smartprint.activity.PhotoPreviewActivity;
import com.velralio.smartprint.activity.ScanPreviewActivity;
import com.velralio.smartprint.cnst.Const;
import com.velralio.stub.cloud.CloudStandIn;
import com.velralio.stub.mfp.MfpStandIn;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Cloud jobs: the cloud menu, Google Drive and Dropbox browse, download to the print screens and scan upload, against CloudStandIn. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    /**
     * The rule gives each test a fresh root, so deleting files in one test leaves the others
     * untouched.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private CloudStandIn server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("cloud");
        // scans is the only folder; listings show it before the files.
        new File(root, "scans").mkdir();
        pdf(new File(root, "a.pdf"));
        jpeg(new File(root, "photo.jpg"));
        Files.write(new File(root, "notes.txt").toPath(), "x".getBytes());
        server = CloudStandIn.start(root, 0, 2);
        // Drive reads its base URL from this property, here with a trailing slash; tearDown clears
        // it again.
        System.setProperty("smartprint.drive.url", server.url() + "/");
        app = RuntimeEnvironment.getApplication();
        // Registers 1000 total, free and available blocks so that downloads find free space; one
        // error case later sets free and available blocks to 0.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        // An existing Google account for the account chooser.
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        // Dropbox takes its server URL from this preference, not from the property.
        app.getSharedPreferences(DropboxActivity.PREFERENCE_NAME, 0).edit()
                .putString(DropboxActivity.KEY_SERVER_URL, server.url()).commit();
    }

    @After
    public void tearDown() {
        // The server may already be stopped, since the Dropbox unreachable case stops it itself.
        server.stop();
        MfpStandIn.stop();
        System.clearProperty("smartprint.drive.url");
    }

    @Test
    public void cloudMenuListsServicesAndWarnsWithoutNetwork() {
        Activity cloud = cloudFromHome();
        // With a network present the menu lists Dropbox, then Google Drive, and shows no dialog.
        assertEquals(Arrays.asList("Dropbox", "Google Drive"), titles(list(cloud, R.id.cloud_list_view)));
        assertNull(ShadowDialog.getLatestDialog());

        // Removing all networks and turning Wi-Fi off makes the cloud menu show the Wi-Fi error
        // when it opens.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        ((WifiManager)app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        cloud = cloudFromHome();
        assertEquals(app.getString(R.string.PROMPT_ERROR_WIFI), shownText());
        // With no network, tapping a service starts nothing.
        tap(list(cloud, R.id.cloud_list_view), "Google Drive");
        assertNull(shadowOf(cloud).getNextStartedActivity());
    }

    @Test
    public void driveSignInBrowseFolderBackAndSignOut() throws Exception {
        // A file inside scans, so that opening the folder lists exactly one entry.
        Files.write(new File(root, "scans/inner.png").toPath(), new byte[] {1});
        GoogleDriveActivity drive = (GoogleDriveActivity)open(cloudFromHome(), "Google Drive");
        // With no saved account the screen asks for one through a result request. Answering
        // RESULT_OK with the account name lets it list the files and save the name in GoogleDrive
        // preferences.
        Intent chooser = shadowOf(drive).getNextStartedActivityForResult().intent;
        shadowOf(drive).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        ListView list = list(drive, R.id.cloud_google_drive_list_view);
        awaitListed(drive);
        // The folder comes before the files.
        assertEquals(Arrays.asList("scans", "a.pdf", "notes.txt", "photo.jpg"), titles(list));
        assertEquals("user@example.com", prefs("GoogleDrive").getString("google_account_name", ""));

        tap(list, "scans");
        awaitListed(drive);
        assertEquals(Arrays.asList("inner.png"), titles(list));
        // Back inside a subfolder is consumed and returns to the parent, as the four entries show.
        assertTrue(drive.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        awaitListed(drive);
        assertEquals(4, list.getAdapter().getCount());

        Button signInOut = (Button)drive.findViewById(R.id.btn_sign_in_out);
        // Signing out clears the list and the saved name, and the button turns back into sign-in.
        signInOut.performClick();
        assertEquals(app.getString(R.string.CLOUD_SIGN_IN), signInOut.getText().toString());
        assertNull(list.getAdapter());
        assertFalse(prefs("GoogleDrive").contains("google_account_name"));
    }

    @Test
    public void driveDownloadOpensPrintScreens() throws Exception {
        // A saved account name skips the chooser, so listing starts as soon as the screen opens.
        prefs("GoogleDrive").edit().putString("google_account_name", "user@example.com").commit();
        GoogleDriveActivity drive = (GoogleDriveActivity)open(cloudFromHome(), "Google Drive");
        awaitListed(drive);
        ListView list = list(drive, R.id.cloud_google_drive_list_view);

        tap(list, "a.pdf");
        // A PDF opens DocumentPrintActivity, with the download path in documentPath.
        Intent print = awaitStarted(drive);
        assertEquals(DocumentPrintActivity.class.getName(), print.getComponent().getClassName());
        assertDownloaded("a.pdf", print.getStringExtra("documentPath"));
        // The progress dialog is no longer showing once the print screen has been started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The print screen accepts the downloaded path and stays open.
        assertFalse(start(print).isFinishing());

        tap(list, "photo.jpg");
        Intent preview = awaitStarted(drive);
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // An image opens PhotoPreviewActivity with FromActivity 2 and the path as the first entry
        // of selectImageId.
        assertEquals(2, preview.getIntExtra("FromActivity", 0));
        assertDownloaded("photo.jpg", preview.getStringArrayListExtra("selectImageId").get(0));
        // With pdf 0 the printer does not take PDF, and the JPEG bytes must still reach the job.
        printed(preview, 0, "photo.jpg");
    }

    @Test
    public void driveUploadsScanIntoFolderOnScreen() throws Exception {
        prefs("GoogleDrive").edit().putString("google_account_name", "user@example.com").commit();
        File scan = scanFile();
        // Opened from a scan, the screen works in upload mode.
        GoogleDriveActivity drive = (GoogleDriveActivity)open(cloudFromScan(scan), "Google Drive");
        awaitListed(drive);
        ListView list = list(drive, R.id.cloud_google_drive_list_view);
        tap(list, "a.pdf");
        // In upload mode, tapping a file starts nothing; folders still open.
        assertNull(shadowOf(drive).getNextStartedActivity());
        tap(list, "scans");
        awaitListed(drive);

        // Upload goes into the folder shown on screen and then the screen finishes; the file keeps
        // its name, scan.jpg.
        drive.findViewById(R.id.cloud_google_drive_upload_button).performClick();
        await(drive::isFinishing);
        assertArrayEquals(Files.readAllBytes(scan.toPath()), Files.readAllBytes(new File(root, "scans/scan.jpg").toPath()));
    }

    @Test
    public void dropboxSignInBrowseDownloadAndUploadScan() throws Exception {
        DropboxActivity box = (DropboxActivity)open(cloudFromHome(), "Dropbox");
        // Dropbox uses the same list view id as Drive.
        ListView list = list(box, R.id.cloud_google_drive_list_view);
        // Dropbox needs no chooser: it stores an access token and then lists the root.
        await(() -> list.getAdapter() != null);
        assertFalse(prefs(DropboxActivity.PREFERENCE_NAME).getString(DropboxActivity.KEY_ACCESS_TOKEN, "").isEmpty());
        assertEquals(Arrays.asList("scans", "a.pdf", "notes.txt", "photo.jpg"), titles(list));

        tap(list, "a.pdf");
        Intent print = awaitStarted(box);
        assertEquals(DocumentPrintActivity.class.getName(), print.getComponent().getClassName());
        assertDownloaded("a.pdf", print.getStringExtra("documentPath"));
        // With pdf 1 the printer takes PDF, so the PDF bytes reach the job.
        printed(print, 1, "a.pdf");
        tap(list, "photo.jpg");
        Intent preview = awaitStarted(box);
        assertDownloaded("photo.jpg", preview.getStringArrayListExtra("selectImageId").get(0));

        File scan = scanFile();
        DropboxActivity top = (DropboxActivity)open(cloudFromScan(scan), "Dropbox");
        ListView topList = list(top, R.id.cloud_google_drive_list_view);
        await(() -> topList.getAdapter() != null);
        // Unlike Drive, a Dropbox folder opens a new DropboxActivity for a result, with the folder
        // path in currentPath.
        tap(topList, "scans");
        Intent sub = shadowOf(top).getNextStartedActivityForResult().intent;
        assertEquals("/scans", sub.getStringExtra("currentPath"));
        // Building the activity from that intent makes it list /scans, and the upload from there
        // lands in that folder.
        DropboxActivity docs = (DropboxActivity)start(sub);
        await(() -> list(docs, R.id.cloud_google_drive_list_view).getAdapter() != null);
        docs.findViewById(R.id.cloud_google_drive_upload_button).performClick();
        await(docs::isFinishing);
        // After the upload the sub-screen finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(docs).getResultCode());
        assertArrayEquals(Files.readAllBytes(scan.toPath()), Files.readAllBytes(new File(root, "scans/scan.jpg").toPath()));
    }

    @Test
    public void driveChooserCancelledClosesScreen() {
        GoogleDriveActivity drive = (GoogleDriveActivity)open(cloudFromHome(), "Google Drive");
        shadowOf(drive).receiveResult(shadowOf(drive).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // Cancelling the account chooser closes the Drive screen.
        assertTrue(drive.isFinishing());
    }

    @Test
    public void driveErrorsShowMessage() throws Exception {
        prefs("GoogleDrive").edit().putString("google_account_name", "user@example.com").commit();
        GoogleDriveActivity drive = (GoogleDriveActivity)open(cloudFromHome(), "Google Drive");
        awaitListed(drive);
        // Deleting the folder on disk after the listing makes the next request for it fail at the
        // server.
        new File(root, "scans").delete();
        tap(list(drive, R.id.cloud_google_drive_list_view), "scans");
        await(() -> shownText() != null);
        assertEquals(app.getString(R.string.GOOGLE_DRIVE_ERROR_HTTP), shownText());
        // A failed folder listing closes the screen once the message is confirmed.
        ok();
        assertTrue(drive.isFinishing());

        drive = (GoogleDriveActivity)open(cloudFromHome(), "Google Drive");
        awaitListed(drive);
        new File(root, "a.pdf").delete();
        // A failed download only shows the message; the screen stays open and the list stays
        // enabled.
        tap(list(drive, R.id.cloud_google_drive_list_view), "a.pdf");
        await(() -> app.getString(R.string.GOOGLE_DRIVE_ERROR_HTTP).equals(shownText()));
        assertFalse(drive.isFinishing());
        assertTrue(list(drive, R.id.cloud_google_drive_list_view).isEnabled());

        ok();
        // With no free or available blocks, the photo download fails with the same message and
        // leaves no file in the download folder.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, 0);
        tap(list(drive, R.id.cloud_google_drive_list_view), "photo.jpg");
        await(() -> app.getString(R.string.GOOGLE_DRIVE_ERROR_HTTP).equals(shownText()));
        assertFalse(new File(Const.CLOUD_FILE_DOWNLOAD_PATH, "photo.jpg").exists());
    }

    @Test
    public void driveUploadFailureLeavesScreenUsable() throws Exception {
        prefs("GoogleDrive").edit().putString("google_account_name", "user@example.com").commit();
        GoogleDriveActivity drive = (GoogleDriveActivity)open(cloudFromScan(scanFile()), "Google Drive");
        awaitListed(drive);
        tap(list(drive, R.id.cloud_google_drive_list_view), "scans");
        awaitListed(drive);
        // The target folder disappears before the upload, so the upload request fails.
        new File(root, "scans").delete();
        drive.findViewById(R.id.cloud_google_drive_upload_button).performClick();
        await(() -> app.getString(R.string.GOOGLE_DRIVE_ERROR_HTTP).equals(shownText()));
        // Only the error dialog may still be showing; every dialog opened earlier for the upload
        // must be closed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertTrue(d == ShadowDialog.getLatestDialog() || !d.isShowing());
        }
        // A failed upload leaves the screen open.
        assertFalse(drive.isFinishing());
    }

    @Test
    public void dropboxUnreachableShowsMessageAndCloses() {
        // With the server down, opening Dropbox shows the HTTP error, and confirming it closes the
        // screen.
        server.stop();
        DropboxActivity box = (DropboxActivity)open(cloudFromHome(), "Dropbox");
        await(() -> shownText() != null);
        assertEquals(app.getString(R.string.GOOGLE_DRIVE_ERROR_HTTP), shownText());
        ok();
        assertTrue(box.isFinishing());
    }

    private Activity cloudFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Dialogs shown when HomeActivity starts are dismissed and forgotten, so getLatestDialog
        // later reports only the cloud screens' dialogs.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
        ShadowDialog.reset();
        home.findViewById(R.id.bt_cloud).performClick();
        // The click only records the intent; start builds the activity from it.
        return start(shadowOf(home).getNextStartedActivity());
    }

    private Activity cloudFromScan(File scan) {
        Intent i = new Intent(app, ScanPreviewActivity.class).putExtra("documentPath", scan.getPath());
        ScanPreviewActivity preview = Robolectric.buildActivity(ScanPreviewActivity.class, i).setup().get();
        // The preview fills in the file name after it loads; waiting for it keeps the share button
        // from being pressed too early.
        await(() -> ((TextView)preview.findViewById(R.id.scan_preview_filename)).getText().length() > 0);
        ShadowDialog.reset();
        // Share opens a popup whose popup_dialog_print item starts CloudActivity here, with the
        // scan path under CLOUD_SAVE_LOCAL_PATH_STRING_KEY.
        preview.findViewById(R.id.scan_preview_share_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_dialog_print).performClick();
        Intent cloud = shadowOf(preview).getNextStartedActivity();
        assertEquals(scan.getPath(), cloud.getStringExtra(CloudActivity.CLOUD_SAVE_LOCAL_PATH_STRING_KEY));
        return start(cloud);
    }

    private static Activity open(Activity cloud, String service) {
        // Reset so that dialogs of the previous screen are not read as this service's.
        ShadowDialog.reset();
        tap(list(cloud, R.id.cloud_list_view), service);
        return start(shadowOf(cloud).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent i) {
        try {
            // Robolectric does not launch started intents, so the class named in the component is
            // built from the intent and taken through setup.
            return Robolectric.buildActivity((Class<Activity>)Class.forName(i.getComponent().getClassName()), i)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the print screen for the stand-in printer (pdf 1: takes PDF) and presses Print; one job carries the file. */
    private void printed(Intent screen, int pdf, String name) throws Exception {
        // A PrintingJobsTest instance prepares the printer for this job before the print screen
        // opens.
        new PrintingJobsTest().setUp();
        PrintingJobsTest.register(pdf);
        View print = start(screen).findViewById(R.id.print_preview_bottom_print_button);
        // Print is pressed only once it becomes enabled.
        await(print::isEnabled);
        print.performClick();
        // The job is matched as text: the file's bytes, mapped through latin, must appear in it.
        assertTrue(PrintingJobsTest.job().contains(PrintingJobsTest.latin(Files.readAllBytes(new File(root, name).toPath()))));
    }

    private static ListView list(Activity a, int id) {
        return (ListView)a.findViewById(id);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        // Each row is built through the adapter with no view to reuse, and its home_list_title
        // text is read.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView)list.getAdapter().getView(i, null, list).findViewById(R.id.home_list_title))
                    .getText().toString());
        }
        return titles;
    }

    private static void tap(ListView list, String title) {
        // Fails with the title as the message when no row has it; the row position doubles as the
        // id.
        int i = titles(list).indexOf(title);
        assertTrue(title, i >= 0);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private static void ok() {
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button posted, such as closing the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shownText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null for no dialog, a hidden dialog, or a dialog with no message view, so waits
        // can poll it.
        View v = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return v == null ? null : ((TextView)v).getText().toString();
    }

    private static void awaitListed(GoogleDriveActivity drive) {
        // Listing is over when the progress bar is hidden and the sign-in button is enabled again.
        await(() -> drive.findViewById(R.id.cloud_progress_bar).getVisibility() != View.VISIBLE
                && drive.findViewById(R.id.btn_sign_in_out).isEnabled());
    }

    private static Intent awaitStarted(Activity a) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the intent is kept the moment
        // it appears.
        await(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void await(BooleanSupplier done) {
        // Gives up after 30 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Each round advances the main looper clock by 50 ms and runs the tasks now due, then
            // sleeps 20 ms of real time for work on other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void assertDownloaded(String name, String path) throws Exception {
        // Downloads land in Const.CLOUD_FILE_DOWNLOAD_PATH under the cloud file's name and with
        // the same bytes.
        assertEquals(new File(Const.CLOUD_FILE_DOWNLOAD_PATH, name).getPath(), path);
        assertArrayEquals(Files.readAllBytes(new File(root, name).toPath()), Files.readAllBytes(new File(path).toPath()));
    }

    private android.content.SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    private File scanFile() throws Exception {
        // A fresh folder on each call lets the name stay scan.jpg, the name that uploads are
        // checked under.
        File scan = new File(tmp.newFolder(), "scan.jpg");
        jpeg(scan);
        return scan;
    }

    private static void pdf(File f) throws Exception {
        // A single blank page, which is enough for a valid PDF.
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(f);
        }
    }

    private static void jpeg(File f) throws Exception {
        // A 40 by 30 black RGB image written as JPEG.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
    }
}
