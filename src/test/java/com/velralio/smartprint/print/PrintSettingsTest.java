package com.velralio.smartprint.print;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.activity.PhotoPreviewActivity;
import com.velralio.smartprint.activity.PhotoSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/** Per-job (R9) and default (R10) print settings: each change shows in its summary and the next job carries it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintSettingsTest {

    @Test
    public void photoSettingsFromPreviewReachTheNextJob() throws Exception {
        device(0, 0);
        Intent in = new Intent(RuntimeEnvironment.getApplication(), PhotoPreviewActivity.class)
                .putExtra("FromActivity", 2).putStringArrayListExtra("selectImageId", jpeg());
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, in).setup().get();
        preview.findViewById(R.id.btn_print_preview_setting).performClick();
        PhotoSettingActivity s = next(preview, PhotoSettingActivity.class);
        assertNull("gj 0 has no paper type", s.findPreference("paperType"));
        assertEquals("Black and white", pick(s, "color", 1));
        assertEquals("A3", pick(s, "paperSize", 2));
        assertEquals("Landscape", pick(s, "orientation", 1));
        assertEquals("2-sided, open to left", pick(s, "duplex", 1));
        assertEquals(3, ((android.preference.ListPreference) s.findPreference("staple")).getEntries().length);
        assertEquals("2 at left", pick(s, "staple", 2));
        assertEquals("Bypass tray", pick(s, "tray", 3));
        assertEquals("Locked print", pick(s, "jobType", 1));
        assertEquals("7", type(s, "copies", "07"));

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
    }

    // ---- helpers ----

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void device(int gj, int pdf) {
        DeviceInfo d = new DeviceInfo();
        d.ip = "127.0.0.1";
        d.name = "MFP";
        d.pdl = 0;
        d.gj = gj;
        d.pdf = pdf;
        DeviceInfo.saveDeviceInfo(d, 1, "device");
        DeviceInfo.saveDeviceInfo(d, 1, "preview_device");
    }

    private static ArrayList<String> jpeg() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        ArrayList<String> l = new ArrayList<String>();
        l.add(f.getPath());
        return l;
    }

    private static <T extends Activity> T next(Activity from, Class<T> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Taps the row of key on the screen's list, as a user does. */
    private static void click(PreferenceActivity a, String key) {
        Preference p = a.findPreference(key);
        ListView lv = a.getListView();
        ListAdapter ad = lv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            if (ad.getItem(i) == p) {
                lv.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no row " + key);
    }

    private static String pick(PreferenceActivity a, String key, int item) {
        click(a, key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
        return String.valueOf(a.findPreference(key).getSummary());
    }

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
        return (PdlInfo) call(call(a, "createJob", PrintManager.getInstance()), "initPdlInfo");
    }

    private static Object call(Object o, String name, Object... args) throws Exception {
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
