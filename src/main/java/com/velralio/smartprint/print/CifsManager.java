/*
 * Uses the native NQJni CIFS client to mount a shared printer and copy a print file onto it. The
 * expected order is init, connect, createFile, putFile, closeHandle, disconnect, then release. The
 * native handle is kept in mHandle and shared by createFile, putFile and closeHandle. The flags
 * mIsInitialized and mIsConnected decide whether disconnect and release do any native cleanup.
 * finalizerGuardian repeats that cleanup when the object is garbage-collected.
 */
package com.velralio.smartprint.print;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

import jp.co.itaccess.nqsample.NQJni;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CifsManager {

    /// ログ
    private static final Logger logger = LoggerFactory.getLogger(CifsManager.class);
    /**
     * These three values are the return codes of connect().
     */
    public static final int CREDENTIALS_ERROR = -1;
    public static final int MOUNT_ERROR = -2;
    public static final int CONNECT_SUCCESS = 1;
    private final static String MPOINT ="\\mountpoint";      // マウントポイント
    private final static String TAG = "CifsManager";

    /**
     * Caps each transfer chunk at one eighth of the maximum heap. With a 256 MiB heap, the cap is
     * 32 MiB.
     */
    private final static int AVAILABLE_BUF_SIZE = (int)(Runtime.getRuntime().maxMemory() / 8);  // byte

    private String mDomainName = null;                 // ドメイン名
    private String mServerIPAddress = null;            // サーバIPアドレス
    private String mSharedPrinterName = null;          // 共有プリンタ名
    private String mUserName = null;                   // ユーザ名
    private String mPassword = null;                   // パスワード
    /**
     * This is 0 when no file is open. createFile sets it and closeHandle resets it.
     */
    private long mHandle = 0;                          // ccCreateFile関数のハンドル
    private boolean mIsInitialized = false;            // 初期化済みか？
    private boolean mIsConnected = false;              // 接続済みか？

    /**
     * <pre>
     * CIFS関連のライブラリを使用する準備を行います。
     * </pre>
     * @return true...正常に終了した / false...異常終了
     */
    public boolean init() {
        boolean result = false;
        logger.trace("init() - start");

        // If udInit fails, nothing else has started yet, so the method returns without any
        // cleanup.
        if (NQJni.udInit() == -1) {
            logger.info("udInit() failed");
            logger.trace("init() - end");
            return false;
        }
        NQJni.nsInitGuard();
        // If ccInit fails, the guard and udInit are undone in reverse order. mIsInitialized stays
        // false, so release() will not repeat that cleanup.
        if (NQJni.ccInit() != true) {
            NQJni.nsExitGuard();
            NQJni.udStop();
            logger.info("ccInit() failed");
            logger.trace("init() - end");
        }
        else {
            mIsInitialized = true;
            result = true;
            logger.trace("init() - end");
        }
        return result;
    }

    /**
     * <pre>
     * CIFS関連のライブラリが使用したリソースを解放します。
     * </pre>
     */
    public void release() {
        logger.trace("release() - start");
        // The flag makes repeated calls harmless. It also makes release() do nothing when init()
        // never succeeded. Shutdown runs in the reverse order of init().
        if (true == mIsInitialized) {
            NQJni.ccShutdown();
            NQJni.nsExitGuard();
            NQJni.udStop();
            mIsInitialized = false;
        }
        logger.trace("release() - end");
    }

    /**
     * <pre>
     * 接続処理を行います。
     * </pre>
     * @param  domain_name          接続するプリンタのドメイン名
     * @param  server_ip_address    接続するプリンタのサーバーIPアドレス
     * @param  shared_printer_name  接続するプリンタの共有プリンタ名
     * @param  user_name            接続するプリンタのユーザ名
     * @param  password             接続するプリンタのパスワード
     * @return  1...接続成功 / -1...認証情報の確認失敗 / -2...マウント失敗
     */
    public int connect(String domain_name, 
                       String server_ip_address, 
                       String shared_printer_name,
                       String user_name, 
                       String password) {
        // The result starts as CREDENTIALS_ERROR, so a failed credential check returns -1 without
        // any further assignment. This method expects init() to have succeeded and does not check
        // mIsInitialized.
        int result = CREDENTIALS_ERROR;
        logger.trace("connect(String, String, String, String, String) - start");

        mDomainName = domain_name;
        mServerIPAddress = server_ip_address;
        mSharedPrinterName = shared_printer_name;
        mUserName = user_name;
        mPassword = password;
        // Credentials must be registered with the library before the server check and the mount
        // can use them.
        NQJni.udSetCredentials(mUserName, mPassword, mDomainName);
        if (0 == NQJni.nqCheckClientUserCredentials(mServerIPAddress)) {
            logger.info("nqCheckClientUserCredentials() failed");
            logger.trace("connect(String, String, String, String, String) - end");
        } else {
            // Builds a UNC path: server "srv" with share "lp" gives \\srv\lp. The path is then
            // mounted at MPOINT.
            String mount_path = "\\\\" + mServerIPAddress + "\\" + mSharedPrinterName;
            if (-1 == NQJni.nqAddMount(MPOINT, mount_path, 1)) {
                logger.info("nqAddMount() failed");
                logger.trace("connect(String, String, String, String, String) - end");
                // mIsConnected stays false on this path, so disconnect() will not try to remove a
                // mount that was never added.
                result = MOUNT_ERROR;
            } else {
                mIsConnected = true;
                logger.trace("connect(String, String, String, String, String) - end");
                result = CONNECT_SUCCESS;
            }
        }
        return result;
    }

    /**
     * <pre>
     * 接続で使用したリソースを切断処理します。 
     * </pre>
     */
    public void disconnect() {
        logger.trace("disconnect() - start");
        // Removes the mount and clears the stored credentials only after a successful connect().
        if (true == mIsConnected) {
            NQJni.nqRemoveMount(MPOINT);
            mDomainName = null;
            mServerIPAddress = null;
            mSharedPrinterName = null;
            mUserName = null;
            mPassword = null;
            mIsConnected = false;
        }
        logger.trace("disconnect() - end");
    }


    /**
     * <pre>
     * 指定したファイルを生成します。
     * </pre>
     * @param dst_file_name    作成するファイル名
     * @return ファイルのハンドル / 0...ファイル生成失敗
     */
    public long createFile(String dst_file_name) {
        logger.trace("createFile(String) - start");

        // The file is created under the mount point added by connect(). A name of "job.prn" gives
        // \mountpoint\job.prn.
        String put_file_path = "\\mountpoint"+ "\\" + dst_file_name;
        Log.i(TAG, "put_file_path = " + put_file_path);

        // The new handle overwrites any previous one in mHandle. Call closeHandle() first if a
        // file is still open.
        mHandle = NQJni.ccCreateFile(put_file_path,
                1,
                1,
                0,
                0,
                (short)0,
                1,
                0);
        if (0 == mHandle) {
            logger.info("ccCreateFile() failed");
        }
        logger.trace("createFile(String) - end");
        return mHandle;
    }

    /**
     * <pre>
     * CIFS経由で印刷ファイルを転送します。
     * </pre>
     * @param prn_file_full_path        送信する印刷ファイルパス
     * @return true ... 送信成功
     * @return false ... 送信失敗
     */
    public boolean putFile(String prn_file_full_path) {
        logger.trace("writeFile(String) - start");

        // Without a handle from createFile(), nothing can be written.
        if (0 == mHandle) {
            return false;
        }

        FileInputStream inputStream = null;
        try{
            File file = new File(prn_file_full_path);
            final int file_size = (int)file.length();
            // A file whose size is between 1 byte and the cap gets a buffer of exactly its size.
            // An empty file, or one at or above the cap, gets a buffer of the cap size. For an
            // empty file, read returns -1 at once and the method returns true without writing
            // anything.
            final int buf_size = (0 < file_size) && (file_size < AVAILABLE_BUF_SIZE) ?
                                 file_size : AVAILABLE_BUF_SIZE;
            logger.info("Buffer size is " + buf_size + " byte");
            // Each chunk is read into the heap array and then copied into this direct buffer,
            // which is what is passed to ccWriteFile. The native call fills writtenSize with the
            // count written. Both buffers are cleared before each chunk, so the put starts at 0
            // and position() equals len.
            ByteBuffer databuf = ByteBuffer.allocateDirect(buf_size);
            ByteBuffer writtenSize = ByteBuffer.allocateDirect(4);

            inputStream = new FileInputStream(file);
            byte[] b = new byte[buf_size];

            int len;

            while ((len = inputStream.read(b)) != -1) {
                databuf.clear();
                writtenSize.clear();
                databuf.put(b, 0, len);
                // A write is treated as failed if the call returns false or reports 0 bytes
                // written. The handle stays open in that case and is not closed here.
                if (!NQJni.ccWriteFile(mHandle, databuf, databuf.position(), writtenSize)
                        || 0 == writtenSize.getInt()) {
                    logger.error("ccWriteFile error");
                    return false;
                }
            }
            return true;

        } catch (FileNotFoundException fne){
            logger.warn("writeFile(String)", fne);
        } catch (IOException e) {
            logger.warn("writeFile(String)", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }catch (IOException e) {
                    // クローズ失敗は無視する
                }
            }
        }
        logger.trace("writeFile(String) - end");
        return false;
    }

    /**
     * <pre>
     * 指定したファイルをクローズします。
     * </pre> 
     */
    public void closeHandle() {
        logger.trace("closeHandle() - start");

        // Resetting mHandle to 0 makes later putFile() calls return false until createFile() runs
        // again.
        NQJni.ccCloseHandle(mHandle);
        mHandle = 0;

        logger.trace("closeHandle() - end");
    }

    /**
     * <pre>
     * 指定したファイルをCIFSサーバより削除します。
     * </pre> 
     * @param dst_file_name    削除するファイル名
     * @return true...ファイル削除成功 / false...ファイル削除失敗
     */
    public boolean deleteFile(String dst_file_name) {
        logger.trace("deleteFile(String) - start");

        String delete_file_path = "\\mountpoint"+ "\\" + dst_file_name;
        Log.i(TAG, "search_path = " + delete_file_path);
        // The path is resolved against the same mount point that createFile() uses.
        if (true != NQJni.ccDeleteFile(delete_file_path)) {
            logger.info("ccCreateFile() failed");
            logger.trace("deleteFile(String) - end");
            return false;
        }
        logger.trace("deleteFile(String) - end");
        return true;
    }

    /**
     * This object is reachable only through this manager. Its finalize() can therefore run once
     * the manager is unreachable, which disconnects and releases anything the caller left open.
     */
    private final Object finalizerGuardian = new Object() {

        @Override
        protected void finalize() throws  Throwable {
            logger.trace("$Object.finalize() - start");

            if (true == mIsConnected) {
                disconnect();
            }
            if (true == mIsInitialized) {
                release();
            }

            logger.trace("$Object.finalize() - end");
        }
    };
}
