/*
 * Lets a user sign in with a Google account, browse Google Drive folders in a list, and either
 * download a JPEG, PNG or PDF file to preview or print it, or upload a local file into the folder
 * being shown. Listing, downloading and uploading each run on a new background thread. Each thread
 * reports through its handler, which calls the matching listener method here to update the list,
 * progress bar, dialogs and sign-in/out button. A stack of folder ids, pushed whenever a listing
 * arrives, records the browsing path and supplies both the back-key target and the upload folder.
 * The chosen account name is kept in shared preferences, so later launches go straight to listing
 * the root folder. An intent extra naming the calling screen decides whether file clicks download
 * or the upload bar appears.
 */
package com.velralio.smartprint.activity;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.AndroidUtils;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.velralio.smartprint.R;
import com.velralio.smartprint.cloud.DriveCloudFile;
import com.velralio.smartprint.cloud.DriveCloudFileList;
import com.velralio.smartprint.cloud.DriveDownloadHandler;
import com.velralio.smartprint.cloud.DriveDownloadListener;
import com.velralio.smartprint.cloud.DriveDownloadThread;
import com.velralio.smartprint.cloud.DriveRetrieveHandler;
import com.velralio.smartprint.cloud.DriveRetrieveListener;
import com.velralio.smartprint.cloud.DriveRetrieveThread;
import com.velralio.smartprint.cloud.DriveUploadHandler;
import com.velralio.smartprint.cloud.DriveUploadListener;
import com.velralio.smartprint.cloud.DriveUploadThread;
import com.velralio.smartprint.pdf.PDFAuthTask;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the listener for all three background thread kinds as well as for clicks on the button,
 * the upload button and the list rows, so every UI change after a thread starts happens in one of
 * its callbacks.
 */
