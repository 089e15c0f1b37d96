/*
 * Drives the app's printer screens through Robolectric the way a user taps through them, from Home
 * to Settings to the printer list, against the MfpStandIn server that setUp starts and tearDown
 * stops. Each test opens the next screen with open, which builds the activity from the intent the
 * previous screen started, and then checks what the app saved in the device database and in shared
 * preferences. The static screens map keeps each controller so later steps can pause, resume or
 * destroy a screen, and found leaves the result-list intent in next for search and bonjour to
 * open. The wifi helper fakes the network, and echos reads the kernel's ICMP counters to measure
 * reachability pings.
 */
package com.velralio.smartprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.encryptutil.EncryptNative;
import com.velralio.mobilesdk.PortInfo;
import com.velralio.mobilesdk.WiFiInfo;
import com.velralio.smartprint.activity.CreateAppDataActivity;
import com.velralio.smartprint.activity.HomeActivity;
import com.velralio.smartprint.activity.IpSearchActivity;
import com.velralio.smartprint.activity.PrinterActivity;
import com.velralio.smartprint.activity.PrinterDetailActivity;
import com.velralio.smartprint.activity.PrinterSearchActivity;
import com.velralio.smartprint.activity.SettingActivity;
import com.velralio.smartprint.discovery.DeviceInfoCreator;
import com.velralio.smartprint.discovery.DeviceManager;
import com.velralio.smartprint.easyconnection.ConnectionDB;
import com.velralio.smartprint.easyconnection.ConnectionInfo;
import com.velralio.smartprint.print.DeviceInfo;
import com.velralio.smartprint.scan.ScanUtil;
import com.velralio.smartprint.setting.HomeSetting;
import com.velralio.stub.mfp.MfpStandIn;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Printer registration and management jobs from the app's start, against the stand-in MFP on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PrintersJobsTest {

    /**
     * Model name the MfpStandIn server reports; the tests compare saved and displayed printer
     * names against it.
     */
    private static final String MFP = "SP Stand-in MFP";
    /**
     * Controller of every activity built by open(Intent), keyed by that activity, so later steps
     * can drive its lifecycle; because it is static, tearDown must clear it.
     */
    private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();
    /**
     * Intent of the last result list the search screen started; found sets it and search and
     * bonjour read it, so found must run first.
     */
    private static Intent next;

    @Before
    public void setUp() throws Exception {
        // Every test starts with the server running; bonjour stops it and starts it again with
        // other options.
        MfpStandIn.start();
    }

    @After
    public void tearDown() {
        // Stopping here lets the next setUp start a fresh server, and clearing screens keeps
        // controllers from one test out of the next.
        MfpStandIn.stop();
        screens.clear();
    }


    @Test
    public void registerByAddress() throws Exception {
        wifi();
        // Echo count taken before the search, so the comparison below counts only the app's own
        // pings.
        long echos = echos();
        PrinterActivity list = printers();
        IpSearchActivity found = search(addPrinter(list), "127.0.0.1", 3);
        assertEquals(text(R.string.TXT_IP_SEARCH), text(found, R.id.title_view));
        found.findViewById(R.id.ip_search_bottom_printer_btn).performClick();
        List<DeviceInfo> saved = DeviceInfo.loadDeviceInfos("device");
        assertEquals(1, saved.size());
        assertEquals(MFP, saved.get(0).name);
        assertEquals(1, saved.get(0).scan_supported);
        assertEquals("127.0.0.1", prefs("scanPrefsTemp").getString("scannerIpAddress", null));
        assertTrue("reachability checked", echos() > echos);
        // The list is resumed, as when the user comes back to it after the search screens close,
        // before its first row is checked.
        resume(list);
        assertEquals(MFP, text(row(list.findViewById(R.id.printer_list_list_view), 0), R.id.printer_list_title));
    }

    @Test
    public void addressRulesAndErrors() throws Exception {
        PrinterSearchActivity s = Robolectric.buildActivity(PrinterSearchActivity.class).setup().get();
        assertEquals(text(R.string.PROMPT_ERROR_INVALID_IP), refused(s, ""));
        assertEquals(text(R.string.PROMPT_ERROR_INVALID_IP), refused(s, "h".repeat(256)));
        assertEquals(text(R.string.PROMPT_ERROR_SEARCH), refused(s, "127.0.0.255"));
        assertEquals(text(R.string.PROMPT_ERROR_WIFI), refused(s, "10.0.255.7"));
        // refused resets only Robolectric's record of dialogs, so the Wi-Fi alert is dismissed
        // before the next attempt.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals(text(R.string.PROMPT_ERROR_WIFI), refused(s, "127.0.0.1"));
        // With the print-server box ticked, the expected errors become the queue name check and
        // then the credentials check even without Wi-Fi, so these checks run before the Wi-Fi
        // check.
        s.findViewById(R.id.serverSearch_checkBox).performClick();
        assertEquals(text(R.string.MFPSEARCH_ALERT_QUEUENAMEINVALID), refused(s, "127.0.0.1"));
        ((EditText) s.findViewById(R.id.queuename_edit)).setText("print");
        assertEquals(text(R.string.MFPSEARCH_ALERT_CREDENTIALS), refused(s, "127.0.0.1"));
    }


    /**
     * First search: the result list opens with search type 3 and the server's model. The search is
     * then repeated with the server stopped. Once Bonjour discovery is running, the server starts
     * again with the mdns option set to _pdl-datastream._tcp.local., and the list opened then has
     * search type 1 and the device at 127.0.0.1.
     */
    @Test
    public void bonjour() throws Exception {
        wifi();
        PrinterSearchActivity s = addPrinter(printers());
        s.findViewById(R.id.printer_search_bonjour_search_btn).performClick();
        assertEquals(MFP, found(s, 3).get(0).name);
        MfpStandIn.stop();
        s.findViewById(R.id.printer_search_bonjour_search_btn).performClick();
        // DeviceManager's private type field shows which discovery is running; the server is
        // started again only after Bonjour discovery has begun.
        idleUntil(() -> discovery() == DeviceManager.BONJOUR_DISCOVERY);
        MfpStandIn.start("mdns=_pdl-datastream._tcp.local.");
        List<DeviceInfo> bonjour = found(s, 1);
        assertEquals("127.0.0.1", bonjour.get(0).ip);
        // next was set by found just above; the list built from it must carry the Bonjour title.
        assertEquals(text(R.string.SEARCH_SCN_BTN_BONJOUR), text(open(next), R.id.title_view));
    }


    @Test
    public void registerPrintServerQueue() throws Exception {
        wifi();
        PrinterSearchActivity s = addPrinter(printers());
        server(s, "print", "pjuser", "pjpass");
        IpSearchActivity found = search(s, "127.0.0.1", 2);
        found.findViewById(R.id.ip_search_bottom_printer_btn).performClick();
        DeviceInfo d = DeviceInfo.loadDefaultDevice("device");
        assertEquals(text(R.string.PRINTER_SERVER_NAME), d.name);
        assertEquals("print", d.queueName);
        assertEquals("pjuser", d.userName);
        assertEquals("pjpass", d.userPassword);
        assertEquals(1, d.printProtocol);
    }

    /**
     * A wrong password and then an unknown queue each end the search with their own alert, and the
     * device table stays empty.
     */
    @Test
    public void serverRefusesWrongCredentialsAndQueue() throws Exception {
        wifi();
        PrinterSearchActivity s = Robolectric.buildActivity(PrinterSearchActivity.class).setup().get();
        server(s, "print", "pjuser", "wrong");
        assertEquals(text(R.string.MFPSEARCH_ALERT_CREDENTIALS), failed(s));
        server(s, "noqueue", "pjuser", "pjpass");
        assertEquals(text(R.string.MFPSEARCH_ALERT_QUEUENAMEINVALID), failed(s));
        assertTrue(DeviceInfo.loadDeviceInfos("device").isEmpty());
    }


    /**
     * A is saved with 1 and B with 0, each to device and preview_device, and B is also set as
     * default scanner. Tapping row 1 makes B the default device and home printer while the list
     * stays open. Long-pressing row 1 and confirming deletes B, after which A is the default again
     * and the scanner address becomes A's 127.0.0.1.
     */
    @Test
    public void printerList() throws Exception {
        DeviceInfo a = device("127.0.0.1", "A");
        DeviceInfo b = device("127.0.0.2", "B");
        DeviceInfo.saveDeviceInfo(a, 1);
        DeviceInfo.saveDeviceInfo(a, 1, "preview_device");
        DeviceInfo.saveDeviceInfo(b, 0);
        DeviceInfo.saveDeviceInfo(b, 0, "preview_device");
        // B is made the scanner so the test can see where the scanner setting goes once B is
        // deleted.
        ScanUtil.setDefaultScanner(prefs("scanPrefsTemp"), b);
        PrinterActivity list = printers();
        ListView rows = list.findViewById(R.id.printer_list_list_view);
        rows.performItemClick(row(rows, 1), 1, 0);
        assertEquals("B", DeviceInfo.loadDefaultDevice("device").name);
        assertEquals("B", new HomeSetting().getPrinter());
        assertTrue("list stays open", !list.isFinishing());
        rows.getOnItemLongClickListener().onItemLongClick(rows, row(rows, 1), 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-thread work so the deletion is finished before the database is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, DeviceInfo.loadDeviceInfos("device").size());
        assertEquals("A", DeviceInfo.loadDefaultDevice("device").name);
        assertEquals("A", new HomeSetting().getPrinter());
        assertEquals("127.0.0.1", prefs("scanPrefsTemp").getString("scannerIpAddress", null));
        // The arrow is on a row built by the adapter, so its click goes to the adapter's listener,
        // which starts the detail screen with the device in the PrinterChoiced extra.
        row(rows, 0).findViewById(R.id.printer_list_next_arrow).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(PrinterDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("A", ((DeviceInfo) detail.getSerializableExtra("PrinterChoiced")).name);
    }


    @Test
    public void printerDetails() throws Exception {
        DeviceInfo mfp = new DeviceInfoCreator.Builder("127.0.0.1").build().create();
        DeviceInfo.saveDeviceInfo(mfp, 1);
        DeviceInfo.saveDeviceInfo(mfp, 1, "preview_device");
        // A print-server entry whose queue, domain and credentials the detail screen shows in
        // place of the model data.
        DeviceInfo server = device("127.0.0.1", text(R.string.PRINTER_SERVER_NAME));
        server.queueName = "print";
        server.domainName = "WG";
        server.userName = "pjuser";
        server.userPassword = "pjpass";
        server.printProtocol = 1;
        DeviceInfo.saveDeviceInfo(server, 0);
        PrinterActivity list = printers();
        ListView rows = list.findViewById(R.id.printer_list_list_view);
        row(rows, 0).findViewById(R.id.printer_list_next_arrow).performClick();
        // open(list) takes the intent the arrow just started, so each arrow click needs its own
        // open.
        PrinterDetailActivity d = open(list);
        assertEquals(MFP, text(d, R.id.printer_detail_model_data));
        assertEquals("Test lab", text(d, R.id.printer_detail_place_data));
        assertEquals("127.0.0.1", text(d, R.id.printer_detail_ipAddress_data));
        CheckBox pdf = d.findViewById(R.id.pdfDirectCheckBox);
        assertTrue(pdf.isChecked() && pdf.isShown());
        // Clicking the PDF-direct row turns the option off, and the stored default device's pdf
        // becomes 0 at once.
        d.findViewById(R.id.printer_detail_server_pdfDirect_data).performClick();
        assertEquals(0, DeviceInfo.loadDefaultDevice("device").pdf);
        row(rows, 1).findViewById(R.id.printer_list_next_arrow).performClick();
        d = open(list);
        assertEquals("print", text(d, R.id.printer_detail_place_data));
        assertEquals("WG", text(d, R.id.printer_detail_domain_data));
        assertEquals("pjuser", text(d, R.id.username_edit));
        ((EditText) d.findViewById(R.id.password_edit)).setText("newpass");
        ((EditText) d.findViewById(R.id.password_edit)).getText().insert(3, " ");
        // The screen goes through pause, stop and destroy as if it were left, then the same row is
        // opened again. The field reads newpass there, so the space inserted at index 3 is not
        // part of the stored value.
        screens.get(d).pause().stop().destroy();
        row(rows, 1).findViewById(R.id.printer_list_next_arrow).performClick();
        assertEquals("newpass", text(open(list), R.id.password_edit));
    }

    /**
     * A search result edited before registration: the PDF-direct box is toggled, Back finishes the
     * detail screen, and its result goes back to the result list. Registering then saves pdf 0.
     */
    @Test
    public void detailEditOfASearchResultIsSaved() throws Exception {
        wifi();
        IpSearchActivity found = search(Robolectric.buildActivity(PrinterSearchActivity.class).setup().get(), "127.0.0.1", 3);
        ListView rows = found.findViewById(R.id.ip_search_list_view);
        row(rows, 0).findViewById(R.id.ip_search_list_next_arrow).performClick();
        PrinterDetailActivity d = open(found);
        d.findViewById(R.id.pdfDirectCheckBox).performClick();
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(d.isFinishing());
        // Robolectric does not pass results between separately built activities, so the detail
        // screen's result code and intent are handed to the list by hand.
        shadowOf(found).callOnActivityResult(IpSearchActivity.PRINTERDETAIL_RESULT, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        found.findViewById(R.id.ip_search_bottom_printer_btn).performClick();
        assertEquals(0, DeviceInfo.loadDefaultDevice("device").pdf);
    }


    @Test
    public void forcedRegistrationSwitch() throws Exception {
        wifi();
        SettingActivity setting = settings();
        setting.findViewById(R.id.bt_device_setting).performClick();
        PreferenceActivity ds = open(setting);
        CheckBoxPreference forced = (CheckBoxPreference) ds.findPreference("checkboxForcerdRegist");
        assertTrue(forced.isChecked());
        ListView prefs = ds.getListView();
        prefs.performItemClick(null, 0, 0);
        assertTrue(!prefs("homePrefs").getBoolean("checkboxForcerdRegist", true));
        // Count taken after the switch is off; an equal count after the search means the app sent
        // no ping.
        long echos = echos();
        search(Robolectric.buildActivity(PrinterSearchActivity.class).setup().get(), "127.0.0.1", 3);
        assertEquals("no reachability check", echos, echos());
    }


    @Test
    public void exportAppData() throws Exception {
        DeviceInfo mfp = new DeviceInfoCreator.Builder("127.0.0.1").setSsid("DIRECT-mfp").build().create();
        DeviceInfo.saveDeviceInfo(mfp, 1);
        // Fully qualified names separate the SDK's ConnectionInfo and NetworkInfo from the app's
        // ConnectionInfo and android.net.NetworkInfo imported above.
        new ConnectionDB(RuntimeEnvironment.getApplication()).insert("127.0.0.1", ConnectionInfo.createFrom(
                com.velralio.mobilesdk.ConnectionInfo.create(com.velralio.mobilesdk.ConnectionInfo.ConnectionType.DEVICE_DIRECT,
                        com.velralio.mobilesdk.NetworkInfo.create("127.0.0.1"), PortInfo.create(true),
                        WiFiInfo.create("DIRECT-mfp", WiFiInfo.WiFiEncryptionType.WPA, "wifipass"))));
        Activity a = Robolectric.buildActivity(CreateAppDataActivity.class, new Intent("create_sdp_app_data")).setup().get();
        // Finishing signals that the export is done; idleUntil keeps the main looper running while
        // the test waits.
        idleUntil(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JSONObject json = new JSONObject(new String(EncryptNative.decrypt(
                shadowOf(a).getResultIntent().getByteArrayExtra("encrypted_app_data")), "UTF-8"));
        JSONObject m = json.getJSONObject("device").getJSONArray("mfp").getJSONObject(0);
        assertEquals(MFP, m.getString("modelname"));
        // The array is compared as serialized text, so the order print then scan is part of the
        // check.
        assertEquals("[\"print\",\"scan\"]", m.getJSONArray("application").toString());
        assertEquals("devicedirect", m.getJSONObject("connection").getString("type"));
        JSONObject w = m.getJSONObject("connection").getJSONObject("wifi");
        assertEquals("DIRECT-mfp", w.getString("ssid"));
        assertEquals("wifipass", w.getString("password"));
        Activity other = Robolectric.buildActivity(CreateAppDataActivity.class, new Intent("other")).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }


    /**
     * Right after a version 4 database is opened, scan_supported keeps its column default of -1
     * and ssid is empty. After the running-process list is emptied and the list screen is
     * restarted, the stored device must be refreshed from the server, with scan_supported 1 and
     * width_multi_adf 297000.
     */
    @Test
    public void capabilitiesRefreshedAfterUpgrade() throws Exception {
        oldDb(4);
        PrinterActivity list = printers();
        DeviceInfo d = DeviceInfo.loadDefaultDevice("device");
        assertEquals(-1, d.scan_supported);
        assertEquals("", d.ssid);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(List.of());
        // Takes the stored controller through a full background-and-return cycle, after which
        // idleUntil polls the database for the refreshed values.
        screens.get(list).pause().stop().restart().start().resume();
        idleUntil(() -> DeviceInfo.loadDefaultDevice("device").scan_supported == 1);
        assertEquals(297000, DeviceInfo.loadDefaultDevice("device").width_multi_adf);
    }

    /**
     * A version 3 database with the old column names local and selectstate still yields the
     * location Old lab. Scan support is then filled in from the server, and the file's schema
     * version becomes 7.
     */
    @Test
    public void upgradeFromVersion3() throws Exception {
        oldDb(3);
        DeviceInfo d = DeviceInfo.loadDefaultDevice("device");
        assertEquals("Old lab", d.location);
        assertEquals("", d.ssid);
        idleUntil(() -> DeviceInfo.loadDefaultDevice("device").scan_supported == 1);
        // Opens the database file directly to read the schema version the app's upgrade left
        // there.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("device_info_db").getPath(), null, 0)) {
            assertEquals(7, db.getVersion());
        }
    }

    // ---- helpers

    /** A device DB as an older app version left it, the stand-in its default printer; version 4 added the scanner columns. */
    private static void oldDb(int version) {
        // Version 3 names the location and selection columns local and selectstate; later versions
        // use location and select_state.
        String loc = version == 3 ? "local" : "location";
        String sel = version == 3 ? "selectstate" : "select_state";
        String cols = "ip TEXT,name TEXT," + loc + " TEXT,pdl INTEGER,pdf INTEGER," + sel + " INTEGER,gj INTEGER,queue_name TEXT DEFAULT ''";
        if (version >= 4) {
            cols += ",rpcs INTEGER DEFAULT -1,scan_supported INTEGER DEFAULT -1,horizon_face INTEGER DEFAULT -1,horizon_back INTEGER DEFAULT -1";
            // Six scan modes, each with a width and a height column defaulting to -1, such as
            // width_multi_adf, which capabilitiesRefreshedAfterUpgrade expects to be filled in
            // later.
            for (String k : "multi_platain full_color_platain multi_adf full_color_adf multi_adf_duplex full_adf_duplex".split(" ")) {
                cols += ",width_" + k + " INTEGER DEFAULT -1,height_" + k + " INTEGER DEFAULT -1";
            }
        }
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("device_info_db"), null)) {
            for (String t : new String[] {"device", "preview_device"}) {
                db.execSQL("CREATE TABLE " + t + " (" + cols + ")");
                // The same row goes into both tables: the address, model name and location as
                // parameters, then pdl 3, pdf 1, selection 1 and gj 0. Every other column keeps
                // its default.
                db.execSQL("INSERT INTO " + t + " (ip,name," + loc + ",pdl,pdf," + sel + ",gj) VALUES (?,?,?,3,1,1,0)", new Object[] {"127.0.0.1", MFP, "Old lab"});
            }
            // The schema version is recorded as that older app would have left it, so opening the
            // database starts the upgrade from this number.
            db.setVersion(version);
        }
    }

    /** Enters the address, presses search and returns the error shown; nothing may have been searched. */
    private static String refused(PrinterSearchActivity s, String address) {
        // Clears Robolectric's record of shown dialogs so the count below covers only this
        // attempt.
        ShadowDialog.reset();
        ((EditText) s.findViewById(R.id.printer_search_ip_address_edit)).setText(address);
        s.findViewById(R.id.printer_search_search_btn).performClick();
        // Runs the click's posted work so any alert or started screen is recorded before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(s).getNextStartedActivity());
        // Exactly one dialog, so the refusal came without a progress dialog, which means no search
        // was started.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Fills the print-server part of the search form. */
    private static void server(PrinterSearchActivity s, String queue, String user, String password) {
        CheckBox box = s.findViewById(R.id.serverSearch_checkBox);
        // setChecked is used instead of a click, so a second call leaves the box ticked rather
        // than clearing it.
        box.setChecked(true);
        ((EditText) s.findViewById(R.id.queuename_edit)).setText(queue);
        ((EditText) s.findViewById(R.id.username_edit)).setText(user);
        ((EditText) s.findViewById(R.id.password_edit)).setText(password);
    }

    /** Searches 127.0.0.1 and returns the error shown when the search ends. */
    private static String failed(PrinterSearchActivity s) throws Exception {
        ShadowDialog.reset();
        ((EditText) s.findViewById(R.id.printer_search_ip_address_edit)).setText("127.0.0.1");
        s.findViewById(R.id.printer_search_search_btn).performClick();
        // A progress dialog shows while the search runs; the wait ends when the latest dialog is
        // no longer one, which means the error alert has replaced it.
        idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertNull(shadowOf(s).getNextStartedActivity());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Waits for the search result list the search screen opens and returns its printers. */
    @SuppressWarnings("unchecked")
    private static List<DeviceInfo> found(PrinterSearchActivity s, int type) throws Exception {
        // peek leaves the intent queued until the line below takes it into next.
        idleUntil(() -> shadowOf(s).peekNextStartedActivity() != null);
        next = shadowOf(s).getNextStartedActivity();
        // The tests pass 3 after an address search, 2 with the print-server fields set and 1 after
        // the Bonjour rediscovery.
        assertEquals(type, next.getIntExtra("searchType", 0));
        return (List<DeviceInfo>) next.getSerializableExtra("searchPrinterSuccess");
    }

    /**
     * Reads DeviceManager's private type field from its singleton by reflection; a missing field
     * fails the test as an AssertionError.
     */
    private static int discovery() {
        try {
            Field f = DeviceManager.class.getDeclaredField("type");
            f.setAccessible(true);
            return f.getInt(DeviceManager.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A bare device with pdl 3, the value oldDb stores too, for rows that need no lookup at the
     * server.
     */
    private static DeviceInfo device(String ip, String name) {
        DeviceInfo d = new DeviceInfo();
        d.ip = ip;
        d.name = name;
        d.pdl = 3;
        return d;
    }

    /**
     * Builds item i's view from the adapter instead of taking a laid-out child, so buttons in it
     * carry the click listeners the adapter attaches.
     */
    private static View row(ListView rows, int i) {
        return rows.getAdapter().getView(i, null, rows);
    }

    /** Home, Settings, Printers, as the user taps through. */
    private static PrinterActivity printers() throws Exception {
        // printers and settings both open screens through open(Intent), so their controllers are
        // in screens for resume and the lifecycle steps the tests run on them.
        SettingActivity setting = settings();
        setting.findViewById(R.id.bt_printers).performClick();
        return open(setting);
    }

    private static SettingActivity settings() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.bt_setting).performClick();
        return open(home);
    }

    /** The list's add button and the "IP address / host name / Bonjour" choice. */
    private static PrinterSearchActivity addPrinter(PrinterActivity list) throws Exception {
        list.findViewById(R.id.printer_list_bottom_search_btn).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(choice).getItems();
        // The IP/host/Bonjour choice is expected as the last item; its text is checked before it
        // is clicked.
        int i = items.length - 1;
        assertEquals(text(R.string.register_device_iphost_bonjour), items[i].toString());
        shadowOf(choice).clickOnItem(i);
        return open(list);
    }

    /** Searches the address and returns the result list, opened with the given search type. */
    private static IpSearchActivity search(PrinterSearchActivity s, String address, int type) throws Exception {
        ((EditText) s.findViewById(R.id.printer_search_ip_address_edit)).setText(address);
        s.findViewById(R.id.printer_search_search_btn).performClick();
        // found checks the search type and leaves the result-list intent in next, which open then
        // builds.
        found(s, type);
        return open(next);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Activity from) throws Exception {
        // Takes the next intent the screen started; if the screen started nothing, that is null
        // and the lookup of its component fails.
        return open(shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent i) throws Exception {
        // The class comes from the intent's component, so the intent must name an explicit class;
        // setup runs the activity up to resumed.
        ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup();
        screens.put(c.get(), c);
        return c.get();
    }

    /** Back on a screen after another one closed. */
    private static void resume(Activity a) {
        // Pauses and resumes the stored controller; a screen not built by open(Intent) has no
        // entry here and the call fails.
        screens.get(a).pause().resume();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 60 seconds, running the main looper each round so posted UI work goes on
        // while background threads finish.
        long end = System.currentTimeMillis() + 60000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        } while (!done.getAsBoolean());
    }

    private static void wifi() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network, registered and made active, so the app sees Wi-Fi before it
        // searches.
        NetworkInfo w = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Earlier networks are removed so this one is the only network.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), w);
        shadowOf(cm).setActiveNetworkInfo(w);
    }

    /** ICMP echo requests this machine (or network namespace) has sent so far. */
    private static long echos() throws Exception {
        // /proc/net/snmp holds an Icmp line of field names followed by an Icmp line of values. The
        // position of OutEchos in the first picks the number from the second: if OutEchos is token
        // 9 of the names, token 9 of the values is the count. This works only where that Linux
        // file exists.
        List<String> l = Files.readAllLines(Paths.get("/proc/net/snmp"));
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).startsWith("Icmp:")) {
                List<String> k = List.of(l.get(i).split(" "));
                return Long.parseLong(l.get(i + 1).split(" ")[k.indexOf("OutEchos")]);
            }
        }
        // Reached only if the file has no Icmp line.
        throw new AssertionError("no ICMP counters");
    }

    private static android.content.SharedPreferences prefs(String name) {
        // Opens the same named preferences file the app uses, so the test can write settings
        // before the app reads them and read what it saved afterward.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(Activity a, int id) {
        // Searching from the decor view reaches any view in the activity's window.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(android.view.View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
