/*
 * Drives the web-printing and web-bookmark screens end to end in Robolectric. Robolectric's
 * WebView renders nothing, so page() swaps the view's provider for proxies that report a known
 * content height and paint a known blue-and-red pattern, and color() then checks the captured JPEG
 * pages pixel by pixel. go() acts as a user typing into the URL box, and click() and edit() follow
 * each activity hand-off by taking the next started intent. Results are fed back with
 * receiveResult, and until() pumps the main looper while work finishes later. tearDown calls
 * MfpStandIn.stop after every test.
 */
package com.velralio.smartprint;

import static com.velralio.smartprint.PrintingJobsTest.latin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.smartprint.activity.BookmarksListActivity;
import com.velralio.smartprint.activity.EditBookmarkActivity;
import com.velralio.smartprint.activity.HomeActivity;
import com.velralio.smartprint.activity.PhotoPreviewActivity;
import com.velralio.smartprint.activity.WebPageActivity;
import com.velralio.smartprint.cnst.Const;
import com.velralio.smartprint.util.SpliceJpgs;
import com.velralio.stub.mfp.MfpStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Web page printing and web bookmarks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebJobsTest {

    /** Home, Web page, a URL typed without scheme; the page is cut into A4-shaped JPEG pages handed to PhotoPreviewActivity. */
    @Test
    public void printWebPage() throws Exception {
        // Home's browser button starts WebPageActivity; the started intent is taken from the
        // shadow and used to build it, so the web screen gets exactly what Home sent.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.bt_browser).performClick();
        WebPageActivity web = Robolectric.buildActivity(WebPageActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        WebView wv = web.findViewById(R.id.webView);
        // page() must run after setup, once the WebView sits in a laid-out parent, because it
        // sizes the WebView to that parent.
        page(wv);
        // Expected page size: the height keeps the 1652:2340 ratio to the width, as page() does;
        // e.g. a width of 480 gives (int) 679.9 = 679.
        int w = wv.getWidth(), h = (int) (w * 2340f / 1652);
        go(web, "127.0.0.1/page");
        assertEquals("http://127.0.0.1/page", shadowOf(wv).getLastLoadedUrl());
        web.findViewById(R.id.btn_title_print_setting).performClick();
        // The capture finishes after the click returns, so the test polls until the preview intent
        // is started.
        until(() -> shadowOf(web).peekNextStartedActivity() != null);
        Intent preview = shadowOf(web).getNextStartedActivity();
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // FromActivity 1 marks the web source; PrintSettingsTest's photoPreview sends 2.
        assertEquals(1, preview.getIntExtra("FromActivity", 0));
        assertEquals("http://127.0.0.1/page", preview.getStringExtra("webUrl"));
        List<String> pages = preview.getStringArrayListExtra("selectImageId");
        // The content is h + 100 rows tall, so one full page plus 100 rows spill onto a second
        // page.
        assertEquals(2, pages.size());
        Bitmap p1 = BitmapFactory.decodeFile(pages.get(0)), p2 = BitmapFactory.decodeFile(pages.get(1));
        for (Bitmap p : new Bitmap[] { p1, p2 }) {
            assertEquals(w, p.getWidth());
            assertEquals(h, p.getHeight());
        }
        // Page 1 is blue, with the upper half of the red band in its last 40 rows (h-40 to h-1),
        // checked at h-20.
        color(Color.BLUE, p1, w / 2, h / 2);
        color(Color.RED, p1, w / 2, h - 20);
        // Page 2 starts at content row h: its rows 0 to 39 are the lower half of the red band and
        // rows 40 to 99 are blue; nothing is drawn past content row h+100, so the page is white
        // there.
        color(Color.RED, p2, w / 2, 20);
        color(Color.BLUE, p2, w / 2, 70);
        color(Color.WHITE, p2, w / 2, h - 20);
        // The exact bytes of each page file, turned into strings by PrintingJobsTest.latin so the
        // job can be searched for them.
        String[] sent = { latin(Files.readAllBytes(Paths.get(pages.get(0)))), latin(Files.readAllBytes(Paths.get(pages.get(1)))) };
        new PrintingJobsTest().setUp(); // the stand-in printer, with no jobs yet
        PrintingJobsTest.register(0);
        // The preview is built from the captured intent itself, with its page paths and URL.
        PhotoPreviewActivity pp = Robolectric.buildActivity(PhotoPreviewActivity.class, preview).setup().get();
        // Print stays disabled until the preview is ready, so the test waits for it to be enabled.
        until(() -> pp.findViewById(R.id.print_preview_bottom_print_button).isEnabled());
        pp.findViewById(R.id.print_preview_bottom_print_button).performClick();
        // The check needs each page file's bytes to appear somewhere in the job string, in any
        // order.
        String job = PrintingJobsTest.job();
        assertTrue("both page images", job.contains(sent[0]) && job.contains(sent[1]));
    }

    @After
    public void tearDown() {
        // JUnit runs this after each test, passed or failed, so MfpStandIn.stop is also reached
        // when an assertion aborts a test.
        MfpStandIn.stop();
    }

    /** A page the renderer draws nothing of ends the capture with no preview and unlocks the screen. */
    @Test
    public void emptyPageUnlocksScreen() throws Exception {
        // page() is not called, so the WebView keeps Robolectric's provider and the capture finds
        // nothing drawn.
        WebPageActivity web = Robolectric.buildActivity(WebPageActivity.class).setup().get();
        go(web, "http://127.0.0.1/empty");
        View cover = web.findViewById(R.id.overcover);
        web.findViewById(R.id.btn_title_print_setting).performClick();
        // The cover goes up as soon as Print is pressed and must come down on its own once the
        // capture ends.
        assertEquals(View.VISIBLE, cover.getVisibility());
        until(() -> cover.getVisibility() == View.INVISIBLE);
        // The most recently shown dialog must be closed by then; the check expects that one was
        // shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No preview activity is started for an empty page.
        assertEquals(null, shadowOf(web).getNextStartedActivity());
    }

    /** Shared text opens the web screen only as a trimmed http(s) URL, else the saved URL; typed URLs get http:// unless their scheme is known; the box is saved on stop. */
    @Test
    public void urlRules() throws Exception {
        // Resolving the ACTION_SEND intent checks that the manifest routes shared plain text to
        // WebPageActivity.
        Context app = RuntimeEnvironment.getApplication();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_TEXT, " https://example.test/a ");
        assertEquals(WebPageActivity.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        WebPageActivity web = Robolectric.buildActivity(WebPageActivity.class, send).setup().get();
        // The spaces around the shared URL are gone.
        assertEquals("https://example.test/a", url(web));
        // commit() writes synchronously, so the activity built next reads this saved URL.
        app.getSharedPreferences("homePrefs", 0).edit().putString("webUrl", "http://saved.test/").commit();
        ActivityController<WebPageActivity> c = Robolectric.buildActivity(WebPageActivity.class,
                new Intent(send).putExtra(Intent.EXTRA_TEXT, "see example.test")).setup();
        assertEquals("http://saved.test/", url(c.get()));
        go(c.get(), "about:blank");
        assertEquals("about:blank", url(c.get()));
        go(c.get(), "example.test/b");
        assertEquals("http://example.test/b", url(c.get()));
        // Pausing and then stopping is what writes the box's URL to homePrefs under webUrl.
        c.pause().stop();
        assertEquals("http://example.test/b", app.getSharedPreferences("homePrefs", 0).getString("webUrl", null));
    }

    /** Add the current page, list it, edit it, open it in the web screen, delete it; kept in db_webpage_bookmark. */
    @Test
    public void bookmarks() throws Exception {
        WebPageActivity web = Robolectric.buildActivity(WebPageActivity.class).setup().get();
        // A solid red 32x32 favicon lets the list row's icon be checked by size and colour.
        Bitmap icon = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        shadowOf((WebView) web.findViewById(R.id.webView)).setFavicon(icon);
        go(web, "example.test/page");
        for (int i = 0; i < 2; i++) { // the same title and URL again is not stored twice
            Intent add = click(web, R.id.addMarkBtn);
            // A new bookmark is asked for with id -1; the default of 0 given here would show if
            // the extra were missing.
            assertEquals(-1L, add.getLongExtra("EXTRA_ID_BOOKMARK_ID", 0));
            edit(add, "Example");
            // The editor's result is handed to the web screen by hand; the test does the routing
            // between activities itself.
            shadowOf(web).receiveResult(add, Activity.RESULT_OK, null);
        }
        Intent open = click(web, R.id.bookMarksBtn);
        BookmarksListActivity list = Robolectric.buildActivity(BookmarksListActivity.class, open).setup().get();
        ListView lv = list.findViewById(R.id.bookmarksList);
        assertRow(lv, "Example");
        // The 32-pixel favicon is shown scaled to 16 pixels wide and is still red at its centre
        // (8, 8).
        BitmapDrawable fav = (BitmapDrawable) ((ImageView) lv.getChildAt(0).findViewById(R.id.bookmarkIcon)).getDrawable();
        assertEquals(16, fav.getBitmap().getWidth());
        color(Color.RED, fav.getBitmap(), 8, 8);

        // Option 1 is edit; the editor intent carries the current title.
        option(lv, 1);
        Intent change = shadowOf(list).getNextStartedActivity();
        assertEquals("Example", change.getStringExtra("EXTRA_ID_BOOKMARK_TITLE"));
        edit(change, "Renamed");
        shadowOf(list).receiveResult(change, Activity.RESULT_OK, null);
        assertRow(lv, "Renamed");
        // Reads the app's database file directly to confirm the rename was stored: the single row
        // holds the title, the URL and a bookmark value of 1.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(list.getDatabasePath("db_webpage_bookmark").getPath(), null, 0);
        assertEquals("Renamed http://example.test/page 1", DatabaseUtils.stringForQuery(db,
                "SELECT title || ' ' || url || ' ' || bookmark FROM table_bookmarks", null));
        db.close();

        // The web screen moves to another page first, so loading the bookmark shows as a change of
        // URL.
        go(web, "example.test/other");
        // Tapping a row finishes the list with a result, which is then handed back to the web
        // screen against the intent that opened the list.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertTrue(list.isFinishing());
        shadowOf(web).receiveResult(open, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("http://example.test/page", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        // A fresh list opened from the web screen reads the renamed bookmark back from the
        // database.
        list = Robolectric.buildActivity(BookmarksListActivity.class, click(web, R.id.bookMarksBtn)).setup().get();
        lv = list.findViewById(R.id.bookmarksList);
        // Option 0 is delete, confirmed with the dialog's positive button; idling lets the posted
        // work run before the rows are counted.
        option(lv, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, lv.getCount());
        // With no rows left, the empty-list view is shown.
        assertEquals(View.VISIBLE, list.findViewById(R.id.bookmarksListEmpty).getVisibility());
    }

    /** SpliceJpgs puts tile i at its grid cell (last column and row clipped to the page), saving splice<n>.jpg at each full grid and at the last tile. */
    @Test
    public void spliceJoinsTilesIntoPages() throws Exception {
        // Six single-colour tiles, one colour each, so every tile's place on a page can be told
        // apart.
        int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA };
        // SpliceJpgs is configured through static fields set before the first splice call: a 2x2
        // grid of 40x40 tiles on a 60x70 page, six tiles in all.
        SpliceJpgs.widthTimes = 2;
        SpliceJpgs.heightTimes = 2;
        SpliceJpgs.width = 40;
        SpliceJpgs.height = 40;
        SpliceJpgs.bmpWidth = 60;
        SpliceJpgs.bmpHeight = 70;
        SpliceJpgs.length = 6;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            Bitmap t = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            t.eraseColor(colors[i]);
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "t" + i + ".jpg");
            try (FileOutputStream o = new FileOutputStream(f)) {
                t.compress(Bitmap.CompressFormat.JPEG, 100, o);
            }
            // splice returns an empty string until it writes a page, then returns that page's
            // path.
            out.add(SpliceJpgs.splice(i, f.getPath()));
        }
        String dir = new File(Const.TEMP_FILE_RELATIVE_PATH).getPath();
        // Tiles 0 to 3 fill the first 2x2 grid, so tile 3 writes splice1.jpg; tiles 4 and 5 start
        // the second grid, and tile 5, the last of six, writes splice2.jpg with that grid half
        // full.
        assertEquals(Arrays.asList("", "", "", dir + "/splice1.jpg", "", dir + "/splice2.jpg"), out);
        Bitmap a = BitmapFactory.decodeFile(out.get(3)), b = BitmapFactory.decodeFile(out.get(5));
        assertEquals(60, a.getWidth());
        assertEquals(70, b.getHeight());
        // Column 1 starts at x 40 and is clipped to 20 pixels by the 60-pixel width, and row 1
        // starts at y 40 and is clipped to 30 by the 70-pixel height, so x 52 and y 58 fall inside
        // those clipped cells.
        color(Color.RED, a, 20, 20);
        color(Color.GREEN, a, 52, 20);
        color(Color.BLUE, a, 20, 58);
        color(Color.YELLOW, a, 52, 58);
        color(Color.CYAN, b, 20, 20);
        color(Color.MAGENTA, b, 52, 20);
        // Page 2 has no third or fourth tile, so its lower row stays white.
        color(Color.WHITE, b, 20, 58);
    }

    /** Gives Robolectric's WebView (which lays out and renders nothing) a page at scale 1: blue, 100 px longer than one A4-shaped page, red across the page break. */
    private static void page(WebView wv) {
        // The real provider and its view delegate are kept, and every call not overridden below is
        // passed on to them.
        WebViewProvider p = ReflectionHelpers.getField(wv, "mProvider");
        WebViewProvider.ViewDelegate d = p.getViewDelegate();
        Object vd = Proxy.newProxyInstance(WebView.class.getClassLoader(), new Class<?>[] { WebViewProvider.ViewDelegate.class }, (o, m, a) -> {
            if (m.getName().equals("setFrame")) {
                // setFrame runs View's own implementation rather than the delegate's, so layout()
                // below sets the WebView's bounds and getWidth() has a value.
                return Shadow.directlyOn(wv, View.class, "setFrame", ClassParameter.from(int.class, a[0]), ClassParameter.from(int.class, a[1]),
                        ClassParameter.from(int.class, a[2]), ClassParameter.from(int.class, a[3]));
            }
            if (!m.getName().equals("onDraw")) {
                return m.invoke(d, a);
            }
            // The page height comes from the width at the same 1652:2340 ratio the test expects.
            int h = (int) (wv.getWidth() * 2340f / 1652);
            Canvas c = (Canvas) a[0];
            Paint paint = new Paint();
            paint.setColor(Color.BLUE);
            // The blue body runs 100 rows past one page, matching getContentHeight below, and the
            // red band spans 40 rows on each side of the page break at h.
            c.drawRect(0, 0, wv.getWidth(), h + 100, paint);
            paint.setColor(Color.RED);
            c.drawRect(0, h - 40, wv.getWidth(), h + 40, paint);
            return null;
        });
        ReflectionHelpers.setField(wv, "mProvider", Proxy.newProxyInstance(WebView.class.getClassLoader(), new Class<?>[] { WebViewProvider.class }, (o, m, a) -> {
            switch (m.getName()) {
                // Scale 1 and this content height describe the drawing above: one page of h rows
                // plus 100 more.
                case "getScale": return 1f;
                case "getContentHeight": return (int) (wv.getWidth() * 2340f / 1652) + 100;
                case "getViewDelegate": return vd;
                default: return m.invoke(p, a);
            }
        }));
        // The WebView is laid out to fill its parent, which fixes its width and, through it, h.
        View box = (View) wv.getParent();
        wv.layout(0, 0, box.getWidth(), box.getHeight());
    }

    /** Types a URL and presses Enter; the page "loads" (start and finish callbacks). */
    private static void go(WebPageActivity web, String url) {
        // This is set before Enter, so the load the key starts runs the client's page-started and
        // page-finished callbacks.
        shadowOf((WebView) web.findViewById(R.id.webView)).performSuccessfulPageLoadClientCallbacks();
        EditText box = web.findViewById(R.id.urlText);
        box.setText(url);
        // Only a key-down Enter is sent; idling then runs whatever the app's listener posted.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String url(WebPageActivity web) {
        // The last URL passed to loadUrl, as the shadow recorded it, not the text in the box.
        return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static Intent click(Activity a, int id) {
        // Returns the intent the click started and removes it from the queue, or returns null if
        // the click started nothing.
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private static void edit(Intent i, String title) {
        // Runs the editor with the given intent, types the title and presses OK; the caller must
        // hand the result back itself with receiveResult.
        EditBookmarkActivity ed = Robolectric.buildActivity(EditBookmarkActivity.class, i).setup().get();
        ((EditText) ed.findViewById(R.id.TitleValue)).setText(title);
        ed.findViewById(R.id.BtnOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());
    }

    private static void assertRow(ListView lv, String title) {
        // populateItems makes the ListView create its row views; getChildAt(0) needs them.
        shadowOf(lv).populateItems();
        assertEquals(1, lv.getCount());
        assertEquals(title, ((TextView) lv.getChildAt(0).findViewById(R.id.bookmarkTitle)).getText().toString());
        assertEquals("http://example.test/page", ((TextView) lv.getChildAt(0).findViewById(R.id.bookmarkUrl)).getText().toString());
    }

    /** Long-presses the first row and picks an option (0 delete, 1 edit). */
    private static void option(ListView lv, int which) {
        shadowOf(lv).populateItems();
        // The long-click listener is called directly for row 0, as a long press would.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(which);
    }

    private static void color(int expected, Bitmap b, int x, int y) {
        // Blue (shift 0), green (8) and red (16) are compared separately, each within 39 of the
        // expected value, with alpha ignored; the slack absorbs JPEG's lossy encoding. E.g.
        // expected red 0xFFFF0000 accepts 0xFFE81410.
        int c = b.getPixel(x, y);
        for (int s = 0; s < 24; s += 8) {
            assertTrue(Integer.toHexString(c) + " at " + x + "," + y, Math.abs((c >> s & 255) - (expected >> s & 255)) < 40);
        }
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 30 seconds and idles the main looper on each round so posted
        // work runs; it fails with "timed out" once the time is up.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
