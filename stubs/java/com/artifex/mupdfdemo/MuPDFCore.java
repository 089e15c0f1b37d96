/*
 * Opens only PDF, through PDFBox, while MuPDF also reads formats such as XPS and CBZ; a password
 * is checked by parsing the whole file again, and printing is judged from the encryption
 * permissions even while the document is still locked.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Stand-in for the MuPDF core (native renderer), done with Apache PDFBox and java.awt, so it runs
 * on a JVM (Robolectric) only. Sizes are in PDF points, as MuPDF gives them.
 */
public class MuPDFCore {
    private final Object source;
    private final boolean locked;
    private PDDocument doc;
    private int permissions = -1;

    public class Cookie {
        // no native state to free
        public void destroy() {
        }
    }

    public MuPDFCore(Context context, String path) throws Exception {
        this(new File(path));
    }

    /**
     * The magic string, which MuPDF reads as a hint to the document type, is ignored here; the
     * bytes are always parsed as PDF.
     */
    public MuPDFCore(Context context, byte[] buffer, String magic) throws Exception {
        this(buffer);
    }

    private MuPDFCore(Object source) throws IOException {
        this.source = source;
        boolean needs = false;
        try {
            doc = open("");
        } catch (InvalidPasswordException e) {
            needs = true;
        }
        locked = needs;
    }

    private PDDocument open(String password) throws IOException {
        RandomAccessRead in = source instanceof File ? new RandomAccessReadBufferedFile((File) source)
                : new RandomAccessReadBuffer((byte[]) source);
        return new PDFParser(in, password) {
            @Override
            protected void prepareDecryption() throws IOException {
                try {
                    super.prepareDecryption();
                } finally {
                    if (getEncryption() != null) {
                        permissions = getEncryption().getPermissions();
                    }
                }
            }
        }.parse();
    }

    public boolean needsPassword() {
        return locked;
    }

    public boolean authenticatePassword(String password) {
        try {
            doc = open(password);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isPrintable() {
        return (doc != null ? doc.getCurrentAccessPermission() : new AccessPermission(permissions)).canPrint();
    }

    public int countPages() {
        return doc == null ? 0 : doc.getNumberOfPages();
    }

    public PointF getPageSize(int page) {
        PDPage p = doc.getPage(page);
        PDRectangle box = p.getCropBox();
        return p.getRotation() % 180 == 0 ? new PointF(box.getWidth(), box.getHeight())
                : new PointF(box.getHeight(), box.getWidth());
    }

    /** Draws the patch of the page, scaled to pageW x pageH, into bm at (patchX, patchY). */
    public void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY, int patchW,
            int patchH, Cookie cookie) {
        PointF size = getPageSize(page);
        BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setBackground(Color.WHITE);
        g.clearRect(0, 0, patchW, patchH);
        g.translate(-patchX, -patchY);
        try {
            new PDFRenderer(doc).renderPageToGraphics(page, g, pageW / size.x, pageH / size.y);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            g.dispose();
        }
        bm.setPixels(image.getRGB(0, 0, patchW, patchH, null, 0, patchW), 0, patchW, patchX, patchY, patchW, patchH);
    }

    public void onDestroy() {
        try {
            if (doc != null) {
                doc.close();
            }
        } catch (IOException e) {
            // nothing left to release
        }
    }
}
