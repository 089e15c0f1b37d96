/*
 * Drives the app's easy-connection screens end to end under Robolectric against MfpStandIn, which
 * is started for each test with an administrator password. Each test walks the real screens: it
 * opens settings or the printer list, follows started intents with open() and controller(), feeds
 * NFC tags through touch(), QR frames through scan() and Wi-Fi state through wifi() and join(),
 * and hands results back with answer(). Background work is awaited by idleUntil(), which runs the
 * main looper until a condition holds or 30 seconds pass. Outcomes are checked through saved
 * device info, ConnectionDB rows, NDEF messages written to tags and job files MfpStandIn stored.
 */
package com.velralio.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velralio.encryptutil.EncryptNative;
import com.velralio.smartprint.R;
import com.velralio.smartprint.activity.AuthenticationSettingActivity;
import com.velralio.smartprint.activity.HomeActivity;
import com.velralio.smartprint.activity.InputDeviceInfoActivity;
import com.velralio.smartprint.activity.NfcReadActivity;
import com.velralio.smartprint.activity.NfcSettingActivity;
import com.velralio.smartprint.activity.NfcWriteActivity;
import com.velralio.smartprint.activity.NfcWriteCompletedActivity;
import com.velralio.smartprint.activity.PhotoPreviewActivity;
import com.velralio.smartprint.activity.PrinterActivity;
import com.velralio.smartprint.activity.QRReadActivity;
import com.velralio.smartprint.activity.SettingActivity;
import com.velralio.smartprint.easyconnection.ConnectionDB;
import com.velralio.smartprint.setting.HomeSetting;
import com.velralio.stub.mfp.MfpStandIn;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Easy connection jobs from the app's screens, NFC, camera and Wi-Fi as Robolectric hosts them, the MFP stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class EasyConnectJobsTest {

    /**
     * Serial the tests put into payloads and QR codes; writeTag() expects the same serial back
     * from the printer, so it has to match what MfpStandIn reports.
     */
    static final String SERIAL = "0000000001";
    private static final String DIRECT_WPA = "v=1\ntype=mfp\nadmin=1\nhost=mfp-office\ndirect=127.0.0.1\nhttp=53080\nhttps=53443\nssid=DIRECT-SP\nsec=WPA\npass=wpapass1";
    /**
     * Static so the tag proxy's handler can reach it; each ndefWrite call appends here, and
     * tearDown() empties it so no test sees another's writes.
     */
    private static final List<NdefMessage> written = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A fresh MfpStandIn for each test, knowing the administrator password the form tests type
        // as the correct one.
        MfpStandIn.start("admin.password=secret");
        feature(PackageManager.FEATURE_NFC, true);
        // The camera is off by default, so screens take their no-camera path unless a test calls
        // camera().
        feature(PackageManager.FEATURE_CAMERA, false);
        // NFC reported on, so the reading and writing screens enable foreground dispatch, which
        // touch() checks.
        shadowOf(NfcAdapter.getDefaultAdapter(app())).setEnabled(true);
    }

    @After
    public void tearDown() {
        MfpStandIn.stop();
        // CameraManager.get() hands out one shared instance, so a driver a QR test opened is
        // closed here before the next test.
        if (CameraManager.get() != null) {
            CameraManager.get().closeDriver();
        }
        written.clear();
    }

    @Test
    public void registerByNfcTag() throws Exception {
        // The current Wi-Fi is the tag's Direct SSID; the saved device later carries that SSID.
        wifi("DIRECT-SP");
        PrinterActivity list = open(settings(R.id.bt_printers), PrinterActivity.class);
        // Item 0 of the add dialog is the NFC way; choose() checks its label before clicking it.
        Intent asked = choose(list, 0, R.string.register_device_nfc_tag);
        ActivityController<NfcReadActivity> read = controller(asked);
        // A tag with room for 504 bytes holding the encrypted payload of a device with LAN and
        // Direct connections.
        touch(read, tag(message(payload(device(SERIAL, "DIRECT-SP", "wpapass1"))), 504));
        answer(list, asked, read.get());
        com.velralio.smartprint.print.DeviceInfo saved = saved();
        // The tag payload holds no device name, so the name must have been read from the printer
        // at 127.0.0.1.
        assertEquals("127.0.0.1 DIRECT-SP SP Stand-in MFP", saved.ip + " " + saved.ssid + " " + saved.name);
        // The Direct credentials are stored apart from the device, in ConnectionDB keyed by
        // address and SSID.
        com.velralio.smartprint.easyconnection.ConnectionInfo wifi = new ConnectionDB(app()).query("127.0.0.1", "DIRECT-SP");
        assertEquals("wpapass1 WPA 53443", wifi.getPassword() + " " + wifi.getEncryption() + " " + wifi.getHttpsPort());
        // A new reading screen given a plain text record instead of the app's MIME type must show
        // the not-supported alert.
        touch(controller(asked), tag(new NdefMessage(NdefRecord.createTextRecord("en", "hello")), 504));
        expectAlert(R.string.error_nfc_touch_not_supported);
    }

    @Test
    public void registerByQrCode() throws Exception {
        // A back-facing camera, which QRReadActivity needs in order to scan.
        camera();
        PrinterActivity list = open(settings(R.id.bt_printers), PrinterActivity.class);
        // Item 1 is the QR way.
        Intent asked = choose(list, 1, R.string.register_device_qr);
        ActivityController<QRReadActivity> qr = controller(asked);
        qr.get().findViewById(R.id.next_button).performClick();
        // After Next is pressed, pausing and resuming must bring Next back so another scan can
        // start.
        qr.pause().resume();
        assertTrue("Next can start the scan again", qr.get().findViewById(R.id.next_button).isShown());
        // A QR code with id, host and pdl=2 but no Wi-Fi entries.
        scan(qr, "v=1\ntype=mfp\nid=" + SERIAL + "\nhost=127.0.0.1\npdl=2");
        answer(list, asked, qr.get());
        com.velralio.smartprint.print.DeviceInfo saved = saved();
        assertEquals("127.0.0.1 SP Stand-in MFP", saved.ip + " " + saved.name);
        // The QR text's pdl=2 is stored as pdl 3 with pdf 0; the printer's own list is not used,
        // as the assertion message says.
        assertEquals("the QR code's PDL (PCL 6), not the printer's list", "3 0", saved.pdl + " " + saved.pdf);
    }

    @Test
    public void readTagToEdit() throws Exception {
        // Reading a tag from NFC settings starts the reading screen for a result.
        NfcSettingActivity nfc = open(settings(R.id.bt_nfc_setting), NfcSettingActivity.class);
        nfc.findViewById(R.id.bt_nfc_read).performClick();
        Intent asked = shadowOf(nfc).getNextStartedActivityForResult().intent;
        ActivityController<NfcReadActivity> read = controller(asked);
        // The reading screen shows the read title, telling this flow apart from writing.
        assertEquals(text(R.string.touch_nfc_read_title), field(read.get(), R.id.textView1));
        touch(read, tag(message(payload(device(SERIAL, "DIRECT-SP", "wpapass1"))), 504));
        answer(nfc, asked, read.get());
        // Once it has the result, NFC settings opens the device form filled from the tag.
        InputDeviceInfoActivity in = open(nfc, InputDeviceInfoActivity.class);
        assertEquals(text(R.string.nfc_tag_setting_read_button), field(in, R.id.title_view));
        assertForm(in, "127.0.0.1");
        // The Wi-Fi password is not shown; the field only hints that the stored one is kept unless
        // edited.
        assertEquals(text(R.string.password_unedited), ((EditText) in.findViewById(R.id.wifi_password_edit)).getHint().toString());
        // The write button is visible, so a tag that was read can be written again.
        assertTrue(in.findViewById(R.id.btn_nfc_write).isShown());
    }

    @Test
    public void tagWriteFromQrCodeOrManualInput() throws Exception {
        camera();
        NfcSettingActivity nfc = open(settings(R.id.bt_nfc_setting), NfcSettingActivity.class);
        nfc.findViewById(R.id.bt_nfc_write).performClick();
        Intent asked = shadowOf(nfc).getNextStartedActivityForResult().intent;
        scan(controller(asked), DIRECT_WPA.replace("admin=1", "admin=0"));
        // A code with admin=0 gives the permission alert, so only administrator codes can start a
        // tag write.
        expectAlert(R.string.error_qrcode_not_found_permisson);
        // A new scanning screen for the same request gets the admin=1 code.
        ActivityController<QRReadActivity> admin = controller(asked);
        scan(admin, DIRECT_WPA);
        answer(nfc, asked, admin.get());
        InputDeviceInfoActivity in = open(nfc, InputDeviceInfoActivity.class);
        assertEquals(text(R.string.nfc_tag_setting_write_button), field(in, R.id.title_view));
        // The office host comes from the QR text's host entry, the Direct fields from its direct,
        // ssid and sec entries.
        assertForm(in, "mfp-office");
        QRReadActivity manual = EasyConnectJobsTest.<QRReadActivity>controller(asked).get();
        // The manual button skips scanning and opens the form with inputType MANUAL_INPUT.
        manual.findViewById(R.id.btn_manual_setting).performClick();
        assertEquals("MANUAL_INPUT", open(manual, InputDeviceInfoActivity.class).getIntent().getStringExtra("inputType"));
        feature(PackageManager.FEATURE_CAMERA, false);
        nfc.findViewById(R.id.bt_nfc_write).performClick();
        // Without a camera, Write goes straight to the manual form, with no QR screen in between.
        assertEquals("MANUAL_INPUT", open(nfc, InputDeviceInfoActivity.class).getIntent().getStringExtra("inputType"));
    }

    @Test
    public void writeTag() throws Exception {
        InputDeviceInfoActivity in = manualInput();
        // Correct administrator password, LAN host and a Direct SSID.
        fill(in, "secret", "127.0.0.1", "DIRECT-SP");
        ActivityController<NfcWriteActivity> write = write(in);
        // A blank tag with room for 504 bytes takes the write.
        touch(write, tag(null, 504));
        // The write does not end within one idle, so the test polls until a screen is started.
        idleUntil(() -> shadowOf(write.get()).peekNextStartedActivity() != null);
        assertEquals(NfcWriteCompletedActivity.class.getName(), shadowOf(write.get()).getNextStartedActivity().getComponent().getClassName());
        // The written record decodes to the serial, LAN on ports 80/443 and Direct on 53080/53443
        // with SSID, WPA and passphrase; the form had no serial, so it came from the printer.
        assertEquals("serial read by SNMP", SERIAL + " MFP | LOCAL_NETWORK true 127.0.0.1 80/443 true | DEVICE_DIRECT true 127.0.0.1 53080/53443 true DIRECT-SP WPA wpapass1",
                EasyConnectRulesTest.describe(EasyConnectRulesTest.parse(written.get(0).getRecords()[0].getPayload())));
    }

    @Test
    public void formAdministratorAndTagErrors() throws Exception {
        InputDeviceInfoActivity in = manualInput();
        fill(in, "secret", "", null);
        in.findViewById(R.id.nfc_write_btn).performClick();
        // An empty office host gives the invalid-data alert.
        expectAlert(R.string.error_nfc_write_invalid_data);
        fill(in, "wrong", "127.0.0.1", null);
        in.findViewById(R.id.nfc_write_btn).performClick();
        // A wrong administrator password gives the not-manager alert, and no write screen starts.
        expectAlert(R.string.error_not_manager);
        assertEquals(null, shadowOf(in).peekNextStartedActivity());
        fill(in, "secret", "127.0.0.1", null);
        // Room for 144 bytes is too small for the message, so the capacity alert shows and the tag
        // is never written.
        touch(write(in), tag(null, 144));
        expectAlert(R.string.error_nfc_write_capacity_over);
        assertTrue(written.isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void connectBeforePrintJob() throws Exception {
        // Saves the printer with an empty SSID under both device keys.
        printer("");
        photoPreview("e6.jpg").findViewById(R.id.print_preview_bottom_print_button).performClick();
        expectAlert(R.string.PROMPT_PRINTING);
        // The printing prompt shows, and MfpStandIn receives a job named after the photo.
        idleUntil(() -> job("e6.jpg") != null);
        MfpStandIn.stop();
        photoPreview("p.jpg").findViewById(R.id.print_preview_bottom_print_button).performClick();
        // With the printer stopped, a second print gives the cannot-connect alert, so the
        // connection is tried before a job is sent.
        expectAlert(R.string.error_cannot_connect_invalid_guest_connect_info);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedWifiDirectCredentials() throws Exception {
        // The current Wi-Fi differs from the printer's SSID, so printing has to join the Direct
        // network.
        wifi("HOME-LAN");
        printer("DIRECT-SP");
        // Direct credentials saved beforehand, as registering by tag would save them.
        assertTrue(new ConnectionDB(app()).insert("127.0.0.1", com.velralio.smartprint.easyconnection.ConnectionInfo.createFrom(
                device(SERIAL, "DIRECT-SP", "wpapass1").getConnectionInfo(ConnectionInfo.ConnectionType.DEVICE_DIRECT))));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("connection.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor row = db.rawQuery("SELECT password FROM connection", null)) {
            assertTrue(row.moveToFirst());
            // ISO-8859-1 maps each byte to one char, so a plain copy of the passphrase in the blob
            // would show up here.
            assertFalse(new String(row.getBlob(0), StandardCharsets.ISO_8859_1).contains("wpapass1"));
            // EncryptNative.decrypt must turn the stored blob back into the passphrase.
            assertEquals("wpapass1", new String(EncryptNative.decrypt(row.getBlob(0)), StandardCharsets.UTF_8));
        }
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // Lets the app's network request register a callback, which join() waits for.
        shadowOf(cm).setNetworkCallbacksEnabled(true);
        photoPreview("p.jpg").findViewById(R.id.print_preview_bottom_print_button).performClick();
        // A Wi-Fi network with the saved SSID and passphrase comes up and answers the app's
        // request.
        Network direct = join(cm, "DIRECT-SP", "wpapass1");
        expectAlert(R.string.PROMPT_PRINTING);
        // The app binds the process to the joined network, so its sockets reach the printer
        // through it.
        assertEquals("sockets go over the printer's Wi-Fi", direct, cm.getBoundNetworkForProcess());
        PrinterActivity list = open(settings(R.id.bt_printers), PrinterActivity.class);
        ListView rows = list.findViewById(R.id.printer_list_list_view);
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Long-pressing the first printer and confirming deletes it, and its saved Direct
        // credentials go with it.
        assertEquals(null, new ConnectionDB(app()).query("127.0.0.1", "DIRECT-SP"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void authenticationSettings() throws Exception {
        PreferenceActivity auth = open(settings(R.id.bt_auth_setting), AuthenticationSettingActivity.class);
        // The user code shows as typed in its summary.
        assertEquals("1234", type(auth, "userCode", "1234"));
        // Login name stays disabled until the authorization checkbox is ticked.
        assertFalse(auth.findPreference("loginName").isEnabled());
        click(auth, "checkboxAuther");
        // Ticking it disables the user code in turn, so the two modes exclude each other.
        assertFalse(auth.findPreference("userCode").isEnabled());
        assertEquals("admin", type(auth, "loginName", "admin"));
        // The login password summary is masked.
        assertEquals("******", type(auth, "loginPassword", "secret"));
        HomeSetting home = new HomeSetting();
        // HomeSetting reads back what the preferences stored.
        assertEquals("true admin secret 1234", home.getAuther() + " " + home.getLoginName() + " " + home.getLoginPassword() + " " + home.getUserCode());
        printer("");
        photoPreview("e8.jpg").findViewById(R.id.print_preview_bottom_print_button).performClick();
        idleUntil(() -> job("e8.jpg") != null);
        // The job's PJL header carries the login name as AUTHUSERNAME.
        assertTrue("the print job carries the login name", job("e8.jpg").contains("@PJL SET AUTHUSERNAME=\"admin\""));
    }

    // ---- helpers

    /** The printer list's add button and one of its ways; returns the request it sent. */
    private static Intent choose(PrinterActivity list, int item, int label) {
        // Opens the add dialog, whose items are the registration ways in order.
        list.findViewById(R.id.printer_list_bottom_search_btn).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the label makes a reordered dialog fail here instead of starting the wrong
        // screen.
        assertEquals(text(label), shadowOf(choice).getItems()[item].toString());
        shadowOf(choice).clickOnItem(item);
        // The request is returned so answer() can deliver the result to it.
        return shadowOf(list).getNextStartedActivityForResult().intent;
    }

    /** Waits for the screen to close and hands its result to the one that asked. */
    private static void answer(Activity to, Intent asked, Activity from) throws InterruptedException {
        // isFinishing() turns true once the screen has set its result and called finish().
        idleUntil(from::isFinishing);
        // Robolectric does not pass results between screens, so the code and data are handed over
        // here.
        shadowOf(to).receiveResult(asked, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static com.velralio.smartprint.print.DeviceInfo saved() {
        // The device registration saves under the key device.
        return com.velralio.smartprint.print.DeviceInfo.loadDefaultDevice("device");
    }

    private static void assertForm(InputDeviceInfoActivity in, String host) {
        // Host, Direct ticked, SSID, Direct address and spinner position 2, the WPA position
        // fill() also picks.
        assertEquals(host + " true DIRECT-SP 127.0.0.1 2", field(in, R.id.office_ip_edit) + " " + ((CheckBox) in.findViewById(R.id.wifi_direct_checkBox)).isChecked()
                + " " + field(in, R.id.widi_ssid_edit) + " " + field(in, R.id.widi_ip_edit) + " " + ((Spinner) in.findViewById(R.id.security_spinner)).getSelectedItemPosition());
    }

    private static ActivityController<NfcWriteActivity> write(InputDeviceInfoActivity in) throws Exception {
        in.findViewById(R.id.nfc_write_btn).performClick();
        // The write screen starts only after the form's checks, which include the administrator
        // check against the printer, so the test polls for it.
        idleUntil(() -> shadowOf(in).peekNextStartedActivity() != null);
        return controller(shadowOf(in).getNextStartedActivity());
    }

    /** The printer's Wi-Fi Direct network comes up; Robolectric hands it to the app's request only if SSID and passphrase match. */
    static Network join(ConnectivityManager cm, String ssid, String pass) throws InterruptedException {
        // Waits until the app has registered its network request.
        idleUntil(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
        Network direct = ShadowNetwork.newInstance(7);
        // A Wi-Fi network whose specifier holds the given SSID and WPA2 passphrase.
        shadowOf(cm).setNetworkCapabilities(direct, new NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(pass).build()).build());
        return direct;
    }

    /** The print job of that photo the printer stand-in received, or null. */
    private static String job(String photo) {
        try {
            // Every file MfpStandIn stored is read, and the job is matched by its PJL JOBNAME
            // line, which carries the photo's file name.
            for (File f : MfpStandIn.outDir().toFile().listFiles()) {
                // ISO-8859-1 keeps each byte as one char, so binary print data cannot break the
                // text search.
                String job = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
                if (job.contains("@PJL SET JOBNAME=\"" + photo + "\"")) {
                    return job;
                }
            }
            return null;
        } catch (IOException e) {
            // An unreadable job file fails the test instead of counting as no job.
            throw new AssertionError(e);
        }
    }

    private static void printer(String ssid) {
        com.velralio.smartprint.print.DeviceInfo d = new com.velralio.smartprint.print.DeviceInfo();
        d.ip = "127.0.0.1";
        d.name = "SP Stand-in MFP";
        d.pdl = 0;
        d.ssid = ssid;
        // The same device under both keys, so printing and the preview both find it.
        com.velralio.smartprint.print.DeviceInfo.saveDeviceInfo(d, 1, "device");
        com.velralio.smartprint.print.DeviceInfo.saveDeviceInfo(d, 1, "preview_device");
    }

    /** The photo print screen with one photo, once its pages are drawn. */
    private static PhotoPreviewActivity photoPreview(String name) throws Exception {
        File f = new File(app().getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            // A 40 x 60 JPEG is enough for the preview to load and print.
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        Intent in = new Intent(app(), PhotoPreviewActivity.class).putExtra("FromActivity", 2)
                .putStringArrayListExtra("selectImageId", new ArrayList<>(Arrays.asList(f.getPath())));
        PhotoPreviewActivity p = EasyConnectJobsTest.<PhotoPreviewActivity>controller(in).get();
        // The gallery gets its adapter only once pages are ready, so the print button is pressed
        // after that.
        idleUntil(() -> ((AdapterView<?>) p.findViewById(R.id.print_preview_image_gallery)).getAdapter() != null);
        return p;
    }

    private static void click(PreferenceActivity a, String key) {
        ListView rows = a.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Rows are matched by identity, since the adapter's items are the Preference objects
            // themselves.
            if (rows.getAdapter().getItem(i) == a.findPreference(key)) {
                // Clicking the row acts like a tap; an EditTextPreference opens its dialog.
                rows.performItemClick(null, i, i);
                idle();
            }
        }
    }

    private static String type(PreferenceActivity a, String key, String text) {
        click(a, key);
        ((EditTextPreference) a.findPreference(key)).getEditText().setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The summary shows what the screen made of the value, such as the masked login password.
        return String.valueOf(a.findPreference(key).getSummary());
    }

    /** The QR code shown to the back camera: the surface comes up, Next starts the scan and the next preview frame holds the code. */
    private static void scan(ActivityController<QRReadActivity> screen, String text) throws Exception {
        SurfaceView view = screen.get().findViewById(R.id.surface_view);
        // Iterates a copy, so callbacks changed during surfaceCreated cannot break the loop.
        for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            c.surfaceCreated(view.getHolder());
        }
        // With the surface up, Next starts the preview and the scan.
        screen.get().findViewById(R.id.next_button).performClick();
        // The opened Camera is a private field of CameraManager, so reflection reaches it to feed
        // a frame.
        Field open = CameraManager.class.getDeclaredField("mCamera");
        open.setAccessible(true);
        Camera camera = (Camera) open.get(CameraManager.get());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A square code as tall as the preview, so it fits in the frame's left part.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        // NV21 size: width times height luma bytes plus half as many chroma bytes, e.g. 640 x 480
        // gives 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luma plane is drawn, 0 where the code has a module and 255 elsewhere,
                // including columns past the code; chroma bytes stay 0.
                frame[y * size.width + x] = (byte) (x < size.height && code.get(x, y) ? 0 : 255);
            }
        }
        // Delivers the frame as if the camera had produced it, for the scanner to decode.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static void camera() {
        feature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // One back-facing camera at index 0, the one the QR screen opens.
        ShadowCamera.addCameraInfo(0, back);
    }

    private static InputDeviceInfoActivity manualInput() throws Exception {
        NfcSettingActivity nfc = open(settings(R.id.bt_nfc_setting), NfcSettingActivity.class);
        nfc.findViewById(R.id.bt_nfc_write).performClick();
        // With the camera off from setUp(), Write opens the manual form directly.
        return open(nfc, InputDeviceInfoActivity.class);
    }

    /** The write form: administrator "admin" with the password, office host, and Wi-Fi Direct (WPA) on 127.0.0.1 when ssid is given. */
    private static void fill(InputDeviceInfoActivity in, String admin, String host, String ssid) {
        ((EditText) in.findViewById(R.id.admin_user_edit)).setText("admin");
        ((EditText) in.findViewById(R.id.admin_password_edit)).setText(admin);
        ((EditText) in.findViewById(R.id.office_ip_edit)).setText(host);
        ((CheckBox) in.findViewById(R.id.wifi_direct_checkBox)).setChecked(ssid != null);
        // Direct fields only when an SSID is given; spinner position 2 is the WPA entry.
        if (ssid != null) {
            ((EditText) in.findViewById(R.id.widi_ssid_edit)).setText(ssid);
            ((Spinner) in.findViewById(R.id.security_spinner)).setSelection(2);
            ((EditText) in.findViewById(R.id.wifi_password_edit)).setText("wpapass1");
            ((EditText) in.findViewById(R.id.widi_ip_edit)).setText("127.0.0.1");
        }
    }

    static DeviceInfo device(String id, String ssid, String pass) {
        DeviceInfo d = DeviceInfo.create(DeviceInfo.DeviceType.MFP, new ArrayList<>(Arrays.asList(
                ConnectionInfo.create(ConnectionInfo.ConnectionType.LOCAL_NETWORK, NetworkInfo.create("127.0.0.1"), PortInfo.create(true)),
                ConnectionInfo.create(ConnectionInfo.ConnectionType.DEVICE_DIRECT, NetworkInfo.create("127.0.0.1"),
                        PortInfo.create(53080, 53443, true), WiFiInfo.create(ssid, WiFiInfo.WiFiEncryptionType.WPA, pass)))), (List<String>) null);
        // create() takes no serial, so it is set afterwards.
        d.setID(id);
        return d;
    }

    static byte[] payload(DeviceInfo d) {
        // The app's own payload builder, so a tag holds exactly what the app would write.
        return NFCEncryptedDataCreator.create(d);
    }

    private static NdefMessage message(byte[] payload) {
        // A MIME record of the app's NFC type, which the reading screen accepts, unlike a text
        // record.
        return new NdefMessage(NdefRecord.createMime(NFCUtil.MIME_TYPE, payload));
    }

    /** An NFC Forum type 2 tag holding msg (null: blank) with room for max bytes; what is written to it is kept in written. */
    private static Tag tag(NdefMessage msg, int max) {
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, msg);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, max);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        // Extras that make Ndef.get() see a read-write type 2 tag with msg cached and room for max
        // bytes.
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // Every chip call succeeds: booleans come back true, ints 0 and everything else null, so a
        // write looks done.
        INfcTag chip = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class}, (p, m, a) -> {
            if (m.getName().equals("ndefWrite")) {
                // The NDEF message is ndefWrite's second argument.
                written.add((NdefMessage) a[1]);
            }
            Class<?> r = m.getReturnType();
            return r == boolean.class ? (Object) true : r == int.class ? (Object) 0 : null;
        });
        // The tag offers only the NDEF technology, described by the extras bundle.
        Tag tag = new Tag(new byte[] {4, 1, 2, 3}, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 1, 0, chip);
        // Marked as connected to NDEF, so read and write calls pass the tag's connection check.
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return tag;
    }

    /** The tag touched while the screen is in front: the system sends it through the foreground dispatch the screen enabled. */
    private static void touch(ActivityController<?> screen, Tag tag) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app());
        // The screen must have enabled foreground dispatch, so the tag goes where the system would
        // send it.
        assertEquals(screen.get(), shadowOf(adapter).getEnabledActivity());
        // Starts from the intent inside the PendingIntent the screen gave for dispatch, then adds
        // the action and tag.
        Intent sent = new Intent(shadowOf(shadowOf(adapter).getIntent()).getSavedIntent()).setAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag);
        NdefMessage msg = Ndef.get(tag).getCachedNdefMessage();
        // Only a tag holding a message adds the messages extra.
        if (msg != null) {
            sent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {msg});
        }
        // The dispatch intent must name the same screen.
        assertEquals(screen.get().getClass().getName(), sent.getComponent().getClassName());
        // Delivered as a new intent, as foreground dispatch does to a running activity.
        screen.newIntent(sent);
    }

    static void wifi(String ssid) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // Wi-Fi reported connected, with the given SSID as the current network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(app().getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    private static Activity settings(int row) throws Exception {
        // Each path starts at the home screen and its settings button.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.bt_setting).performClick();
        SettingActivity setting = open(home, SettingActivity.class);
        setting.findViewById(row).performClick();
        return setting;
    }

    /** The screen of that class that from started last. */
    private static <T extends Activity> T open(Activity from, Class<T> type) throws Exception {
        // Each call consumes one started intent; those for other classes are skipped and lost.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                return EasyConnectJobsTest.<T>controller(i).get();
            }
        }
        throw new AssertionError(type + " not started");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> controller(Intent i) throws Exception {
        // setup() takes the screen through create, start and resume until it is visible, ready for
        // clicks.
        return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup();
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked only after an idle, so work posted by the last action runs
        // first.
        do {
            idle();
            // On timeout the message includes any alert shown.
            assertTrue("timed out " + alert(), System.currentTimeMillis() < end);
            // The pause lets background threads advance between idles.
            Thread.sleep(20);
        } while (!done.getAsBoolean());
    }

    private static void expectAlert(int message) throws InterruptedException {
        // Waits until the latest dialog is showing exactly that resource's text.
        idleUntil(() -> text(message).equals(alert()));
    }

    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // An absent or closed dialog counts as no alert.
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static void feature(String name, boolean on) {
        shadowOf(app().getPackageManager()).setSystemFeature(name, on);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String text(int id) {
        return app().getString(id);
    }

    private static String field(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
