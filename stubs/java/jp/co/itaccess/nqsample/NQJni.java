package jp.co.itaccess.nqsample;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.SmbResource;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;

/**
 * Stand-in for the native NQ CIFS client (libcifsnq): the SMB calls CifsManager makes, done with
 * jcifs-ng. A mount maps a local mount point to a share UNC; file paths are mount point + name.
 */
public class NQJni {
    private static volatile CIFSContext base, ctx;
    private static final Map<String, String> mounts = new ConcurrentHashMap<>();
    private static final Map<Long, OutputStream> files = new ConcurrentHashMap<>();
    private static long lastHandle;

    public static int udInit() {
        try {
            base = ctx = new BaseContext(new PropertyConfiguration(System.getProperties()));
            return 0;
        } catch (CIFSException e) {
            return -1;
        }
    }

    public static void udStop() {
        try {
            base.close();
        } catch (CIFSException e) {
            // the context is dropped either way
        }
        base = ctx = null;
    }

    // jcifs-ng guards its own name resolution; nothing to set up or tear down here.
    public static void nsInitGuard() {
    }

    public static void nsExitGuard() {
    }

    public static boolean ccInit() {
        return base != null;
    }

    public static void ccShutdown() {
        for (Long handle : files.keySet()) {
            ccCloseHandle(handle);
        }
        mounts.clear();
    }

    public static void udSetCredentials(String user, String password, String domain) {
        ctx = base.withCredentials(new NtlmPasswordAuthenticator(domain, user, password));
    }

    /** @return 1 if the server accepts the credentials, 0 otherwise */
    public static int nqCheckClientUserCredentials(String server) {
        try {
            ctx.getTransportPool().logon(ctx, ctx.getNameServiceClient().getByName(server));
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /** @return 0, or -1 if the share cannot be reached when connect is not 0 */
    public static int nqAddMount(String mountPoint, String remotePath, int connect) {
        String url = "smb:" + remotePath.replace('\\', '/') + "/";
        if (connect != 0) {
            try (SmbResource share = ctx.get(url)) {
                if (!share.exists()) {
                    return -1;
                }
            } catch (Exception e) {
                return -1;
            }
        }
        mounts.put(mountPoint, url);
        return 0;
    }

    public static int nqRemoveMount(String mountPoint) {
        return mounts.remove(mountPoint) != null ? 0 : -1;
    }

    private static SmbResource resource(String path) throws CIFSException {
        int i = path.indexOf('\\', 1);
        return ctx.get(mounts.get(path.substring(0, i)) + path.substring(i + 1).replace('\\', '/'));
    }

    /** Creates (or truncates) the file for writing. @return handle, 0 on failure */
    public static synchronized long ccCreateFile(String path, int access, int shareMode, int locality,
            int writeThrough, short attributes, int createDisposition, int createOptions) {
        try {
            files.put(++lastHandle, resource(path).openOutputStream());
            return lastHandle;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Writes length bytes from the start of data; stores the count written as an int in written. */
    public static boolean ccWriteFile(long handle, ByteBuffer data, int length, ByteBuffer written) {
        OutputStream out = files.get(handle);
        if (out == null) {
            return false;
        }
        byte[] bytes = new byte[length];
        data.get(0, bytes);
        try {
            out.write(bytes);
        } catch (Exception e) {
            return false;
        }
        written.putInt(0, length);
        return true;
    }

    /** Closes the file; on a printer share this hands the job to the spooler. */
    public static boolean ccCloseHandle(long handle) {
        OutputStream out = files.remove(handle);
        if (out == null) {
            return false;
        }
        try {
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean ccDeleteFile(String path) {
        try (SmbResource file = resource(path)) {
            file.delete();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
