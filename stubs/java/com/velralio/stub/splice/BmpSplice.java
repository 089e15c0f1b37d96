/*
 * Draws decoded tile files, clipped to their rectangles, onto one white canvas that init creates;
 * save writes it as JPEG.
 */
package com.velralio.stub.splice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.FileOutputStream;

/** Stand-in for the native JPEG splicer (lib bmpSplice, reached through stubs/native/bmpSplice.c): tiles drawn into one canvas, saved as JPEG. */
public final class BmpSplice {
    private static Bitmap canvas;

    public static int init(int width, int height) {
        canvas = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.eraseColor(Color.WHITE);
        return 0;
    }

    public static int splice(String filename, int startX, int startY, int endX, int endY) {
        Bitmap tile = BitmapFactory.decodeFile(filename);
        if (canvas == null || tile == null) {
            return -1;
        }
        Canvas c = new Canvas(canvas);
        c.clipRect(startX, startY, endX, endY);
        c.drawBitmap(tile, startX, startY, null);
        tile.recycle();
        return 0;
    }

    public static int save(String filename) {
        try (FileOutputStream out = new FileOutputStream(filename)) {
            return canvas != null && canvas.compress(Bitmap.CompressFormat.JPEG, 100, out) ? 0 : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
