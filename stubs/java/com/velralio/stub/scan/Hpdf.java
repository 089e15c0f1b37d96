package com.velralio.stub.scan;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Stand-in for the native PDF library libhpdf (stubs/native/hpdf.c hands on here), done with Apache PDFBox: the JPEG
 * pages in one PDF, a page each, sized by the JPEG's density (72 dpi if it has none) and turned by its angle.
 */
public final class Hpdf {
    private Hpdf() {
    }

    /** Returns 1 when dir/pdfName is written, else 0. */
    public static int convert(String dir, String[] names, String pdfName, int[] angles) {
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < names.length; i++) {
                byte[] b = Files.readAllBytes(new File(dir, names[i]).toPath());
                PDImageXObject img = JPEGFactory.createFromByteArray(doc, b);
                float scale = 72f / dpi(b);
                PDPage page = new PDPage(new PDRectangle(img.getWidth() * scale, img.getHeight() * scale));
                page.setRotation(angles[i]);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.drawImage(img, 0, 0, page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
                }
            }
            doc.save(new File(dir, pdfName));
            return 1;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    private static float dpi(byte[] b) {
        boolean jfif = b.length > 17 && b[3] == (byte) 0xE0 && new String(b, 6, 4, StandardCharsets.ISO_8859_1).equals("JFIF");
        int d = jfif ? (b[14] & 255) << 8 | b[15] & 255 : 0;
        return d == 0 || b[13] == 0 ? 72 : b[13] == 2 ? d * 2.54f : d;
    }
}
