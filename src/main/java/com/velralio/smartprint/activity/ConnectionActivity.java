/*
 * Abstract base for screens that connect to a device through an EasyConnectionFlow. A subclass
 * supplies the flow in createFlow and handles success in onConnectionCompleted. startConnection
 * shows a spinner and starts the flow; either callback dismisses the spinner before handing off.
 * On error the network is restored, the code is mapped to a message, and an OK alert finishes the
 * screen. The flow is kept in mConnectionFlow so that cancelConnection and restoreNetwork can
 * reach it later, and the dialog helpers share the mAlert and mProgress fields.
 */
package com.velralio.smartprint.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.velralio.mobilesdk.ConnectionInfo;
import com.velralio.mobilesdk.DeviceConnection;
import com.velralio.smartprint.R;
import com.velralio.smartprint.easyconnection.EasyConnectionFlow;
import com.velralio.smartprint.print.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * デバイス接続に係る基底画面
 */
public abstract class ConnectionActivity extends UpdateDbActivity {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionActivity.class);

    /**
     * Created by showConnecting and reused while it is still showing.
     */
    protected AlertDialog mConnecting;
    protected ProgressDialog mProgress;
    protected AlertDialog mAlert;

    /**
     * Null until startConnection runs, so cancel and restore do nothing before a connection has
     * been started.
     */
    private EasyConnectionFlow mConnectionFlow;

    /**
     * 接続フロー生成の処理
     * @return EasyConnectionFlow
     */
    protected abstract EasyConnectionFlow createFlow();

    /**
     * 接続完了時の処理
     * @param sdkConnection
     *            SDKの接続情報
     * @param device
     *            デバイス情報
     * @param connection
     *            アプリの接続情報
     */
    protected abstract void onConnectionCompleted(ConnectionInfo sdkConnection, DeviceInfo device,
            com.velralio.smartprint.easyconnection.ConnectionInfo connection);

    /**
     * デバイス接続を開始する
     */
    protected void startConnection() {
        // The spinner cannot be cancelled and covers the whole search. It is closed only by one of
        // the two callbacks below.
        showProgressDialog(R.string.PROMPT_SEARCHING);

        // Each call builds a new flow and replaces the reference, so later cancel and restore
        // calls act only on the most recent flow.
        mConnectionFlow = createFlow();
        mConnectionFlow.start(new EasyConnectionFlow.EasyConnectionListener() {
            @Override
            public void complete(ConnectionInfo sdkConnection, DeviceInfo device,
                    com.velralio.smartprint.easyconnection.ConnectionInfo connection) {
                // The spinner is dismissed before the subclass runs, so any dialog the subclass
                // opens is not left under it.
                dismissProgress();

                onConnectionCompleted(sdkConnection, device, connection);
            }
            @Override
            public void error(DeviceConnection.ConnectionErrorCode error) {
                dismissProgress();

                // Error handling is overridable; by default it ends in an alert whose OK finishes
                // the activity.
                onConnectionError(error);
            }
        });
    }

    /**
     * デバイス接続を中止する
     */
    protected void cancelConnection() {
        if (mConnectionFlow != null) {
            mConnectionFlow.cancel();
        }
    }

    /**
     * デバイス接続によりWiFi接続切り替えを行っていた場合に元のWiFi接続へ戻す
     *
     * @param handler WiFi切り替えコールバック
     */
    protected void restoreNetwork(final DeviceConnection.RestoreHandler handler) {
        if (mConnectionFlow != null) {
            mConnectionFlow.restore(handler);
        }
    }

    /**
     * デバイス接続中表示を表示する
     */
    private void showConnecting() {
        // The check stops a second connecting dialog from opening while one is visible.
        if (!isShowing(mConnecting)) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.activity_sample_connection, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(false);

            // Being non-cancelable and ignoring outside touches, the dialog closes only through
            // its cancel button or dismissConnecting.
            mConnecting = builder.setView(layout).create();
            mConnecting.setCanceledOnTouchOutside(false);
            mConnecting.show();

            // キャンセルボタン押下時に接続処理をキャンセルする
            Button cancel = (Button) mConnecting.findViewById(R.id.button_cancel);
            // The button is looked up after show(), on the dialog's own view tree. The null check
            // lets a layout without the button be used without a crash.
            if (cancel != null) {
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is closed before onConnectionCanceled runs, which by default
                        // cancels the flow; subclasses may override that step.
                        dismissConnecting();

                        onConnectionCanceled();
                    }
                });
            }

            logger.info("Showed connecting dialog.");
        }
    }

    /**
     * 接続エラーが発生した際の処理 エラーメッセージを表示後画面遷移します。
     *
     * @param error エラーコード
     */
    protected void onConnectionError(DeviceConnection.ConnectionErrorCode error) {
        // A null handler asks for the original Wi-Fi to be restored without a callback.
        restoreNetwork(null);

        showOkAlert(getErrorMessageId(error), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * デバイス接続がキャンセルされた際の処理
     */
    protected void onConnectionCanceled() {
        cancelConnection();
    }

    /**
     * 「OK」のみのアラートダイアログを表示する
     * @param messageId
     *            messageId
     */
    protected void showOkAlert(int messageId) {
        // With a null listener, OK only closes the dialog.
        showOkAlert(messageId, null);
    }

    /**
     * 「OK」のみのアラートダイアログを表示する
     * @param messageId
     *            messageId
     * @param listener
     *            「OK」のリスナ
     */
    protected void showOkAlert(int messageId, DialogInterface.OnClickListener listener) {
        showOkAlert(getString(messageId), listener);
    }

    /**
     * 「OK」のみのアラートダイアログを表示する
     * @param message
     *            message
     * @param listener
     *            「OK」のリスナ
     */
    protected void showOkAlert(String message, DialogInterface.OnClickListener listener) {
        // Dismissing the previous alert first keeps only one alert showing, and mAlert always
        // points at it.
        dismissAlert();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        mAlert = builder.setMessage(message)
                .setPositiveButton(R.string.BTN_OK, listener)
                .setCancelable(false)
                .create();
        mAlert.setCanceledOnTouchOutside(false);
        mAlert.show();

        logger.info("Showed alert dialog.");
    }

    /**
     * 「OK」「Cancel」のアラートを表示する
     *
     * @param iconId
     *            アイコンID
     * @param titleId
     *            タイトルID
     * @param messageId
     *            メッセージID
     * @param listener
     *            「OK」「Cancel」のリスナ
     */
    protected void showOkCancelAlert(int iconId, int titleId, int messageId,
            DialogInterface.OnClickListener listener) {
        dismissAlert();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        mAlert = builder.setIcon(iconId)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(R.string.BTN_OK, listener)
                .setNegativeButton(R.string.BTN_CANCEL, listener)
                .setCancelable(false)
                .create();
        mAlert.setCanceledOnTouchOutside(false);
        mAlert.show();

        logger.info("Showed alert dialog.");
    }

    /**
     * 「OK」「Cancel」のアラートを表示する
     *
     * @param messageId
     *            メッセージID
     * @param listener
     *            「OK」「Cancel」のリスナ
     */
    protected void showOkCancelAlert(int messageId, DialogInterface.OnClickListener listener) {
        dismissAlert();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        mAlert = builder.setMessage(messageId)
                .setPositiveButton(R.string.BTN_OK, listener)
                .setNegativeButton(R.string.BTN_CANCEL, listener)
                .setCancelable(false)
                .create();
        mAlert.setCanceledOnTouchOutside(false);
        mAlert.show();

        logger.info("Showed alert dialog.");
    }

    /**
     * 進捗ダイアログを表示する
     *
     * @param messageId メッセージID
      */
    protected void showProgressDialog(int messageId) {
        String message = getResources().getString(messageId);

        // A new spinner replaces the reference each time, so dismissProgress closes only the most
        // recently shown one.
        mProgress = new ProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(message);
        mProgress.setCanceledOnTouchOutside(false);
        mProgress.setCancelable(false);
        mProgress.show();

        logger.info("Showed progress dialog.");
    }

    /**
     * 自動的に消えるダイアログを表示する
     * @param messageId
     *            メッセージID
     */
    protected void showAutoCloseDialog(int messageId) {
        // Cancelable means the back key can close it early, while touches outside are ignored.
        final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(messageId)
                .setCancelable(true).create();
        dialog.setCanceledOnTouchOutside(false);

        // The Handler is bound to the calling thread's Looper, so this method must run on a thread
        // that has one, such as the main thread.
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                logger.trace("$Runnable.run() - start");

                dialog.dismiss();

                logger.trace("$Runnable.run() - end");
            }
        };

        dialog.show();
        // The dialog closes after 2000 ms. It is not stored in a field, so only this runnable or
        // the back key closes it.
        handler.postDelayed(r, 2000);
        logger.info("Showed auto close dialog.");
    }

    /**
     * デバイス接続中を非表示にする
     */
    private void dismissConnecting() {
        dismiss(mConnecting);
        logger.info("Dismissed connecting dialog.");
    }

    /**
     * アラートダイアログを非表示にする
     */
    protected void dismissAlert() {
        dismiss(mAlert);
        logger.info("Dismissed alert dialog.");
    }

    /**
     * 進捗ダイアログを非表示にする
     */
    protected void dismissProgress() {
        dismiss(mProgress);
        logger.info("Dismissed progress dialog.");
    }

    /**
     * ダイアログを消す
     *
     * @param dialog ダイアログ
     */
    protected void dismiss(AlertDialog dialog) {
        // Null-safe: a dialog that was never created or is already hidden is skipped.
        if (isShowing(dialog)) {
            dialog.dismiss();
        }
    }

    /**
     * ダイアログが表示中かどうかを取得する
     *
     * @param dialog ダイアログ
     * @return ---------- 戻値 ----------<br>
     *         boolean
     */
    private boolean isShowing(AlertDialog dialog) {
        // A ProgressDialog is also an AlertDialog, so the spinner goes through the same null and
        // showing checks.
        return dialog != null && dialog.isShowing();
    }

    /**
     * エラーに対応したメッセージIDを取得します。
     * @param error エラーコード
     * @return メッセージID
     */
    private int getErrorMessageId(DeviceConnection.ConnectionErrorCode error) {
        // The map is rebuilt on each call from four fixed pairs. For example,
        // SWITCHING_WIFI_FAILED gives R.string.connection_error_messgae.
        Map<DeviceConnection.ConnectionErrorCode, Integer> errorMap = new HashMap<DeviceConnection.ConnectionErrorCode, Integer>() {
            {
                // SDK連携エラーの場合 エラーメッセージを表示
                put(DeviceConnection.ConnectionErrorCode.LOCAL_CONNECTION_FAILED,
                        R.string.error_cannot_connect_invalid_guest_connect_info);
                put(DeviceConnection.ConnectionErrorCode.DEVICE_IP_ADDRESS_CHANGED,
                        R.string.connect_unmatched_serial_number_message);
                put(DeviceConnection.ConnectionErrorCode.NOT_ALLOWED_DIRECT_DEVICE_CONNECT,
                        R.string.error_no_permisson_guest_wifi);
                put(DeviceConnection.ConnectionErrorCode.SWITCHING_WIFI_FAILED,
                        R.string.connection_error_messgae);
            }
        };
        return errorMap.get(error);
    }
}
