/*
 * Browses one Dropbox folder per screen and, depending on the caller, either downloads a PDF or
 * image to print it or uploads a local scan into the folder shown. onCreate reads the intent and
 * starts sign-in when no token is stored. onResume saves the token handed back by sign-in, builds
 * the client once and lists the folder on a worker thread. A folder tap opens a copy of this
 * screen for the subfolder. A RESULT_OK from a child, or a successful upload, finishes every
 * screen in the chain back to the caller.
 */
package com.velralio.smartprint.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.velralio.smartprint.R;
import com.velralio.smartprint.cnst.Const;
import com.velralio.smartprint.pdf.PDFAuthTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dropbox folder of "currentPath": a folder opens in a new screen, a PDF or image is downloaded and
 * printed (from home), or the scan is uploaded here (other callers). Settings in the "Dropbox"
 * preferences: access token (empty: signs in first), and server base URL such as http://127.0.0.1:8080
 * (empty = Dropbox).
 */
public class DropboxActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final Logger logger = LoggerFactory.getLogger(DropboxActivity.class);

    public static final String PREFERENCE_NAME = "Dropbox";
    public static final String KEY_ACCESS_TOKEN = "dropbox_access_token";
    public static final String KEY_SERVER_URL = "dropbox_server_url";

    /**
     * Built once in onResume and reused for listing, download and upload. It stays null until a
     * token exists, and onResume relies on that to list only once per screen.
     */
    private DbxClientV2 client;
    /**
     * "/" stands for the root. Subfolder paths come from getPathLower, so they are lower-case.
     */
    private String currentPath;
    /**
     * Compared with CLOUD_FROM_ACTIVITY_HOME ignoring case: home means browse-and-print, and any
     * other value, none included, means upload mode.
     */
    private String fromActivity;
    private String uploadFilePath;
    private ListView list;
    private View progressBar;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_google_drive_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.cloud_custom_title);
        ((TextView)findViewById(R.id.cloud_title_view)).setText(R.string.CLOUD_DROPBOX);

        currentPath = getIntent().getStringExtra("currentPath");
        fromActivity = getIntent().getStringExtra(CloudActivity.CLOUD_FROM_ACTIVITY_KEY);
        // Only upload mode shows the save bar and wires the upload button, so onClick runs only in
        // the mode where uploadFilePath was read.
        if (!CloudActivity.CLOUD_FROM_ACTIVITY_HOME.equalsIgnoreCase(fromActivity)) {
            uploadFilePath = getIntent().getStringExtra(CloudActivity.CLOUD_SAVE_LOCAL_PATH_STRING_KEY);
            findViewById(R.id.scan_save_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.cloud_google_drive_upload_button).setOnClickListener(this);
        }
        list = (ListView)findViewById(R.id.cloud_google_drive_list_view);
        list.setEmptyView(findViewById(R.id.empty));
        list.setOnItemClickListener(this);
        progressBar = findViewById(R.id.cloud_progress_bar);

        // The token produced by sign-in is picked up in onResume once this screen is back in
        // front.
        if (getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE).getString(KEY_ACCESS_TOKEN, "").isEmpty()) {
            Auth.startOAuth2Authentication(this, getPackageName());
        }
    }

    /** Once signed in (the token stored, or just handed out by the sign-in), lists currentPath. */
    @Override
    protected void onResume() {
        super.onResume();
        if (client != null) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        // The token from the last sign-in is saved only when none is stored yet. commit writes it
        // before the client reads it back below.
        if (prefs.getString(KEY_ACCESS_TOKEN, "").isEmpty() && Auth.getOAuth2Token() != null) {
            prefs.edit().putString(KEY_ACCESS_TOKEN, Auth.getOAuth2Token()).commit();
        }
        // Without a token nothing is listed and client stays null, so the next resume tries again.
        if (prefs.getString(KEY_ACCESS_TOKEN, "").isEmpty()) {
            return;
        }
        String server = prefs.getString(KEY_SERVER_URL, "");
        DbxRequestConfig config = server.isEmpty() ? new DbxRequestConfig(getPackageName())
                : DbxRequestConfig.newBuilder(getPackageName()).withHttpRequestor(
                        new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
                            @Override
                            protected HttpURLConnection prepRequest(String url, Iterable<Header> headers,
                                    boolean streaming) throws IOException {
                                // https://<api or content host>/2/... -> <server>/2/...
                                return super.prepRequest(server + url.substring(url.indexOf('/', 8)), headers, streaming);
                            }
                        }).build();
        client = new DbxClientV2(config, prefs.getString(KEY_ACCESS_TOKEN, ""));

        new Thread(() -> {
            try {
                // The v2 API names the root with an empty path, so "/" is mapped to "".
                ListFolderResult result = client.files().listFolder("/".equals(currentPath) ? "" : currentPath);
                List<Metadata> items = new ArrayList<Metadata>(result.getEntries());
                // A listing can arrive in pages. Each listFolderContinue call passes the previous
                // cursor, and every entry is collected before sorting.
                while (result.getHasMore()) {
                    result = client.files().listFolderContinue(result.getCursor());
                    items.addAll(result.getEntries());
                }
                // Folders sort before files, then names compare ignoring case: a folder "Z" with
                // files "b.pdf" and "A.png" comes out as Z, A.png, b.pdf.
                Collections.sort(items, (a, b) -> (a instanceof FolderMetadata) != (b instanceof FolderMetadata)
                        ? (a instanceof FolderMetadata ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.INVISIBLE);
                    list.setAdapter(new FileAdapter(items));
                });
            } catch (Exception e) {
                logger.error("listFolder " + currentPath, e);
                // true because a failed listing leaves nothing to show, so the error dialog closes
                // the screen.
                runOnUiThread(() -> showError(true));
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a progress dialog from outliving the screen when it is destroyed
        // during a transfer.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The icon also serves as the item type for getView and onItemClick. Extensions are compared
     * lower-cased, so "SCAN.PDF" counts as a PDF and "photo.JPEG" as a JPEG, and anything else is
     * unsupported.
     */
    private static int iconOf(Metadata m) {
        if (m instanceof FolderMetadata) {
            return R.drawable.cloud_dir_icon;
        }
        String name = m.getName().toLowerCase(Locale.ROOT);
        return name.endsWith(".pdf") ? R.drawable.cloud_pdf_icon : name.endsWith(".png") ? R.drawable.cloud_png_icon
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? R.drawable.cloud_jpg_icon
                : R.drawable.cloud_unsupport_icon;
    }

    class FileAdapter extends ArrayAdapter<Metadata> {
        FileAdapter(List<Metadata> items) {
            super(DropboxActivity.this, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Metadata m = getItem(position);
            View view = getLayoutInflater().inflate(R.layout.cloud_list_item, null);
            view.setBackgroundResource(R.drawable.list_item_selector);
            int icon = iconOf(m);
            view.findViewById(R.id.home_list_icon).setBackgroundResource(icon);
            TextView title = (TextView)view.findViewById(R.id.home_list_title);
            title.setText(m.getName());
            // Unsupported files are greyed out, and only folders show the arrow.
            if (icon == R.drawable.cloud_unsupport_icon) {
                title.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
            ((ImageView)view.findViewById(R.id.home_list_next)).setVisibility(
                    icon == R.drawable.cloud_dir_icon ? View.VISIBLE : View.INVISIBLE);
            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Metadata m = (Metadata)parent.getItemAtPosition(position);
        int icon = iconOf(m);
        if (icon == R.drawable.cloud_dir_icon) {
            // The copied intent carries the caller mode and upload path over; only currentPath is
            // replaced. onActivityResult does not check the request code 0.
            startActivityForResult(new Intent(getIntent()).putExtra("currentPath", m.getPathLower()), 0);
        } else if (icon != R.drawable.cloud_unsupport_icon
                && CloudActivity.CLOUD_FROM_ACTIVITY_HOME.equalsIgnoreCase(fromActivity)) {
            // Downloads happen only from home. In upload mode a tap on a file does nothing, and so
            // does a tap on an unsupported file.
            File dir = new File(Const.CLOUD_FILE_DOWNLOAD_PATH);
            dir.mkdirs();
            // The file keeps its Dropbox name with each backslash turned into an underscore, and
            // it overwrites an earlier download of the same name.
            File file = new File(dir, m.getName().replace('\\', '_'));
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(R.string.CLOUD_FILE_DOWNLOADING_DIALOG_TITLE);
            progressDialog.setMessage(m.getName());
            // The bar's maximum is the size in bytes, the same unit as the running byte count the
            // download listener passes to setProgress.
            progressDialog.setMax((int)((FileMetadata)m).getSize());
            progressDialog.show();
            new Thread(() -> {
                try (OutputStream os = new FileOutputStream(file)) {
                    client.files().download(m.getPathLower()).download(os, n -> progressDialog.setProgress((int)n));
                    // The icon chosen before the download decides the print path.
                    runOnUiThread(() -> onDownloaded(file.getPath(), icon == R.drawable.cloud_pdf_icon));
                } catch (Exception e) {
                    logger.error("download " + m.getPathLower(), e);
                    runOnUiThread(() -> showError(false));
                }
            }).start();
        }
    }

    private void onDownloaded(String path, boolean pdf) {
        progressDialog.dismiss();
        if (pdf) {
            // DocumentPrintActivity opens only from the task's success listener, with the file as
            // "documentPath".
            PDFAuthTask task = new PDFAuthTask(path, this);
            task.setSucceedListener(() -> startActivity(new Intent(this, DocumentPrintActivity.class)
                    .putExtra("documentPath", path)));
            task.start();
        } else {
            // Images go to the photo preview as a one-item "selectImageId" list, with
            // "FromActivity" set to 2.
            ArrayList<String> selectList = new ArrayList<String>();
            selectList.add(path);
            startActivity(new Intent(this, PhotoPreviewActivity.class).putExtra("FromActivity", 2)
                    .putStringArrayListExtra("selectImageId", selectList));
        }
    }

    /** Uploads the scan into the folder on screen; on success every Dropbox screen closes. */
    @Override
    public void onClick(View v) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getText(R.string.CLOUD_FILE_UPLOADING));
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(() -> {
            File file = new File(uploadFilePath);
            try (InputStream in = new FileInputStream(file)) {
                // The target is the folder on screen: "/" plus "scan.pdf" gives "/scan.pdf", and
                // "/docs" gives "/docs/scan.pdf". Autorename makes Dropbox choose a new name
                // instead of failing when the name is taken.
                client.files().uploadBuilder((currentPath.endsWith("/") ? currentPath : currentPath + "/") + file.getName())
                        .withAutorename(true).uploadAndFinish(in);
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    // RESULT_OK also makes each parent Dropbox screen finish in onActivityResult,
                    // so the whole chain closes back to the caller.
                    setResult(RESULT_OK);
                    finish();
                });
            } catch (Exception e) {
                logger.error("upload " + uploadFilePath, e);
                runOnUiThread(() -> showError(false));
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a child's success is passed up the chain. A cancel or back press leaves this screen
        // open.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /** Shows the connection error; after a failed listing its OK closes the screen. */
    private void showError(boolean finishOnOk) {
        // No dialog is shown once the screen is finishing, since its window may already be gone.
        if (isFinishing()) {
            return;
        }
        progressBar.setVisibility(View.INVISIBLE);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // After a failed listing the dialog cannot be cancelled, so OK is the only way out and it
        // closes the screen. After a failed transfer the dialog can be cancelled and the screen
        // stays open.
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.GOOGLE_DRIVE_ERROR_HTTP).setCancelable(!finishOnOk)
                .setPositiveButton(R.string.BTN_OK, (dialog, which) -> {
                    if (finishOnOk) {
                        finish();
                    }
                }).show();
    }
}
