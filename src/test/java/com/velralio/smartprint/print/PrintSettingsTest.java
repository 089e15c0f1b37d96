/*
 * Checks that print settings chosen on the app's preference screens show both in the preference
 * summary and in the PdlInfo of the job the preview would send. Each test first saves a printer
 * with device(), and its gj, pdf and rpcs flags change which options the screens offer. click,
 * pick and type work the screens as a user would, through the list rows and the AlertDialogs the
 * preferences open, and return the new summary. next() follows each activity hand-off by taking
 * the started intent. pdl() calls private methods of the preview activity by reflection to build
 * the job and read its PdlInfo.
 */
package com.velralio.smartprint.print;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.activity.*;
import com.velralio.smartprint.setting.HomeSetting;
import com.velralio.smartprint.setting.PrintPreviewSetting;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

/** Per-job and default print settings: each change shows in its summary and the next job carries it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintSettingsTest {

    /**
     * The per-job screen opened from a photo preview: choices made there change the next job but
     * leave the defaults in HomeSetting as they were.
     */
    @Test
    public void photoSettingsFromPreviewReachTheNextJob() throws Exception {
        device(0, 0);
        ActivityController<PhotoPreviewActivity> pc = photoPreview();
        PhotoPreviewActivity preview = pc.get();
        preview.findViewById(R.id.btn_print_preview_setting).performClick();
        // peek leaves the intent queued for next() below, and the test keeps it to deliver the
        // result against.
        Intent si = shadowOf(preview).peekNextStartedActivity();
        // The preview is paused and stopped while the settings screen covers it, as on a device.
        pc.pause().stop();
        PhotoSettingActivity s = next(preview, PhotoSettingActivity.class).get();
        // With gj 0 from device(0, 0), the paper type setting is absent.
        assertNull("gj 0 has no paper type", s.findPreference("paperType"));
        assertEquals("Black and white", pick(s, "color", 1));
        assertEquals("A3", pick(s, "paperSize", 2));
        assertEquals("Landscape", pick(s, "orientation", 1));
        assertEquals("2-sided, open to left", pick(s, "duplex", 1));
        // This device offers three staple entries, and index 2 is "2 at left".
        assertEquals(3, entries(s, "staple"));
        assertEquals("2 at left", pick(s, "staple", 2));
        assertEquals("Bypass tray", pick(s, "tray", 3));
        assertEquals("Locked print", pick(s, "jobType", 1));
        // The leading zero is dropped: "07" shows as 7 and is sent as 7 copies.
        assertEquals("7", type(s, "copies", "07"));
        s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(s.isFinishing());
        pc.restart().start();
        // Even a cancelled result leaves the choices in force; the colour icon switches to the
        // black-and-white one.
        shadowOf(preview).receiveResult(si, Activity.RESULT_CANCELED, null);
        pc.resume();
        assertEquals(R.drawable.setting_bw_icon, shadowOf(((ImageView) preview.findViewById(R.id.print_preview_color))
                .getDrawable()).getCreatedFromResId());

        // The entry index and the code sent can differ: Landscape at index 1 is sent as
        // orientation 0, "2 at left" at index 2 as staple 3, and "2-sided, open to left" as duplex
        // 1 with binding 0.
        PdlInfo p = pdl(preview);
        assertEquals(1, p.getColor());
        assertEquals(2, p.getPaperSize());
        assertEquals(0, p.getOrientation());
        assertEquals(1, p.getDuplex());
        assertEquals(0, p.getBinding());
        assertEquals(3, p.getStaple());
        assertEquals(3, p.getTray());
        assertEquals(1, p.getJobType());
        assertEquals(7, p.getCopies());
        assertEquals("the defaults stay", 1, new HomeSetting().getCopies());

        // Home closed, then started fresh: the next job begins from the defaults again.
        Robolectric.buildActivity(HomeActivity.class).setup().destroy();
        // A second, fresh Home after the first is destroyed; the next preview job then has 1 copy,
        // not 7.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(1, pdl(photoPreview().get()).getCopies());
    }

    @Test
    public void documentPageRangeReachesTheNextJob() throws Exception {
        device(0, 0);
        // A three-page A4 PDF written with PDFBox, so the page range starts as 1 to 3.
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "d.pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                doc.addPage(new PDPage(PDRectangle.A4));
            }
            doc.save(pdf);
        }
        Intent in = new Intent(RuntimeEnvironment.getApplication(), DocumentPrintActivity.class)
                .putExtra("documentPath", pdf.getPath());
        DocumentPrintActivity preview = Robolectric.buildActivity(DocumentPrintActivity.class, in).setup().get();
        // Lets the document preview's posted loading work run before its settings button is used.
        idle();
        preview.findViewById(R.id.btn_print_preview_setting).performClick();
        ActivityController<DocumentSettingActivity> c = next(preview, DocumentSettingActivity.class);
        DocumentSettingActivity s = c.get();
        assertEquals("From 1 to 3", s.findPreference("pages").getSummary());
        // device(0, 0) sets pdf to 0, so layout is disabled.
        assertFalse("layout needs a pdf printer", s.findPreference("layout").isEnabled());
        assertEquals("2-sided, open to top", pick(s, "duplex", 2));
        assertEquals("2 at top", pick(s, "staple", 3));
        click(s, "pages");
        PageForDocumentSetting pages = next(s, PageForDocumentSetting.class).get();
        // Out-of-range pages are refused: an end page of 5 keeps 3 and a start page of 4 keeps 1,
        // each with a message giving the 1-3 range.
        assertEquals("3", type(pages, "to", "5"));
        assertDialog("Enter an end page in the range 1-3.");
        assertEquals("1", type(pages, "from", "4"));
        assertDialog("Enter a start page in the range 1-3.");
        assertEquals("2", type(pages, "from", "2"));
        assertEquals("3", type(pages, "to", "3"));
        // The summary shows the new range after the screen returns to the front, so the controller
        // is cycled through stop and resume.
        c.pause().stop().restart().start().resume();
        assertEquals("From 2 to 3", s.findPreference("pages").getSummary());

        PdlInfo p = pdl(preview);
        assertEquals(2, p.getStartPage());
        assertEquals(3, p.getEndPage());
        // "2-sided, open to top" at index 2 is sent as duplex 1 with binding 2, and "2 at top" at
        // index 3 as staple 4.
        assertEquals(1, p.getDuplex());
        assertEquals(2, p.getBinding());
        assertEquals(4, p.getStaple());
        // The job is named after the PDF file.
        assertEquals(pdf.getName(), p.getJobName());
    }

    @Test
    public void defaultSettingsAreCopiedIntoTheNextJob() throws Exception {
        device(0, 0);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The default settings screen, reached from Home through Settings and then Print settings.
        home.findViewById(R.id.bt_setting).performClick();
        SettingActivity settings = next(home, SettingActivity.class).get();
        settings.findViewById(R.id.bt_print_setting).performClick();
        ActivityController<PrintSettingActivity> hc = next(settings, PrintSettingActivity.class);
        PrintSettingActivity h = hc.get();
        assertEquals("Black and white", pick(h, "color", 1));
        assertEquals("Letter", pick(h, "paperSize", 6));
        assertEquals("Landscape", pick(h, "orientation", 1));
        assertEquals("2-sided, open to left", pick(h, "duplex", 1));
        assertEquals("2 at left", pick(h, "staple", 2));
        assertEquals("Tray 2", pick(h, "tray", 2));
        assertEquals("Coated", pick(h, "paperType", 1));
        assertEquals("2", type(h, "copies", "2"));
        assertEquals("Locked print", pick(h, "jobType", 1));
        assertEquals("alice", type(h, "user", "alice"));
        // The chosen values are still there after the screen is stopped and restarted.
        hc.pause().stop().restart().start().resume();
        assertEquals("2 at left", h.findPreference("staple").getSummary());
        // Back is refused while Locked print has no password: a message shows and the screen stays
        // open.
        h.onBackPressed();
        assertFalse("locked print needs a password", h.isFinishing());
        assertDialog("Enter a password of 4 to 8 characters.");
        // The saved password shows masked, one asterisk per character.
        assertEquals("****", type(h, "password", "1234"));
        h.onBackPressed();
        assertTrue(h.isFinishing());

        // The per-job screen of a new photo preview starts from the defaults just set.
        PhotoPreviewActivity preview = photoPreview().get();
        preview.findViewById(R.id.btn_print_preview_setting).performClick();
        ActivityController<PhotoSettingActivity> c = next(preview, PhotoSettingActivity.class);
        PhotoSettingActivity s = c.get();
        // Each per-job summary matches the default chosen above; the printer row reads "No device
        // selected" until one is picked below.
        for (String[] kv : new String[][] {{"color", "Black and white"}, {"paperSize", "Letter"}, {"orientation", "Landscape"},
                {"duplex", "2-sided, open to left"}, {"staple", "2 at left"}, {"tray", "Tray 2"}, {"jobType", "Locked print"}, {"copies", "2"},
                {"printer", "No device selected"}}) {
            assertEquals(kv[0], kv[1], String.valueOf(s.findPreference(kv[0]).getSummary()));
        }
        click(s, "printer");
        Intent list = shadowOf(s).peekNextStartedActivity();
        // The printer row starts the list through an action, and the manifest resolves that action
        // to PrinterActivity.
        assertEquals("com.velralio.smartprint.setting.printer", list.getAction());
        assertEquals(PrinterActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(list, 0).activityInfo.name);
        // Takes the intent left queued by peek off the queue.
        shadowOf(s).getNextStartedActivity();
        PrinterActivity printers = Robolectric.buildActivity(PrinterActivity.class, list).setup().get();
        ListView lv = (ListView) printers.findViewById(R.id.printer_list_list_view);
        // Tapping the first row picks that printer and closes the list; after the settings screen
        // resumes, its summary shows the name MFP.
        lv.performItemClick(null, 0, 0);
        assertTrue(printers.isFinishing());
        c.pause().stop().restart().start().resume();
        assertEquals("MFP", s.findPreference("printer").getSummary());

        PdlInfo p = pdl(preview);
        // Letter at index 6 is sent as paper size 6 and Tray 2 at index 2 as tray 2; the user name
        // and password come from the defaults.
        assertEquals(1, p.getColor());
        assertEquals(6, p.getPaperSize());
        assertEquals(0, p.getOrientation());
        assertEquals(0, p.getBinding());
        assertEquals(3, p.getStaple());
        assertEquals(2, p.getTray());
        assertEquals(2, p.getCopies());
        assertEquals(1, p.getJobType());
        assertEquals("alice", p.getUserName());
        assertEquals("1234", p.getPassword());
    }

    @Test
    public void harmlessMistakesKeepTheOldValueWithTheCodesMessage() throws Exception {
        device(0, 0);
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).setText("hello");
        // The clipboard screen reads the text set just above, and idling lets its loading work
        // finish.
        ClipBoardActivity clip = Robolectric.buildActivity(ClipBoardActivity.class).setup().get();
        idle();
        clip.findViewById(R.id.btn_clip_board_setting).performClick();
        ClipBoardSettingActivity s = next(clip, ClipBoardSettingActivity.class).get();
        assertTrue("font size is offered for clipboard text", s.findPreference("fontSize").isEnabled());
        assertEquals("Large", pick(s, "fontSize", 2));
        // An empty copy count keeps the old value 1 and shows a message; 0 also leaves 1.
        assertEquals("1", type(s, "copies", ""));
        assertDialog("Enter the number of copies.");
        assertEquals("1", type(s, "copies", "0"));
        // Neither rejected count reached the stored per-job setting, while the font size picked at
        // index 2 did.
        assertEquals(1, new PrintPreviewSetting().getCopies());
        assertEquals(2, new PrintPreviewSetting().getFontSize());

        // On the defaults screen a 2-character password is too short: it is not stored, so the
        // summary and HomeSetting stay empty.
        PrintSettingActivity h = Robolectric.buildActivity(PrintSettingActivity.class).setup().get();
        assertEquals("", type(h, "password", "12"));
        assertDialog("Enter a password of 4 to 8 characters.");
        assertEquals("", new HomeSetting().getPassword());
    }

    @Test
    public void twoColourAndLayoutFollowLanguageCheckboxAndPrinter() throws Exception {
        // The default Locale belongs to the whole JVM, so the old one is put back in finally
        // whatever the outcome.
        Locale old = Locale.getDefault();
        try {
            Locale.setDefault(Locale.JAPAN);
            // device(0, 1, 1) turns on the pdf and rpcs flags.
            device(0, 1, 1);
            PrintSettingActivity h = Robolectric.buildActivity(PrintSettingActivity.class).setup().get();
            // Under the Japanese locale the colour list has two entries until the two-colour
            // checkbox is ticked, then five.
            assertEquals(2, entries(h, "color"));
            click(h, "checkboxTwoColor");
            assertEquals(5, entries(h, "color"));
            ActivityController<PhotoSettingActivity> c = Robolectric.buildActivity(PhotoSettingActivity.class).setup();
            // Index 3, "Black and cyan", is sent as print colour 3.
            assertEquals("Black and cyan", pick(c.get(), "color", 3));
            assertEquals(3, new PrintPreviewSetting().getPrintColor());
            // A document of type pdf gets only the two colour entries, while layout can now be
            // picked because the device has pdf set.
            DocumentSettingActivity d = Robolectric.buildActivity(DocumentSettingActivity.class,
                    new Intent().putExtra("documentType", "pdf")).setup().get();
            assertEquals("no two-colour for pdf printers", 2, entries(d, "color"));
            assertEquals("2 pages per sheet", pick(d, "layout", 1));
            assertEquals(1, new PrintPreviewSetting().getLayout());
            // After switching to US English and resuming, the colour list shrinks to two, the
            // summary falls back to Color, and the stored two-colour code is reset to 0.
            Locale.setDefault(Locale.US);
            c.pause().stop().restart().start().resume();
            assertEquals(2, entries(c.get(), "color"));
            assertEquals("Color", c.get().findPreference("color").getSummary());
            assertEquals("a two-colour code the list cannot show is not sent", 0, new PrintPreviewSetting().getPrintColor());
        } finally {
            Locale.setDefault(old);
        }
    }

    // ---- helpers ----

    private static void idle() {
        // Runs the work posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int entries(PreferenceActivity a, String key) {
        return ((ListPreference) a.findPreference(key)).getEntries().length;
    }

    private static void device(int gj, int pdf) {
        // rpcs is 0 unless given.
        device(gj, pdf, 0);
    }

    private static void device(int gj, int pdf, int rpcs) {
        DeviceInfo d = new DeviceInfo();
        d.ip = "127.0.0.1";
        d.name = "MFP";
        d.pdl = 0;
        d.gj = gj;
        d.pdf = pdf;
        d.rpcs = rpcs;
        DeviceInfo.saveDeviceInfo(d, 1, "device");
        DeviceInfo.saveDeviceInfo(d, 1, "preview_device");
    }

    /** The photo preview as the photo list opens it, once its loading dialog has let go of the screen. */
    private static ActivityController<PhotoPreviewActivity> photoPreview() throws Exception {
        // A blank 40x60 JPEG in the cache serves as the single photo.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        ArrayList<String> l = new ArrayList<String>();
        l.add(f.getPath());
        // FromActivity 2 with one path in selectImageId.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), PhotoPreviewActivity.class)
                .putExtra("FromActivity", 2).putStringArrayListExtra("selectImageId", l);
        ActivityController<PhotoPreviewActivity> c = Robolectric.buildActivity(PhotoPreviewActivity.class, in).setup();
        AdapterView<?> gallery = (AdapterView<?>) c.get().findViewById(R.id.print_preview_image_gallery);
        // Waits up to 30 seconds, idling every 20 ms, for the gallery to get its adapter; the
        // assert after the loop reports a timeout.
        for (long end = System.currentTimeMillis() + 30000; gallery.getAdapter() == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
        assertNotNull("pages drawn", gallery.getAdapter());
        return c;
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> c) {
        // Takes the next started intent off the queue, checks that it names class c, and builds
        // that activity through setup with it; a missing intent makes this fail.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup();
    }

    private static void assertDialog(String text) {
        // The most recent dialog must be an AlertDialog that is still showing, with exactly this
        // message.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(text, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
    }

    /** Taps the row of key on the screen's list, as a user does. */
    private static void click(PreferenceActivity a, String key) {
        Preference p = a.findPreference(key);
        // The list's items are the Preference objects themselves, so the row is found by identity;
        // a preference with no row fails the test.
        ListView lv = a.getListView();
        ListAdapter ad = lv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            if (ad.getItem(i) == p) {
                // A click with no row view is enough for the preference to handle it, for example
                // by opening its dialog.
                lv.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no row " + key);
    }

    /**
     * Opens the list preference's dialog, taps entry number item and returns the summary as a
     * string; String.valueOf turns a missing summary into "null".
     */
    private static String pick(PreferenceActivity a, String key, int item) {
        click(a, key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
        return String.valueOf(a.findPreference(key).getSummary());
    }

    /**
     * Opens the text preference's dialog, replaces its text, presses OK and returns the summary;
     * rejected input leaves the old summary.
     */
    private static String type(PreferenceActivity a, String key, String text) {
        click(a, key);
        ((EditTextPreference) a.findPreference(key)).getEditText().setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return String.valueOf(a.findPreference(key).getSummary());
    }

    /** The job the preview's Print builds for its preview printer, and the PdlInfo that job hands the converter. */
    private static PdlInfo pdl(Activity a) throws Exception {
        set(a, "mDeviceInfo", call(a, "createDeviceInfo"));
        // mDeviceInfo is filled first from the activity's own createDeviceInfo; createJob is then
        // given the PrintManager instance, and initPdlInfo is called on the job it returns.
        return (PdlInfo) call(call(a, "createJob", PrintManager.getInstance()), "initPdlInfo");
    }

    private static Object call(Object o, String name, Object... args) throws Exception {
        // Searches the runtime class and then each superclass, taking the first declared method
        // with this name and number of parameters, so private and inherited methods are both
        // reached; overloads are told apart only by their parameter count.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void set(Object o, String name, Object v) throws Exception {
        // Looks for the field from the runtime class upward until a class declares it.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(o, v);
                return;
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
    }
}
