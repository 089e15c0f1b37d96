package com.velralio.stub.scan;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/**
 * Stand-in for the native scanner library libRScanLib (stubs/native/RScanLib.c hands on here). The scanner is not
 * rebuilt: the request goes to the scan port of the MFP stand-in (system property smartprint.scan.port, default 9500)
 * on the address given, which answers per page its quarter turns, length and image; -1 ends the job, -2 is followed
 * by an error code. Pages are written as JPEG files and ScanJni is called back by the names given.
 */
public final class RScanLib {
    /** Reported when the scanner does not answer (ScanJni tells it apart by the energy state). */
    private static final int NO_RESPONSE = 36608;
    private static final Map<Long, Job> jobs = new ConcurrentHashMap<>();
    private static final AtomicLong seq = new AtomicLong();

    private static final class Job {
        final String address;
        final Socket socket = new Socket();
        volatile boolean cancelled;

        Job(String address) {
            this.address = address;
        }
    }

    private RScanLib() {
    }

    public static long initialize(String address) {
        long h = seq.incrementAndGet();
        jobs.put(h, new Job(address));
        return h;
    }

    public static void scan(Object jni, long h, String dir, int color, int dpi, int source, int sides, int longSide,
            int lateral, int faceX, int backX, int ahead, int type, int login, int codeSet, int auth, String userId,
            String account, String password, String pageCb, String errorCb, String endCb) {
        Job job = jobs.get(h);
        try (Socket s = job.socket) {
            s.connect(new InetSocketAddress(job.address, Integer.getInteger("smartprint.scan.port", 9500)), 10000);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeUTF("color=" + color + " dpi=" + dpi + " source=" + source + " sides=" + sides + " long=" + longSide
                    + " lateral=" + lateral + " facex=" + faceX + " backx=" + backX + " ahead=" + ahead + " type=" + type
                    + " login=" + login + " codeset=" + codeSet + " auth=" + auth + " user=" + userId + " account=" + account);
            out.flush();
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            for (int page = 1, tag; (tag = in.readInt()) != -1; page++) {
                if (tag == -2) {
                    callback(jni, errorCb, h, in.readInt());
                    break;
                }
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                File f = new File(dir, String.format("page%03d.jpg", page));
                jpeg(b, f);
                callback(jni, pageCb, h, f.getPath(), page, tag);
            }
        } catch (IOException e) {
            if (!job.cancelled) {
                callback(jni, errorCb, h, NO_RESPONSE);
            }
        }
        callback(jni, endCb, h);
    }

    public static void cancel(long h) {
        Job job = jobs.get(h);
        if (job != null) {
            job.cancelled = true;
            try {
                job.socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public static void release(long h) {
        jobs.remove(h);
    }

    /** Writes a JPEG as it came; another image format is re-encoded as JPEG. */
    private static void jpeg(byte[] b, File f) throws IOException {
        if (b.length > 1 && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8) {
            Files.write(f.toPath(), b);
            return;
        }
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(b));
        if (img == null) {
            throw new IOException("not an image");
        }
        BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.createGraphics().drawImage(img, 0, 0, java.awt.Color.WHITE, null);
        ImageIO.write(rgb, "jpg", f);
    }

    private static void callback(Object jni, String name, Object... args) {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] instanceof Long ? long.class : args[i] instanceof Integer ? int.class : String.class;
        }
        try {
            jni.getClass().getMethod(name, types).invoke(jni, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }
}
