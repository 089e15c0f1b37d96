/*
 * Tests print jobs end to end. Each test saves a printer or print server in the device database,
 * drives the app's screens or intents through Robolectric, and reads what the MfpStandIn server
 * wrote to its output folder. setUp empties that folder and target/smb/print, and job waits for a
 * file that ends with a UEL and then requires exactly one file in all. Job files are read as
 * ISO-8859-1, one char per byte, so image and PDF bytes can be matched as substrings. waitFor
 * polls for up to 30 seconds while advancing the main looper.
 */
package com.velralio.smartprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.smartprint.activity.ClipBoardActivity;
import com.velralio.smartprint.activity.ControllerPrintActivity;
import com.velralio.smartprint.activity.DocumentBrowseActivity;
import com.velralio.smartprint.activity.DocumentPrintActivity;
import com.velralio.smartprint.activity.HomeActivity;
import com.velralio.smartprint.activity.PhotoActivity;
import com.velralio.smartprint.activity.PhotoChoiceActivity;
import com.velralio.smartprint.activity.PhotoPreviewActivity;
import com.velralio.smartprint.activity.PhotoSelectActivity;
import com.velralio.smartprint.discovery.DeviceInfoCreator;
import com.velralio.smartprint.print.DeviceInfo;
import com.velralio.stub.mfp.MfpStandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Print jobs from where the app starts them to the stand-in printer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PrintingJobsTest {

    /**
     * The PJL universal exit language sequence that opens and closes each job; a job file counts
     * as complete once it ends with it.
     */
    private static final String UEL = "\u001b%-12345X";

    @Before
    public void setUp() throws Exception {
        MfpStandIn.start();
        // Emptying both output folders means job and smb see only files this test caused;
        // listFiles gives null for a missing folder, which is treated as empty.
        for (File f : new File[] {MfpStandIn.outDir().toFile(), new File("target/smb/print")}) {
            for (File j : f.listFiles() != null ? f.listFiles() : new File[0]) {
                j.delete();
            }
        }
    }

    @After
    public void tearDown() {
        MfpStandIn.stop();
    }

    /**
     * Photo printing from Home: the album list, the Trip album, both photos picked, the photo
     * screen, the preview, then print. With copies 2 and color 1 in homePrefs, the job must carry
     * those values, the registered model as host printer name, PCLXL pages holding both JPEG
     * files' exact bytes, and the end of job.
     */
    @Test
    public void printPhotos() throws Exception {
        DeviceInfo d = register(0);
        prefs("homePrefs").edit().putString("copies", "2").putString("color", "1").commit();
        File album = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip");
        byte[] a = jpeg(new File(album, "a.jpg"), 0xff0000);
        byte[] b = jpeg(new File(album, "b.jpg"), 0x00ff00);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.bt_photo).performClick();
        PhotoSelectActivity albums = open(home);
        ListView list = albums.findViewById(R.id.photo_search_list_view);
        // Single-element array so the lambda can record the matching row; the loop is repeated
        // until the album list shows Trip.
        int[] trip = {-1};
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if ("Trip".equals(((TextView) row.findViewById(R.id.photo_search_item_folder_name)).getText().toString())) {
                    trip[0] = i;
                }
            }
            return trip[0] >= 0;
        });
        list.performItemClick(null, trip[0], trip[0]);
        PhotoChoiceActivity choice = open(albums);
        AdapterView<?> grid = choice.findViewById(R.id.photo_choice_grid_view);
        // The grid must list both photos before it is clicked, or the clicks would land on rows
        // that are not there yet.
        waitFor(() -> grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        choice.findViewById(R.id.photo_choice_bottom_select_button).performClick();
        PhotoActivity photos = open(choice);
        // The print-setting button is checked for enabled before it is clicked, so the click is
        // not made before the screen enables it.
        waitFor(() -> photos.findViewById(R.id.btn_title_print_setting).isEnabled());
        photos.findViewById(R.id.btn_title_print_setting).performClick();
        PhotoPreviewActivity preview = open(photos);
        waitFor(() -> preview.findViewById(R.id.print_preview_bottom_print_button).isEnabled());
        preview.findViewById(R.id.print_preview_bottom_print_button).performClick();
        String job = job();
        assertTrue(job, job.startsWith(UEL + "@PJL JOB\r\n"));
        assertTrue(job.contains("@PJL SET COPIES=2\r\n"));
        assertTrue(job.contains("@PJL SET COLOR=1\r\n"));
        assertTrue(job.contains("@PJL SET HOSTPRINTERNAME=\"" + d.name + "\"\r\n"));
        assertTrue(job.contains("@PJL ENTER LANGUAGE=PCLXL\r\n"));
        assertTrue("both photos", job.contains(latin(a)) && job.contains(latin(b)));
        assertTrue(job.endsWith("@PJL EOJ\r\n" + UEL));
    }

    /**
     * With pdf 1 the PDF goes unchanged: the PJL settings are expected in exactly this order with
     * pages 1-3, then the PDF language, the file's bytes, a UEL and the end of job.
     */
    @Test
    public void printPdfDirect() throws Exception {
        register(1);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.bt_document).performClick();
        // The document button only has to start the file browser; the preview is then started
        // directly with documentPath.
        assertEquals(DocumentBrowseActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        File f = pdf("doc.pdf", 3, null);
        DocumentPrintActivity preview = document(new Intent().putExtra("documentPath", f.getPath()));
        assertEquals(3, ((AdapterView<?>) preview.findViewById(R.id.print_preview_image_gallery)).getAdapter().getCount());
        print(preview);
        String job = job();
        String pjl = "@PJL SET COLOR=0\r\n@PJL SET QTY=1\r\n@PJL SET DUPLEX=0\r\n@PJL SET BINDING=0\r\n@PJL SET NUP=1\r\n"
                + "@PJL SET TRAY=0\r\n@PJL SET JOBTYPE=0\r\n@PJL SET PRINTPAGES=\"1-3\"\r\n@PJL SET FITTOPAGESIZE=0\r\n";
        assertTrue(job, job.startsWith(UEL + "@PJL JOB\r\n" + pjl));
        assertTrue(job.contains("@PJL SET JOBNAME=\"doc.pdf\"\r\n"));
        assertTrue(job.endsWith("@PJL ENTER LANGUAGE=PDF\r\n" + latin(Files.readAllBytes(f.toPath())) + UEL + "@PJL EOJ\r\n" + UEL));
    }

    /**
     * With pdf 0 the same file is converted to PCLXL pages. The range 2 to 3 gives STARTPAGE 2,
     * ENDPAGE 3 and two pages, numbered PAGE 0 and PAGE 1 from the first page sent.
     */
    @Test
    public void printPdfAsConvertedPages() throws Exception {
        register(0);
        File f = pdf("doc.pdf", 3, null);
        DocumentPrintActivity preview = document(new Intent().putExtra("documentPath", f.getPath()));
        // Set after the preview is shown yet still in effect, so the range and copies are read
        // when printing starts.
        prefs("previewPrefs").edit().putString("from", "2").putString("to", "3").putString("copies", "3").commit();
        print(preview);
        String job = job();
        assertTrue(job, job.startsWith(UEL + "@PJL JOB\r\n"));
        assertTrue(job.contains("@PJL SET COPIES=3\r\n@PJL SET DUPLEX=0\r\n@PJL SET ENDPAGE=3\r\n"));
        assertTrue(job.contains("@PJL SET STARTPAGE=2\r\n"));
        assertTrue(job.contains("@PJL ENTER LANGUAGE=PCLXL\r\nPAGE 0 "));
        assertTrue("pages 2 and 3", job.contains("PAGE 1 ") && !job.contains("PAGE 2 "));
        assertTrue(job.endsWith("@PJL EOJ\r\n" + UEL));
    }

    /**
     * A file with no extension inside the folder v1.2 is still printed as converted pages, so the
     * dot in the folder name is not taken as the file's extension.
     */
    @Test
    public void pdfWithoutExtensionInAFolderWithADot() throws Exception {
        register(0);
        new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "v1.2").mkdirs();
        print(document(new Intent().putExtra("documentPath", pdf("v1.2/doc", 1, null).getPath())));
        assertTrue(job().contains("@PJL ENTER LANGUAGE=PCLXL\r\nPAGE 0 "));
    }

    /**
     * A locked PDF opened by ACTION_VIEW asks for a password. A wrong one shows the
     * invalid-password alert, and OK on that alert finishes the screen. A new screen with the
     * right password prints PDF direct, sending the page range, the password as PDFPASSWORD and
     * the encrypted file's bytes.
     */
    @Test
    public void passwordPdfAsksRefusesAndPrints() throws Exception {
        register(1);
        File f = pdf("locked.pdf", 2, "secret");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "application/pdf");
        DocumentPrintActivity wrong = Robolectric.buildActivity(DocumentPrintActivity.class, view).setup().get();
        assertEquals(text(R.string.INPUT_PASSWORD_LOCKED_PDF), password("nope"));
        assertEquals(text(R.string.ERROR_INVALID_PASSWORD_LOCKED_PDF), message(ShadowDialog.getLatestDialog()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wrong.isFinishing());
        DocumentPrintActivity right = Robolectric.buildActivity(DocumentPrintActivity.class, view).setup().get();
        password("secret");
        right.getWindow().getDecorView().requestLayout(); // as the soft keyboard going away does on a device
        // Waits a second time because the pages only appear after the password has been accepted.
        shown(right);
        print(right);
        String job = job();
        assertTrue(job.contains("@PJL SET PRINTPAGES=\"1-2\"\r\n"));
        assertTrue(job.contains("@PJL SET PDFPASSWORD=\"secret\"\r\n"));
        assertTrue(job.contains(latin(Files.readAllBytes(f.toPath()))));
    }

    /**
     * 300 lines of clipboard text become several page images, and the job must carry the clipboard
     * title as job name and paper size 2. The first page must decode to an area of 842 × 1191
     * pixels.
     */
    @Test
    public void printClipboardText() throws Exception {
        register(0);
        prefs("homePrefs").edit().putString("paperSize", "2").commit();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            text.append("line ").append(i).append('\n');
        }
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.bt_clipboard).performClick();
        ClipBoardActivity clip = open(home);
        AdapterView<?> pages = clip.findViewById(R.id.clip_board_image_gallery);
        File saved = new File(clip.getExternalFilesDir(null), "clip_temp");
        // The gallery count and the number of files in clip_temp must agree, so every page image
        // has been written before the test goes on.
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() > 0
                && saved.list() != null && saved.list().length == pages.getAdapter().getCount());
        int n = pages.getAdapter().getCount();
        pages.performItemClick(null, 0, 0);
        Dialog loading = ShadowDialog.getLatestDialog();
        // Opening page 0 full screen shows a loading dialog; the gallery count is checked only
        // after it closes.
        waitFor(() -> !loading.isShowing());
        assertEquals("pages after full screen", n, pages.getAdapter().getCount());
        clip.findViewById(R.id.clip_board_bottom_print_button).performClick();
        String job = job();
        assertTrue(job.contains("@PJL SET JOBNAME=\"" + text(R.string.CLIPBOARD_TITLE) + "\"\r\n"));
        assertTrue(job.contains("@PJL SET PAPERSIZE=2\r\n"));
        // PAGE n-1 present and PAGE n absent means exactly n pages, since numbering starts at 0.
        assertTrue("all " + n + " pages", job.contains("PAGE " + (n - 1) + " ") && !job.contains("PAGE " + n + " "));
        BufferedImage a3 = page(job, 0);
        assertEquals("A3", 842 * 1191, a3.getWidth() * a3.getHeight());
    }

    /**
     * A print server with protocol 0 gets the photo through LPD, into a file named lpd-print-
     * after the queue, with the JPEG sent unchanged as page 0 in RPCS.
     */
    @Test
    public void printServerQueueByLpr() throws Exception {
        server(0, "", 0);
        byte[] a = jpeg(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "a.jpg"), 0x0000ff);
        print(photoPreview("a.jpg"));
        String job = job("lpd-print-");
        assertTrue(job.startsWith(UEL + "@PJL JOB\r\n"));
        assertTrue("print servers take RPCS", job.contains("@PJL ENTER LANGUAGE=RPCS\r\nPAGE 0 " + a.length + "\n" + latin(a)));
        assertTrue(job.endsWith("@PJL EOJ\r\n" + UEL));
    }

    /**
     * Protocol 1 with PDF direct sends the unchanged PDF to the samba share print.
     */
    @Test
    public void printServerQueueBySmb() throws Exception {
        server(1, "pjpass", 1);
        File f = pdf("doc.pdf", 2, null);
        print(document(new Intent().putExtra("documentPath", f.getPath())));
        // smb reads the first file on the share and gives an empty string until there is one, so
        // the wait ends once the whole job has been written.
        waitFor(() -> smb().endsWith(UEL));
        String job = smb();
        assertTrue(job.startsWith(UEL + "@PJL JOB\r\n@PJL SET COLOR=0\r\n"));
        assertTrue(job.endsWith("@PJL ENTER LANGUAGE=PDF\r\n" + latin(Files.readAllBytes(f.toPath())) + UEL + "@PJL EOJ\r\n" + UEL));
    }

    /**
     * A wrong password on the SMB server must end in the credentials alert, with nothing reaching
     * the share.
     */
    @Test
    public void wrongServerPasswordIsACredentialsError() throws Exception {
        server(1, "wrong", 0);
        jpeg(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "a.jpg"), 0);
        PhotoPreviewActivity p = photoPreview("a.jpg");
        print(p);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && message(ShadowDialog.getLatestDialog())
                .equals(text(R.string.MFPSEARCH_ALERT_CREDENTIALS)));
        assertEquals("", smb());
    }

    /**
     * With Wi-Fi up, an easy-print request prints e.jpg with the request's copies, color, paper
     * size and login. The activity returns RESULT_OK with a positive sdp_client_port_no. The job
     * carries the user name but not the plain password, plus the product id checked below. A PDF
     * request with is_pdf_file is accepted too.
     */
    @Test
    public void easyPrintForAnotherApp() throws Exception {
        wifi();
        byte[] a = jpeg(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "e.jpg"), 0x123456);
        Intent in = easy().putStringArrayListExtra("file_path_array", files("e.jpg")).putExtra("print_param_copies", 2)
                .putExtra("print_param_color", 1).putExtra("print_param_paper_size", 6).putExtra("property_param_authorize", true)
                .putExtra("property_param_login_user_name", "bob").putExtra("property_param_password", "pw123");
        ShadowActivity done = shadowOf(finished(in));
        assertEquals(Activity.RESULT_OK, done.getResultCode());
        assertTrue(done.getResultIntent().getIntExtra("sdp_client_port_no", -1) > 0);
        String job = job();
        assertTrue(job.contains("@PJL SET COPIES=2\r\n"));
        assertTrue(job.contains("@PJL SET COLOR=1\r\n"));
        assertTrue(job.contains("@PJL SET PAPERSIZE=6\r\n"));
        assertTrue("made for the controller app", job.contains("@PJL SET PRODUCTID=2216689920\r\n"));
        assertTrue("login sent, its password only encrypted", job.contains("@PJL SET AUTHUSERNAME=\"bob\"\r\n") && !job.contains("pw123"));
        assertTrue(job.contains(latin(a)));
        pdf("e.pdf", 1, null);
        done = shadowOf(finished(easy().putStringArrayListExtra("file_path_array", files("e.pdf")).putExtra("is_pdf_file", true)));
        assertTrue(done.getResultIntent().getIntExtra("sdp_client_port_no", -1) > 0);
    }

    /**
     * Result codes for refused requests, as the messages name them: 1 without Wi-Fi, 2 without
     * files, 0 without an address, 4 when nothing answers at the address.
     */
    @Test
    public void easyPrintRefusesBadRequests() throws Exception {
        assertEquals("no Wi-Fi", 1, shadowOf(finished(easy())).getResultCode());
        wifi();
        assertEquals("no files", 2, shadowOf(finished(easy().putExtra("x", 1))).getResultCode());
        Intent noAddress = easy().putStringArrayListExtra("file_path_array", files("e.jpg"));
        // easy always adds ip_address, so it is removed here.
        noAddress.removeExtra("ip_address");
        assertEquals("no address", 0, shadowOf(finished(noAddress)).getResultCode());
        // With the server stopped the request is otherwise complete, so the only failure left is
        // reaching the printer.
        MfpStandIn.stop();
        assertEquals("no printer there", 4, shadowOf(finished(easy().putStringArrayListExtra("file_path_array", files("e.jpg"))))
                .getResultCode());
    }

    /**
     * remote_controller_detail_print opens the document preview instead of printing at once; its
     * copies, color and range 2 to 3 reach QTY, COLOR and PRINTPAGES of the PDF-direct job.
     */
    @Test
    public void detailPrintOfAPdfForAnotherApp() throws Exception {
        register(1);
        File f = pdf("doc.pdf", 3, null);
        Intent in = new Intent("remote_controller_detail_print").putStringArrayListExtra("file_path_array", files("doc.pdf"))
                .putExtra("print_param_copies", 2).putExtra("print_param_color", 1)
                .putExtra("print_param_set_printed_page_range_start_page", 2).putExtra("print_param_set_printed_page_range_end_page", 3);
        DocumentPrintActivity preview = document(in);
        assertEquals(3, ((AdapterView<?>) preview.findViewById(R.id.print_preview_image_gallery)).getAdapter().getCount());
        print(preview);
        String job = job();
        assertTrue(job, job.contains("@PJL SET COLOR=1\r\n@PJL SET QTY=2\r\n"));
        assertTrue(job.contains("@PJL SET PRINTPAGES=\"2-3\"\r\n"));
        assertTrue(job.contains(latin(Files.readAllBytes(f.toPath()))));
    }

    /**
     * The manifest's filters must send shared or viewed images to the photo preview and shared
     * PDFs to the document screen. A shared 30 × 50 PNG prints as one page of that size. A broken
     * second image then makes the print fail with the print-failed alert.
     */
    @Test
    public void sharedImageOpensThePhotoPreviewAndPrints() throws Exception {
        register(0);
        File png = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "shot.png");
        BufferedImage img = new BufferedImage(30, 50, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(img, "png", png);
        assertEquals(PhotoPreviewActivity.class.getName(), resolve(new Intent(Intent.ACTION_SEND).setType("image/png")));
        assertEquals(PhotoPreviewActivity.class.getName(), resolve(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(png), "image/jpeg")));
        assertEquals(DocumentPrintActivity.class.getName(), resolve(new Intent(Intent.ACTION_SEND).setType("application/pdf")));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png))
                .setClass(RuntimeEnvironment.getApplication(), PhotoPreviewActivity.class);
        PhotoPreviewActivity p = Robolectric.buildActivity(PhotoPreviewActivity.class, send).setup().get();
        waitFor(() -> p.findViewById(R.id.print_preview_bottom_print_button).isEnabled());
        print(p);
        BufferedImage page = page(job(), 0);
        assertEquals("the PNG, decoded and sent as the page image", 30 * 50, page.getWidth() * page.getHeight());

        // By default Robolectric decodes any bytes as an image; turning that off makes the broken
        // file fail to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Files.write(new File(png.getParent(), "broken.png").toPath(), "not an image".getBytes());
        print(photoPreview("shot.png", "broken.png"));
        assertEquals("the last page, which carries the job's end, cannot be read", text(R.string.PROMPT_ERROR_PRINT_FAILED), alert());
    }

    // ---- rules the jobs rest on

    @Test
    public void cancelStopsTheConversionAndEndsTheJob() throws Exception {
        wifi();
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        jpeg(new File(dir, "a.jpg"), 1);
        byte[] b = jpeg(new File(dir, "b.jpg"), 2);
        // Reading from a named pipe blocks until data is written into it, so the conversion stays
        // on the second file for as long as the test needs; mkfifo requires a POSIX system.
        File fifo = new File(dir, "slow.jpg");
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        ControllerPrintActivity a = Robolectric.buildActivity(ControllerPrintActivity.class, easy()
                .putStringArrayListExtra("file_path_array", files("a.jpg", "slow.jpg", "b.jpg"))).setup().get();
        // Page 0 has reached the printer, so the job is blocked on slow.jpg when the button is
        // pressed.
        waitFor(() -> jobs("raw-").stream().anyMatch(j -> j.contains("PAGE 0 ")));
        a.findViewById(R.id.okbutton).performClick();
        // Writing b's bytes into the pipe after the cancel lets the blocked conversion finish with
        // a valid JPEG.
        Files.write(fifo.toPath(), b);
        String job = job();
        assertTrue("the page being converted is sent, the next one is not", job.contains("PAGE 1 ") && !job.contains("PAGE 2 "));
        assertTrue(job.endsWith("@PJL EOJ\r\n" + UEL));
    }

    @Test
    public void cancelBeforeTheFirstPageReturnsCancelled() throws Exception {
        // Same pipe setup, but the pipe is the first file, so the job waits on it before any page
        // is made.
        wifi();
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        byte[] a = jpeg(new File(dir, "a.jpg"), 1);
        File fifo = new File(dir, "slow.jpg");
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        ControllerPrintActivity c = Robolectric.buildActivity(ControllerPrintActivity.class, easy()
                .putStringArrayListExtra("file_path_array", files("slow.jpg", "a.jpg"))).setup().get();
        // mPrintJob is set once the job exists; the button is pressed before the pipe has any
        // data.
        waitFor(() -> ReflectionHelpers.getField(c, "mPrintJob") != null);
        c.findViewById(R.id.okbutton).performClick();
        // Writing to a pipe blocks until a reader opens it, so the write runs on its own thread.
        Thread feed = new Thread(() -> {
            try {
                Files.write(fifo.toPath(), a);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        feed.setDaemon(true); // a job cancelled before it converts never opens the page
        feed.start();
        // The screen finishing means it has set its result, which must be RESULT_CANCELED.
        waitFor(c::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
    }

    @Test
    public void collatingPrintersGetEveryCopyAsPages() throws Exception {
        // With pdl 4, two copies of a two-page job are sent as one copy of four pages in DDST with
        // JOBPAGECNT 2, in the order a, b, a, b, each page exactly the file's bytes.
        DeviceInfo d = new DeviceInfoCreator.Builder("127.0.0.1").build().create();
        d.pdl = 4;
        DeviceInfo.saveDeviceInfo(d, 1);
        DeviceInfo.saveDeviceInfo(d, 1, "preview_device");
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        byte[] a = jpeg(new File(dir, "a.jpg"), 1);
        byte[] b = jpeg(new File(dir, "b.jpg"), 2);
        PhotoPreviewActivity p = photoPreview("a.jpg", "b.jpg");
        prefs("previewPrefs").edit().putString("copies", "2").commit();
        print(p);
        String job = job();
        assertTrue(job.contains("@PJL SET COPIES=1\r\n") && job.contains("@PJL SET JOBPAGECNT=2\r\n"));
        assertTrue(job.contains("@PJL ENTER LANGUAGE=DDST\r\n"));
        String pages = "PAGE 0 " + a.length + "\n" + latin(a) + "PAGE 1 " + b.length + "\n" + latin(b) + "PAGE 2 " + a.length + "\n"
                + latin(a) + "PAGE 3 " + b.length + "\n" + latin(b);
        assertTrue("a, b, a, b", job.endsWith(pages + UEL + "@PJL EOJ\r\n" + UEL));
    }

    @Test
    public void rasterPrintersGetTheWholeJobOncePerCopy() throws Exception {
        // With gj 1 and pdl 1, three copies mean the whole job is sent three times, each part with
        // COPIES 0 and RPCSR.
        DeviceInfo d = new DeviceInfoCreator.Builder("127.0.0.1").build().create();
        d.gj = 1;
        d.pdl = 1;
        DeviceInfo.saveDeviceInfo(d, 1);
        DeviceInfo.saveDeviceInfo(d, 1, "preview_device");
        jpeg(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "a.jpg"), 1);
        PhotoPreviewActivity p = photoPreview("a.jpg");
        prefs("previewPrefs").edit().putString("copies", "3").commit();
        print(p);
        String job = job();
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the job
        // starts: three starts give four pieces.
        assertEquals(3, job.split(UEL + "@PJL JOB\r\n", -1).length - 1);
        assertTrue(job.contains("@PJL SET COPIES=0\r\n@PJL SET DUPLEX=0\r\n") && job.contains("@PJL ENTER LANGUAGE=RPCSR\r\n"));
    }

    @Test
    public void aPrintServerThatTakesNoJobIsReported() throws Exception {
        // Over LPD, a job whose last image cannot be read shows the send-data alert and leaves no
        // file. After MfpStandIn.start with lpd.port=0, even a good job shows the same alert.
        server(0, "", 0);
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        jpeg(new File(dir, "a.jpg"), 1);
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Files.write(new File(dir, "broken.png").toPath(), "not an image".getBytes());
        print(photoPreview("a.jpg", "broken.png"));
        assertEquals("the last page, which carries the job's end, cannot be read", text(R.string.LPR_SEND_DATA_ERROR_ALERT), alert());
        // An empty prefix lists every file in the output folder, whatever its kind.
        assertEquals(0, jobs("").size());
        MfpStandIn.start("lpd.port=0");
        print(photoPreview("a.jpg"));
        assertEquals(text(R.string.LPR_SEND_DATA_ERROR_ALERT), alert());
    }

    // ---- helpers

    /** The message of the alert the screen ends up showing. */
    private static String alert() throws Exception {
        // Waits past progress dialogs for a showing alert. Dismissing it afterward makes the next
        // call wait for a new alert.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        String m = message(ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().dismiss();
        return m;
    }

    private static String resolve(Intent i) {
        // The activity that the manifest's intent filters resolve for the intent, so tests can
        // check routing without starting it.
        return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0).activityInfo.name;
    }

    private static Intent easy() {
        return new Intent("remote_controller_easy_print").setClass(RuntimeEnvironment.getApplication(), ControllerPrintActivity.class)
                .putExtra("ip_address", "127.0.0.1");
    }

    /** Starts the controller screen with the intent and waits until it has set its result and finished. */
    private static ControllerPrintActivity finished(Intent in) throws Exception {
        // ControllerPrintActivity works on its own from the intent, so the test only waits for it
        // to finish.
        ControllerPrintActivity a = Robolectric.buildActivity(ControllerPrintActivity.class, in).setup().get();
        waitFor(a::isFinishing);
        return a;
    }

    /**
     * Full paths in the app's external files folder, in the order given; the files need not exist
     * yet.
     */
    private static ArrayList<String> files(String... names) {
        ArrayList<String> l = new ArrayList<>();
        for (String n : names) {
            l.add(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), n).getPath());
        }
        return l;
    }

    private static void wifi() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo w = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        // Earlier networks are removed so the new Wi-Fi network is the only one.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), w);
        shadowOf(cm).setActiveNetworkInfo(w);
    }

    /** A print server registered as the search screen saves it: queue "print", protocol (0 LPR, 1 SMB), PDF direct. */
    private static void server(int protocol, String password, int pdf) {
        DeviceInfo d = new DeviceInfo();
        d.pdf = pdf;
        d.ip = "127.0.0.1";
        d.name = text(R.string.PRINTER_SERVER_NAME);
        d.queueName = "print";
        d.printProtocol = protocol;
        d.domainName = "WORKGROUP";
        d.userName = "pjuser";
        d.userPassword = password;
        // Saved to both device and preview_device, as register does, so both the print screens and
        // the previews find the server.
        DeviceInfo.saveDeviceInfo(d, 1);
        DeviceInfo.saveDeviceInfo(d, 1, "preview_device");
    }

    /** What the samba share "print" (stubs/samba) received. */
    private static String smb() {
        // Reads the first listed file, and returns an empty string if the folder is missing, empty
        // or unreadable, so waitFor can poll it before anything arrives.
        File[] f = new File("target/smb/print").listFiles();
        try {
            return f == null || f.length == 0 ? "" : latin(Files.readAllBytes(f[0].toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** The photo preview as the photo list opens it, with files of the app's files folder. */
    private static PhotoPreviewActivity photoPreview(String... names) throws Exception {
        // FromActivity 2 and selectImageId are the extras the photo list passes; selectImageId
        // holds full paths here.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), PhotoPreviewActivity.class)
                .putExtra("FromActivity", 2).putStringArrayListExtra("selectImageId", files(names));
        PhotoPreviewActivity p = Robolectric.buildActivity(PhotoPreviewActivity.class, in).setup().get();
        waitFor(() -> p.findViewById(R.id.print_preview_bottom_print_button).isEnabled());
        return p;
    }

    /** The image of page i in a converted job. */
    private static BufferedImage page(String job, int i) throws Exception {
        // A page is "PAGE i", a space, its byte length and a newline, then that many bytes. For
        // "PAGE 0 1234\n", the length token is 1234 and the image is the next 1234 chars turned
        // back into bytes. The trailing space in the search keeps PAGE 1 from matching PAGE 10.
        int at = job.indexOf("PAGE " + i + " ");
        int nl = job.indexOf('\n', at);
        int len = Integer.parseInt(job.substring(at, nl).split(" ")[2]);
        return ImageIO.read(new ByteArrayInputStream(job.substring(nl + 1, nl + 1 + len).getBytes(StandardCharsets.ISO_8859_1)));
    }

    /** Types the password into the locked-PDF dialog and presses OK; returns the dialog's message. */
    private static String password(String pw) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read before OK, since the click can dismiss the dialog or replace it.
        String m = message(d);
        ((EditText) d.findViewById(R.id.password)).setText(pw);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the OK click posts, so the next dialog or the finish is in place when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return m;
    }

    private static String message(Dialog d) {
        TextView t = d.findViewById(R.id.message);
        // The app's own message view is tried first, then the platform alert's message view.
        return String.valueOf((t != null ? t : (TextView) d.findViewById(android.R.id.message)).getText());
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Blank A4 pages; a password is set as both user and owner password with default permissions,
     * so opening the file needs it.
     */
    private static File pdf(String name, int pages, String password) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage(PDRectangle.A4));
            }
            if (password != null) {
                doc.protect(new StandardProtectionPolicy(password, password, new AccessPermission()));
            }
            doc.save(f);
        }
        return f;
    }

    private static DocumentPrintActivity document(Intent in) throws Exception {
        // The tests pass action intents without a component, so the class is set on the intent
        // before the activity is built.
        in.setClass(RuntimeEnvironment.getApplication(), DocumentPrintActivity.class);
        return shown(Robolectric.buildActivity(DocumentPrintActivity.class, in).setup().get());
    }

    /** Waits until the preview shows its pages. */
    private static DocumentPrintActivity shown(DocumentPrintActivity a) throws Exception {
        // The print button being enabled is not enough alone: the gallery must also have its
        // adapter before its pages are counted.
        waitFor(() -> a.findViewById(R.id.print_preview_bottom_print_button).isEnabled()
                && ((AdapterView<?>) a.findViewById(R.id.print_preview_image_gallery)).getAdapter() != null);
        return a;
    }

    private static void print(Activity preview) throws Exception {
        preview.findViewById(R.id.print_preview_bottom_print_button).performClick();
    }

    /** Registers the stand-in as the app does after a search: read by SNMP, saved as default and preview printer. */
    static DeviceInfo register(int pdf) {
        DeviceInfo d = new DeviceInfoCreator.Builder("127.0.0.1").build().create();
        // pdf 1 prints PDFs unchanged and pdf 0 converts them to pages, as the PDF tests show.
        d.pdf = pdf;
        DeviceInfo.saveDeviceInfo(d, 1);
        DeviceInfo.saveDeviceInfo(d, 1, "preview_device");
        return d;
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static byte[] jpeg(File f, int rgb) throws Exception {
        // Creates folders such as DCIM/Trip when they are missing.
        f.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 40 * 30; i++) {
            // Each pixel is rgb XOR its index, so every image differs even for one color, and its
            // JPEG bytes can be found within a job.
            img.setRGB(i % 40, i / 40, rgb ^ i);
        }
        ImageIO.write(img, "jpg", f);
        return Files.readAllBytes(f.toPath());
    }

    static String latin(byte[] b) {
        // ISO-8859-1 maps each byte 0-255 to the char of the same value, so binary data turns into
        // a string and back without loss.
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    static String job() throws Exception {
        // The raw- files, the default kind for printers that are not print servers.
        return job("raw-");
    }

    /** The one job the stand-in printer received (raw- on 9100, lpd-queue- by LPD), once it has its end. */
    private static String job(String kind) throws Exception {
        // Waits only for a complete file of the given kind, then counts files of every kind, so a
        // second job of any kind fails the test.
        waitFor(() -> jobs(kind).stream().anyMatch(j -> j.endsWith(UEL)));
        List<String> jobs = jobs("");
        assertEquals(1, jobs.size());
        return jobs.get(0);
    }

    private static List<String> jobs(String kind) {
        // Each file's bytes as a string, filtered by name prefix; an empty prefix keeps all of
        // them.
        try (Stream<Path> s = Files.list(MfpStandIn.outDir())) {
            return s.filter(p -> p.getFileName().toString().startsWith(kind)).map(p -> {
                try {
                    return latin(Files.readAllBytes(p));
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            }).collect(Collectors.toList());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Activity from) throws Exception {
        Intent i = shadowOf(from).getNextStartedActivity();
        // Unlike the printer tests, no controller is kept, so screens opened here cannot be driven
        // through their lifecycle later.
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Polls every 20 ms for up to 30 seconds, advancing the main looper's clock 20 ms each
        // round so delayed posts run too.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