public class GoogleDriveActivity extends BaseActivity implements View.OnClickListener, DriveRetrieveListener,
        AdapterView.OnItemClickListener, DriveDownloadListener, DriveUploadListener {

    /**
     * Items with this MIME type get the folder icon and the next arrow, and a click on one starts
     * a new listing instead of a download.
     */
    public static final String DRIVE_FILE_MIMETYPE_FOLDER = "application/vnd.google-apps.folder";

    /**
     * This type and the two image types below are the only ones given their own icon and the only
     * ones a click will download; every comparison ignores case, and any other type is drawn
     * greyed out with the unsupported icon.
     */
    public static final String DRIVE_FILE_MIMETYPE_PDF = "application/pdf";

    public static final String DRIVE_FILE_MIMETYPE_IMAGE = "image/jpeg";

    public static final String DRIVE_FILE_MIMETYPE_PNG = "image/png";

    private static final Logger logger = LoggerFactory.getLogger(GoogleDriveActivity.class);

    /**
     * Request codes that onActivityResult switches on: the first marks the account picker's
     * result, the second the result of the consent screen launched from requestAuth.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1;
    static final int REQUEST_AUTHORIZATION = 2;

    /**
     * Drive API alias for the top-level folder; every sign-in, stored-account start and successful
     * authorization begins listing here.
     */
    static final String ROOT_FOLDER_ID = "root";

    // the files list is empty
    TextView emptyTextView;

    // view
    TextView mTitle;
    /**
     * Its label doubles as sign-in state: onClick compares the text with the sign-in and sign-out
     * strings to choose an action. While it is disabled and the progress bar is visible, onKeyDown
     * treats a listing as still running.
     */
    Button mSignInout;
    ListView list;
    ProgressBar mProgressBar;
    Button uploadButton;

    private GoogleAccountCredential credential;
    /**
     * Static, so it is shared by all instances; it is rebuilt from the credential on each
     * stored-account start, picker result and authorization result, and each thread receives the
     * instance current when it is started.
     */
    private static Drive service;
    private ProgressDialog mProgressDialog;
    /**
     * The top element belongs to the listing on screen, pushed by fillData from the listing's
     * getParent value. The back key pops it and sign-out clears it. An empty stack means no
     * listing has loaded, so the upload button does nothing.
     */
    private Stack<String> folderIdStack = new Stack<String>();

    private SharedPreferences mSharedPreferences;
    private String preferenceName = "GoogleDrive";
    private String googleAccountNameKey = "google_account_name";
    /**
     * Default handed back when the key is missing; onCreate treats a stored name equal to it
     * (ignoring case) as no account and opens the account picker.
     */
    private String emptyGoogleAccountName = "";

    /**
     * Created fresh by onUploading and dismissed by onUploaded or onUploadFailed; onDestroy also
     * dismisses it if it is still showing.
     */
    private ProgressDialog uploadingDialog;
    private AlertDialog uploadStatusDialog;

    /**
     * Built once in onCreate with this activity as listener and passed to every thread of the
     * matching kind, so all callbacks land on the methods below.
     */
    private DriveRetrieveHandler retrieveHandler;
    private DriveDownloadHandler downloadHandler;
    private DriveUploadHandler uploadHandler;

    /**
     * Show the screen that displays the activity from the activity.
     * HomeActivity or the other
     */
    private String fromActivity = null;

    /**
     * Show the path to upload file.
     */
    private String uploadFilePath = null;

    /**
     * Shown only when the consent screen cannot be started and Play Services reports a problem;
     * its OK button also closes the activity.
     */
    private AlertDialog errorDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.trace("onCreate(Bundle) - start");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_google_drive_layout);
        // Puts the custom title layout in place and fills in the Drive title through initView.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.cloud_custom_title);

        // get the show the screen that displays the activity from the activity.
        fromActivity = getIntent().getStringExtra("cloud_from_activity_key");

        // get the path to upload file
        if (!"HomeActivity".equalsIgnoreCase(fromActivity)) {
            // Only non-home callers supply a local file; its path is what the upload button sends
            // to the current folder.
            uploadFilePath = getIntent().getStringExtra("cloud_save_local_path_string_key");
        }

        // Must follow the read of fromActivity, because initView uses it to decide whether the
        // upload bar is shown and wired.
        initView();

        retrieveHandler = new DriveRetrieveHandler(this);
        downloadHandler = new DriveDownloadHandler(this);
        uploadHandler = new DriveUploadHandler(this);

        // Check whether the account name locally stored.
        mSharedPreferences = getSharedPreferences(preferenceName, MODE_PRIVATE);
        // Requests the full Drive scope, so the one credential covers listing, downloading and
        // uploading.
        Collection<String> scopes = new ArrayList<String>();
        scopes.add(DriveScopes.DRIVE);
        credential = GoogleAccountCredential.usingOAuth2(this, scopes);

        // No stored account: clear the list, show the progress bar and open the account picker,
        // whose result continues in onActivityResult.
        if (emptyGoogleAccountName.equalsIgnoreCase(retrieveAccountName())) {
            // There is no a account locally. Sign in.
            list.setAdapter(null);
            mSignInout.setText(R.string.CLOUD_SIGN_IN);
            list.setAdapter(null);
            emptyTextView.setText("");
            mProgressBar.setVisibility(View.VISIBLE);
            doAuthorization();
        } else {
            list.setAdapter(null);
            emptyTextView.setText("");
            mProgressBar.setVisibility(View.VISIBLE);
            mSignInout.setText(R.string.CLOUD_SIGN_OUT);

            // A stored account skips the picker; the Drive client is built for that account and
            // the root listing starts at once. If consent is still needed, the thread reports it
            // through requestAuth.
            credential.setSelectedAccountName(retrieveAccountName());
            service = getDriveService(credential);

            // Disable the Sign out button.
            mSignInout.setEnabled(false);
            // start the request thread.
            (new DriveRetrieveThread(retrieveHandler, service, ROOT_FOLDER_ID)).start();
        }

        logger.trace("onCreate(Bundle) - end");
    }

    /**
     * A dialog still showing when the activity goes away would outlive its window, so each one
     * that exists and is showing is dismissed here. mProgressDialog stays null until the first
     * download.
     */
    @Override
    protected void onDestroy() {
        logger.trace("onDestroy() - start");
        super.onDestroy();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (uploadingDialog != null && uploadingDialog.isShowing()) {
            uploadingDialog.dismiss();
        }
        if (uploadStatusDialog != null && uploadStatusDialog.isShowing()) {
            uploadStatusDialog.dismiss();
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        logger.trace("onDestroy() - end");
    }

    /**
     * initialize the view
     */
    private void initView() {
        // Looks up the views and wires the listeners; onCreate relies on every field set here
        // before it touches the list, button or progress bar.
        logger.trace("initView() - start");
        mTitle = (TextView)findViewById(R.id.cloud_title_view);
        mTitle.setText(R.string.CLOUD_GOOGLE_DRIVE);

        mSignInout = (Button)findViewById(R.id.btn_sign_in_out);
        mSignInout.setVisibility(View.VISIBLE);
        mSignInout.setOnClickListener(this);

        list = (ListView)findViewById(R.id.cloud_google_drive_list_view);
        emptyTextView = (TextView)findViewById(R.id.empty);
        // The list shows emptyTextView in its place whenever the adapter is null or has no rows.
        list.setEmptyView(emptyTextView);
        list.setOnItemClickListener(this);

        // Set the upload button only when it is different from home activity.
        LinearLayout saveLayout = (LinearLayout)findViewById(R.id.scan_save_layout);
        uploadButton = (Button)findViewById(R.id.cloud_google_drive_upload_button);
        // Only non-home callers see the upload bar, and only then is the upload button given a
        // listener.
        if (!"HomeActivity".equalsIgnoreCase(fromActivity)) {
            saveLayout.setVisibility(View.VISIBLE);
            uploadButton.setOnClickListener(this);
        }

        mProgressBar = (ProgressBar)findViewById(R.id.cloud_progress_bar);
        // Kept hidden until a listing, sign-in or download starts.
        mProgressBar.setVisibility(View.INVISIBLE);

        logger.trace("initView() - end");
    }

    /**
     * @return the string of the account name
     */
    private String retrieveAccountName() {
        logger.trace("retrieveAccountName() - start");
        // Returns the default value when no account was ever stored or after sign-out cleared the
        // file.
        String returnString = mSharedPreferences.getString(googleAccountNameKey, emptyGoogleAccountName);
        logger.trace("retrieveAccountName() - end");
        return returnString;
    }

    /**
     * @param accountName put the accountname into the sharedpreference.
     */
    private void storeAccountName(String accountName) {
        logger.trace("storeAccountName(String) - start");
        // commit writes the preference before returning, so the name is on disk before the listing
        // thread starts.
        mSharedPreferences.edit().putString(googleAccountNameKey, accountName).commit();
        logger.trace("storeAccountName(String) - end");
    }

    /**
     * clear the account name in the shared preference.
     */
    private void clearAccountName() {
        logger.trace("clearAccountName() - start");
        // clear removes every key in this preference file, not only the account name, so any later
        // key added here is wiped at sign-out as well.
        mSharedPreferences.edit().clear().commit();
        logger.trace("clearAccountName() - end");
    }

    /**
     * request authorization
     */
    private void doAuthorization() {
        logger.trace("doAuthorization() - start");
        List<String> scopes = new ArrayList<String>();
        scopes.add(DriveScopes.DRIVE);

        try {
            // The picker's answer comes back to onActivityResult under REQUEST_ACCOUNT_PICKER; if
            // no activity can handle the intent, the failure is only logged.
            startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        } catch (ActivityNotFoundException e) {
            logger.warn("doAuthorization()", e);
        }
        logger.trace("doAuthorization() - end");
    }

    @Override
    public void onDownloading(int fileSize) {
        logger.trace("onDownloading(int) - start");
        // When the file is downloading. The process bar begins to progress.
        mProgressDialog.setMax(fileSize);
        logger.trace("onDownloading(int) - end");
    }

    @Override
    public void onProgressChanged(int downloadSize) {
        logger.trace("onProgressChanged(int) - start");
        mProgressDialog.setProgress(downloadSize);
        logger.trace("onProgressChanged(int) - end");
    }

    @Override
    public void onDownloaded(final String filePath) {
        logger.trace("onDownloaded(String) - start");

        mProgressBar.setVisibility(View.INVISIBLE);
        list.setEnabled(true);
        mSignInout.setEnabled(true);

        String extName = filePath.substring(filePath.length() - 3);
        if ("PDF".equalsIgnoreCase(extName)) {
            mProgressDialog.dismiss();

            // The print screen opens only when the task calls onFinished, so a PDF the task does
            // not finish on is not passed on.
            PDFAuthTask task = new PDFAuthTask(filePath, this);
            task.setSucceedListener(new PDFAuthTask.PDFAuthListener() {
                @Override
                public void onFinished() {
                    startDocumentPrintActivity(filePath);
                }
            });
            task.start();
        } else {
            // The preview screen gets the FromActivity marker and a one-item list holding the
            // downloaded path under selectImageId.
            Intent intent = new Intent(this, PhotoPreviewActivity.class);
            Bundle bundle = new Bundle();
            // Set the activity from where main activty is started.
            bundle.putInt("FromActivity", 2);

            ArrayList<String> selectList = new ArrayList<String>();
            selectList.add(filePath);
            bundle.putStringArrayList("selectImageId", selectList);

            intent.putExtras(bundle);

            mProgressDialog.dismiss();
            startActivity(intent);
        }
        logger.trace("onDownloaded(String) - end");
    }

    /**
     * Opens the document print screen with the downloaded PDF path under the documentPath key.
     */
    private void startDocumentPrintActivity(String pdfPath) {
        logger.trace("startDocumentPrintActivity(File) - start");
        Intent i = new Intent();
        Bundle bundle = new Bundle();
        i.setClass(this, DocumentPrintActivity.class);
        bundle.putString("documentPath", pdfPath);
        i.putExtras(bundle);
        startActivity(i);
        logger.trace("startDocumentPrintActivity(File) - end");
    }

    @Override
    public void onDownloadFailed(int reason) {
        logger.trace("onDownloadFailed(int) - start");

        mProgressBar.setVisibility(View.INVISIBLE);
        list.setEnabled(true);
        mSignInout.setEnabled(true);

        // Show the Error message.
        switch (reason) {
            case DriveDownloadHandler.MSG_WHAT_FAILED_HTTP: {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Dialog busyDialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.GOOGLE_DRIVE_ERROR_HTTP)
                        .setPositiveButton(getResources()
                                .getString(R.string.BTN_OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");
                                dialog.dismiss();
                                logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
                            }
                        }).create();
                busyDialog.show();
                break;
            }

            case DriveDownloadHandler.MSG_WHAT_FAILED_SDCARD: {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Dialog busyDialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.GOOGLE_DRIVE_ERROR_HTTP)
                        .setPositiveButton(getResources()
                                .getString(R.string.BTN_OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");
                                dialog.dismiss();
                                logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
                            }
                        }).create();
                busyDialog.show();
                break;
            }
        }

        logger.trace("onDownloadFailed(int) - end");
    }

    @Override
    public void onUploading() {
        logger.trace("onUploading() - start");
        uploadingDialog = new ProgressDialog(this);
        uploadingDialog.setMessage(getText(R.string.CLOUD_FILE_UPLOADING));
        uploadingDialog.setCancelable(false);
        uploadingDialog.show();
        logger.trace("onUploading() - end");
    }

    @Override
    public void onUploaded() {
        logger.trace("onUploaded() - start");
        if (uploadingDialog != null && uploadingDialog.isShowing()) {
            uploadingDialog.dismiss();
            uploadingDialog = null;
        }

        // Finish the current activity.
        finish();
        logger.trace("onUploaded() - end");
    }

    @Override
    public void onUploadFailed(int reason) {
        logger.trace("onUploadFailed(int) - start");
        uploadingDialog.dismiss();
        uploadStatusDialog = new AlertDialog.Builder(this).create();

        // Report the error collection to the user.
        uploadStatusDialog.setMessage(getText(R.string.GOOGLE_DRIVE_ERROR_HTTP));

        uploadStatusDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
                .getString(R.string.BTN_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");
                dialog.dismiss();
                logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
            }
        });

        uploadStatusDialog.setCancelable(false);
        uploadStatusDialog.show();
        logger.trace("onUploadFailed(int) - end");
    }

    @Override
    public void onRetrieveBegining() {
        logger.trace("onRetrieveBegining() - start");
        emptyTextView.setVisibility(View.VISIBLE);
        logger.trace("onRetrieveBegining() - end");
    }

    @Override
    public void fillData(DriveCloudFileList cloudFileList) {
        logger.trace("fillData(DriveCloudFileList) - start");
        // push the current directory id.
        folderIdStack.push(cloudFileList.getParent());

        // fill the file list to ListView,display current directory files
        mProgressBar.setVisibility(View.INVISIBLE);
        // An empty folder gets no adapter, and its empty view is hidden rather than shown.
        if (cloudFileList.getFileList().isEmpty()) {
            list.setAdapter(null);
            emptyTextView.setVisibility(View.INVISIBLE);
        } else {
            list.setAdapter(new MyListAdapter(cloudFileList));
        }
        mSignInout.setText(R.string.CLOUD_SIGN_OUT);
        mSignInout.setEnabled(true);
        logger.trace("fillData(DriveCloudFileList) - end");
    }

    @Override
    public void requestAuth(Intent intent) {
        logger.trace("requestAuth(Intent) - start");
        try {
            startActivityForResult(intent, REQUEST_AUTHORIZATION);
        } catch (ActivityNotFoundException e) {
            logger.warn("requestAuth(Intent)", e);
            int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(GoogleDriveActivity.this);
            CharSequence errMessage = null;
            switch (errorCode) {
                // Play Services being available means the launch failed for another reason; this
                // is only logged and no dialog appears.
                case ConnectionResult.SUCCESS:
                    logger.info("Google Play Services is availlable but failed during authorization");
                    break;
                case ConnectionResult.SERVICE_MISSING:
                    errMessage = getResources().getText(
                            R.string.common_google_play_services_install_text_phone);
                    logger.error("SERVICE_MISSING");
                    break;
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    errMessage = getResources().getText(R.string.common_google_play_services_update_text);
                    logger.error("SERVICE_VERSION_UPDATE_REQUIRED");
                    break;
                case ConnectionResult.SERVICE_DISABLED:
                    errMessage = getResources().getText(R.string.common_google_play_services_enable_text);
                    logger.error("SERVICE_DISABLED");
                    break;
                case ConnectionResult.SERVICE_INVALID:
                    errMessage = getResources().getText(
                            R.string.common_google_play_services_unsupported_text);
                    logger.error("SERVICE_INVALID");
                    break;
                default:
                    errMessage = getResources().getText(
                            R.string.common_google_play_services_unknown_issue);
                    logger.error("unknown_issue");
                    break;
            }

            // Every status other than SUCCESS leads here; the dialog cannot be cancelled, and its
            // OK button finishes the activity.
            if (ConnectionResult.SUCCESS != errorCode) {
                errorDialog = new AlertDialog.Builder(this).create();

                // Report the error collection to the user.
                errorDialog.setMessage(errMessage);

                errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
                        .getString(R.string.BTN_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");
                        dialog.dismiss();
                        finish();
                        logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
                    }
                });

                errorDialog.setCancelable(false);
                errorDialog.show();
            }
        }

        logger.trace("requestAuth(Intent) - end");
    }

    @Override
    public void onRetrieveFailed(String folderId) {
        logger.trace("onRetrieveFailed(String) - start");

        String message = getResources().getText(R.string.GOOGLE_DRIVE_ERROR_HTTP).toString();

        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message).setCancelable(false).setPositiveButton(R.string.BTN_OK,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");
                                finish();
                                logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
                            }
                        }).create().show();
        logger.trace("onRetrieveFailed(String) - end");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.trace("onActivityResult(int, int, Intent) - start");
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER: {
                // Requires both an OK result and extras before reading the account name.
                if (RESULT_OK == resultCode && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    System.out.println("accoutnName = " + accountName);
                    // Sign in when receiving the result. Store the
                    // account name.
                    storeAccountName(accountName);

                    if (accountName != null) {
                        credential.setSelectedAccountName(accountName);
                        service = getDriveService(credential);
                        // Disable the Sign out button.
                        mSignInout.setEnabled(false);
                        // start the request thread.
                        (new DriveRetrieveThread(retrieveHandler, service, ROOT_FOLDER_ID))
                                .start();
                    }
                }

                // Backing out of the account picker closes this screen rather than leaving an
                // empty list.
                if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
            }
            case REQUEST_AUTHORIZATION: {
                // After consent the same credential is reused, and listing restarts from the root,
                // not from the folder whose listing asked for consent.
                if (resultCode == RESULT_OK) {
                    service = getDriveService(credential);
                    // Disable the Sign out button.
                    mSignInout.setEnabled(false);
                    // start the request thread.
                    (new DriveRetrieveThread(retrieveHandler, service, ROOT_FOLDER_ID)).start();
                }

                break;
            }
            default:
                break;
        }
        logger.trace("onActivityResult(int, int, Intent) - end");
    }

    private Drive getDriveService(GoogleAccountCredential credential) {
        // The API root comes from the smartprint.drive.url system property when set, and otherwise
        // from the library default, so requests can be pointed at another endpoint without code
        // changes.
        logger.trace("getDriveService(GoogleAccountCredential) - start");
        Drive returnDrive = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                new GsonFactory(), credential).setRootUrl(System.getProperty("smartprint.drive.url", Drive.DEFAULT_ROOT_URL)).build();
        logger.trace("getDriveService(GoogleAccountCredential) - end");
        return returnDrive;
    }

    private HttpTransport getCompatibleTransport() {
        logger.trace("getCompatibleTransport() - start");
        // set proxy
        String host = new String("10.6.248.80");
        int port = 8080;

        SocketAddress sa = new InetSocketAddress(host, port);
        Proxy proxy = new Proxy(Proxy.Type.HTTP, sa);

        HttpTransport transport = AndroidUtils.isMinimumSdkLevel(9) ? new NetHttpTransport.Builder()
                .setProxy(proxy).build() : new ApacheHttpTransport();
        logger.trace("getCompatibleTransport() - end");
        return transport;
    }

    @Override
    public void onClick(View v) {
        // Handles the sign-in/out button and the upload button; the first acts on the button's
        // current label, not on a separate flag.
        logger.trace("onClick(View) - start");
        switch (v.getId()) {
            // Listener to the click of the sign in/out button.
            case R.id.btn_sign_in_out: {
                Button btnSignInOut = (Button)v;

                String strSignIn = getResources().getText(R.string.CLOUD_SIGN_IN).toString();
                String strSignOut = getResources().getText(R.string.CLOUD_SIGN_OUT).toString();
                String btnText = btnSignInOut.getText().toString();

                // Label comparison ignores case. Sign-in clears the list, shows the progress bar
                // and opens the account picker.
                if (strSignIn.equalsIgnoreCase(btnText)) {
                    // Clear the listview.
                    list.setAdapter(null);

                    emptyTextView.setText("");
                    mProgressBar.setVisibility(View.VISIBLE);
                    doAuthorization();
                } else if (strSignOut.equalsIgnoreCase(btnText)) {
                    // Sign out:
                    // Clear the account name locally.
                    clearAccountName();

                    // Clear the listview.
                    list.setAdapter(null);

                    // After signing out. Change the button name to Sign in.
                    btnSignInOut.setText(strSignIn);

                    folderIdStack.clear();
                }
                break;
            }
            // Sends the caller's file to the folder on top of the stack, which is the one on
            // screen.
            case R.id.cloud_google_drive_upload_button: {
                // No folder has been loaded yet (e.g. after signing out).
                if (!folderIdStack.isEmpty()) {
                    (new DriveUploadThread(uploadHandler, service, folderIdStack.lastElement(), uploadFilePath))
                            .start();
                }
                break;
            }
        }

        logger.trace("onClick(View) - end");
    }

    /**
     * Listener to the click event of the back button. Back to the previous level of menu.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        logger.trace("onKeyDown(int, KeyEvent) - start");
        boolean returnboolean;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A visible progress bar with a disabled button means a retrieve is running. The key
            // is swallowed so a second pop cannot happen before fillData pushes the pending
            // folder.
            if (mProgressBar.getVisibility() == View.VISIBLE && !mSignInout.isEnabled()) {
                // Do nothing if the progress bar is showing. It means a thread is processing to
                // refresh the list view.
                returnboolean = true;
                logger.trace("onKeyDown(int, KeyEvent) - end");
                return returnboolean;
            } else if (!folderIdStack.isEmpty()) {
                // Get the current folder id.
                String s = folderIdStack.pop();

                // if the current is not root. back to the previous directory.
                if (!folderIdStack.isEmpty()) {
                    String folderId = folderIdStack.pop();
                    list.setAdapter(null);
                    emptyTextView.setText("");
                    mProgressBar.setVisibility(View.VISIBLE);

                    // Disable the Sign out button.
                    mSignInout.setEnabled(false);

                    (new DriveRetrieveThread(retrieveHandler, service, folderId)).start();
                    returnboolean = true;
                    logger.trace("onKeyDown(int, KeyEvent) - end");
                    return returnboolean;
                } else {
                    // The root was just popped, so the stack is empty when the default back
                    // handling runs.
                    returnboolean = super.onKeyDown(keyCode, event);
                    logger.trace("onKeyDown(int, KeyEvent) - end");
                    return returnboolean;
                }
            } else {
                returnboolean = super.onKeyDown(keyCode, event);
                logger.trace("onKeyDown(int, KeyEvent) - end");
                return returnboolean;
            }
        } else {
            returnboolean = super.onKeyDown(keyCode, event);
            logger.trace("onKeyDown(int, KeyEvent) - end");
            return returnboolean;
        }
    }

    /**
     * 
     * CustomAdapter
     * 
     */
    class MyListAdapter extends BaseAdapter {
        int item = 0;
        DriveCloudFileList cloudFileList;

        public MyListAdapter(DriveCloudFileList cloudFileList) {
            super();
            this.cloudFileList = cloudFileList;
        }

        @Override
        public int getCount() {
            logger.trace("getCount() - start");
            int returnint = cloudFileList.getFileList().size();
            logger.trace("getCount() - end");
            return returnint;
        }

        @Override
        public Object getItem(int position) {
            logger.trace("getItem(int) - start");
            Object returnObject = cloudFileList.getFileList().get(position);
            logger.trace("getItem(int) - end");
            return returnObject;
        }

        @Override
        public long getItemId(int position) {
            logger.trace("getItemId(int) - start");
            logger.trace("getItemId(int) - end");
            // Rows have no ids of their own, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            logger.trace("getView(int, View, ViewGroup) - start");
            DriveCloudFile cloudFile = (DriveCloudFile)cloudFileList.getFileList().get(position);

            // A new row layout is inflated on every call.
            View view = getLayoutInflater().inflate(R.layout.cloud_list_item, null);
            view.setBackgroundResource(R.drawable.list_item_selector);

            // icon:
            ImageView icon = (ImageView)view.findViewById(R.id.home_list_icon);
            TextView title = (TextView)view.findViewById(R.id.home_list_title);
            int iconId;
            String mimeType = cloudFile.getMimeType();
            // Picks the icon from the MIME type, ignoring case; unrecognized types also get grey
            // title text to mark them as not openable.
            if (DRIVE_FILE_MIMETYPE_FOLDER.equalsIgnoreCase(mimeType)) {
                iconId = R.drawable.cloud_dir_icon;
            } else if (DRIVE_FILE_MIMETYPE_IMAGE.equalsIgnoreCase(mimeType)) {
                iconId = R.drawable.cloud_jpg_icon;
            } else if (DRIVE_FILE_MIMETYPE_PDF.equalsIgnoreCase(mimeType)) {
                iconId = R.drawable.cloud_pdf_icon;
            } else if (DRIVE_FILE_MIMETYPE_PNG.equalsIgnoreCase(mimeType)) {
                iconId = R.drawable.cloud_png_icon;
            } else {
                iconId = R.drawable.cloud_unsupport_icon;
                title.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
            icon.setBackgroundResource(iconId);

            // title
            title.setText(cloudFile.getTitle());
            ImageView nextIcon = (ImageView)view.findViewById(R.id.home_list_next);

            // next
            if (DRIVE_FILE_MIMETYPE_FOLDER.equalsIgnoreCase(mimeType)) {
                nextIcon.setVisibility(View.VISIBLE);
            }

            logger.trace("getView(int, View, ViewGroup) - end");
            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        logger.trace("onItemClick(AdapterView<?>, View, int, long) - start");
        DriveCloudFile mDriveCloudFile = (DriveCloudFile)parent.getItemAtPosition(position);

        String fileType = mDriveCloudFile.getMimeType();
        String fileId = mDriveCloudFile.getFileId();

        logger.info("filetype" + fileType);
        logger.info("fileId" + fileId);

        if (DRIVE_FILE_MIMETYPE_FOLDER.equalsIgnoreCase(fileType)) {
            // If the selected item is a folder:
            // Clear the current list.
            list.setAdapter(null);
            emptyTextView.setText("");
            // Show the progress bar.
            mProgressBar.setVisibility(View.VISIBLE);
            // Disable the Sign out button
            mSignInout.setEnabled(false);

            // Start the thread.
            (new DriveRetrieveThread(retrieveHandler, service, fileId)).start();
        } else if (DRIVE_FILE_MIMETYPE_IMAGE.equalsIgnoreCase(fileType)
                || DRIVE_FILE_MIMETYPE_PDF.equalsIgnoreCase(fileType)
                || DRIVE_FILE_MIMETYPE_PNG.equalsIgnoreCase(fileType)) {
            if ("HomeActivity".equalsIgnoreCase(fromActivity)) {
                // If the activity is started from the HomeActivity.Start the
                // download task when the item is a file.
                // Disbale the listview and sign out button
                list.setEnabled(false);
                mSignInout.setEnabled(false);

                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setTitle(R.string.CLOUD_FILE_DOWNLOADING_DIALOG_TITLE);
                mProgressDialog.setMessage(mDriveCloudFile.getTitle());
                // Starts with the size from the listing; onDownloading may replace it once the
                // thread reports the actual size.
                mProgressDialog.setMax(mDriveCloudFile.getFileSize());
                mProgressDialog.setProgress(0);
                mProgressDialog.show();

                (new DriveDownloadThread(downloadHandler, service, fileId)).start();
            }
        }
        logger.trace("onItemClick(AdapterView<?>, View, int, long) - end");
    }

}
