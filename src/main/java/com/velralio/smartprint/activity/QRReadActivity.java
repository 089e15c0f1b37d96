/*
 * Reads a printer's details from a QR code through the SDK's QRReader, then either connects to
 * that printer or hands the result back to the NFC settings screen. The next button shows the
 * status view and calls startScan. Its handler stores the device in mDeviceInfo and either returns
 * it to NfcSettingActivity or calls startConnection, after which createFlow builds a QR flow from
 * mDeviceInfo and onConnectionCompleted returns the device. The reader's init and terminate are
 * called by reflection: init on each resume, terminate then init on each configuration change.
 * Scanning stops on pause, and most scan errors end in an alert whose OK finishes the screen.
 */
package com.velralio.smartprint.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velralio.mobilesdk.ConnectionInfo;
import com.velralio.mobilesdk.DeviceConnection;
import com.velralio.mobilesdk.DeviceInfo;
import com.velralio.mobilesdk.DeviceInfoReader;
import com.velralio.mobilesdk.QRActivityInterfaceForInternal;
import com.velralio.mobilesdk.QRReader;
import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;
import com.velralio.smartprint.easyconnection.EasyConnectionFlow;
import com.velralio.smartprint.easyconnection.registration.ConnectionFlow;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * QRコードリード時の動作を指定.
 *
 */
public class QRReadActivity extends ConnectionActivity implements QRActivityInterfaceForInternal {
    /**
     * QRコードリーダー.
     */
    private QRReader mReader;

    /**
     * デバイス情報.
     */
    private DeviceInfo mDeviceInfo;

    /**
     * 呼び出し元Activity名.
     */
    private String mFromClass;

    /*
     * (non-Javadoc)
     *
     * @see com.velralio.mobilesdk.QRActivityInterfaceForInternal#getSurfaceView()
     */
    @Override
    public SurfaceView getSurfaceView() {
        // Returns the surface_view from activity_qr_read; findViewById yields null until
        // setContentView has run in onCreate.
        return (SurfaceView) findViewById(R.id.surface_view);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.velralio.mobilesdk.QRActivityInterfaceForInternal#getLayoutId()
     */
    @Override
    public int getLayoutId() {
        // The same layout is set in onCreate, so every view id looked up in this class must exist
        // in it.
        return R.layout.activity_qr_read;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.velralio.mobilesdk.QRActivityInterfaceForInternal#setQRReader(com.velralio.mobilesdk.QRReader)
     */
    @Override
    public void setQRReader(QRReader qrReader) {
    }

    /*
     * (non-Javadoc)
     *
     * @see com.velralio.mobilesdk.QRActivityInterfaceForInternal#getActivity()
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトルバーを非表示にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());

        // mFromClass is the caller's full class name; it is compared with NfcSettingActivity's
        // getName both here and when a scan completes.
        mFromClass = getIntent().getStringExtra("FromActivityName");
        if (NfcSettingActivity.class.getName().equals(mFromClass)) {
            // NFC設定から遷移してきた場合、 手動設定ボタンを表示する。
            Button settingButton = (Button)findViewById(R.id.btn_manual_setting);
            settingButton.setText(R.string.nfc_write_manual_setting);
            settingButton.setVisibility(View.VISIBLE);
            // Manual setting skips scanning: it shows the status view, opens
            // InputDeviceInfoActivity in MANUAL_INPUT mode as a new screen, and finishes this one
            // without setting a result.
            settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 表示内容を変更する
                    RelativeLayout startLayout = (RelativeLayout) findViewById(R.id.view_first);
                    RelativeLayout statusLayout = (RelativeLayout) findViewById(R.id.view_clumun);
                    startLayout.setVisibility(View.INVISIBLE);
                    statusLayout.setVisibility(View.VISIBLE);
                    //InputDeviceInfo画面へ遷移する。
                    Intent intent = new Intent(getApplicationContext(),
                            InputDeviceInfoActivity.class);
                    intent.putExtra("inputType",
                            InputDeviceInfoActivity.InputType.MANUAL_INPUT.toString());
                    startActivity(intent);
                    finish();
                }
            });
        }

        Button readButton = (Button) findViewById(R.id.next_button);
        // The start view is hidden before scanning; mReader is assigned at the end of onCreate,
        // after this listener is set, and the null check keeps a click from scanning without a
        // reader.
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 表示内容を変更する
                RelativeLayout startLayout = (RelativeLayout) findViewById(R.id.view_first);
                RelativeLayout statusLayout = (RelativeLayout) findViewById(R.id.view_clumun);
                startLayout.setVisibility(View.INVISIBLE);
                statusLayout.setVisibility(View.VISIBLE);
                if (mReader != null) {
                    startScan();
                }
            }
        });
        // The reader receives this activity as its QRActivityInterfaceForInternal, through which
        // it reaches the surface, layout id and activity defined above.
        mReader = new QRReader(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SDKのQRコードリーダーを初期化する。
        invokePrivateQRReaderMethod(mReader, "init");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mReader != null) {
            mReader.stopScan();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.velralio.smartprint.activity.ConnectionActivity#createFlow()
     */
    @Override
    protected EasyConnectionFlow createFlow() {
        // mDeviceInfo comes from the scan's complete callback, which sets it just before calling
        // startConnection; before a successful scan it is null.
        return ConnectionFlow.createFlow(ConnectionFlow.EasyConnectionType.QR, mDeviceInfo, this);
    }

    /*
     * (non-Javadoc)
     * @see com.velralio.smartprint.activity.ConnectionActivity
     *   #onConnectionCompleted
     *      (com.velralio.mobilesdk.ConnectionInfo,
     *       com.velralio.smartprint.print.DeviceInfo,
     *       com.velralio.smartprint.easyconnection.ConnectionInfo)
     */
    @Override
    protected void onConnectionCompleted(
            ConnectionInfo sdkConnection,
            com.velralio.smartprint.print.DeviceInfo device,
            com.velralio.smartprint.easyconnection.ConnectionInfo connection) {
        // 接続済みのデバイス設定を解除する
        restoreNetwork(null);
        ArrayList<com.velralio.smartprint.print.DeviceInfo> deviceList = new ArrayList<>();
        deviceList.add(device);
        Intent intent = new Intent();
        intent.putExtra("searchPrinterSuccess", deviceList);
        intent.putExtra("connection_info", connection);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /*
     * (non-Javadoc)
     * @see com.velralio.smartprint.activity.ConnectionActivity
     *   #onConnectionError
     *      (com.velralio.mobilesdk.DeviceConnection.ConnectionErrorCode)
     */
    @Override
    protected void onConnectionError(DeviceConnection.ConnectionErrorCode error) {
        // Errors are left wholly to ConnectionActivity; this screen adds no handling and stays
        // open.
        super.onConnectionError(error);
    }

    /*
     * (non-Javadoc)
     * @see com.velralio.smartprint.activity.ConnectionActivity
     *   #onConnectionCanceled()
     */
    @Override
    protected void onConnectionCanceled() {
        // Unlike an error, a cancel also closes the screen after the base handling.
        super.onConnectionCanceled();
        finish();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onConfigurationChanged(android
     * .content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // リソースファイルに従って、アイコンのサイズを設定する。
        ImageView imageView = (ImageView) findViewById(R.id.icon);
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.width = getResources().getDimensionPixelOffset(
                R.dimen.qrcode_icon_width);
        lp.height = getResources().getDimensionPixelOffset(
                R.dimen.qrcode_icon_height);
        imageView.setLayoutParams(lp);
        imageView.invalidate();

        // 画面の向きを切り替えた場合、QRコードリーダーを再起動する。
        invokePrivateQRReaderMethod(mReader, "terminate");
        invokePrivateQRReaderMethod(mReader, "init");
    }

    /**
     * QRコードのスキャンを開始する。
     */
    private void startScan() {
        // Without a reader the scan silently does nothing, and no alert is shown.
        if (mReader == null) {
            return;
        }
        // A false return gets the generic unexpected-error alert below; all other outcomes arrive
        // through the handler's complete or error callbacks.
        boolean result =
                mReader.startScan(
                        new DeviceInfoReader.DeviceInfoReaderHandler() {
                            @Override
                            public void confirm(
                                    DeviceInfoReader.DeviceInfoReaderResumer resumer) {
                                // 何もしない。
                            }

                            @Override
                            public void complete(@NonNull DeviceInfo device) {
                                // mDeviceInfo must be set before startConnection below, since
                                // createFlow reads it.
                                mDeviceInfo = device;
                                // On success the guide text is hidden, the read-done text shown
                                // and the check icon switched to the OK image.
                                TextView guideMessage = (TextView) findViewById(
                                        R.id.qrcode_guid);
                                TextView readMessage = (TextView) findViewById(
                                        R.id.qrcode_end);
                                ImageView imageView = (ImageView) findViewById(
                                        R.id.check_icon);
                                guideMessage.setVisibility(View.INVISIBLE);
                                readMessage.setVisibility(View.VISIBLE);
                                imageView.setImageResource(R.drawable.icon_qrok);
                                if (NfcSettingActivity.class.getName().equals(mFromClass)) {
                                    // 管理者権限を持っている場合のみ、設定可能とする。
                                    boolean isAdmin = false;
                                    try {
                                        Method getMothod = mDeviceInfo.getClass().getDeclaredMethod("isAdmin");
                                        getMothod.setAccessible(true);
                                        isAdmin = (boolean) getMothod.invoke(mDeviceInfo);
                                    } catch (NoSuchMethodException e) {
                                        e.printStackTrace();
                                    } catch (InvocationTargetException e) {
                                        e.printStackTrace();
                                    } catch (IllegalAccessException e) {
                                        e.printStackTrace();
                                    }

                                    if (!isAdmin) {
                                        showOkAlert(
                                                R.string.error_qrcode_not_found_permisson,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                }
                                        );
                                } else {
                                        // The device itself is stored in MyApplication, and only
                                        // the input type goes back in the Intent, so the caller
                                        // has to read the device from MyApplication.
                                        MyApplication.getInstance().setDeviceInfo(device);
                                        Intent intent = new Intent();
                                        intent.putExtra(
                                            "inputType",
                                            InputDeviceInfoActivity.InputType
                                                .QR_CODE_READ.toString());
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                }else {
                                    startConnection();
                                }
                            }

                            @Override
                            public void error(
                                    DeviceInfoReader.DeviceInfoReaderErrorCode error) {
                                // UNSUPPORTED_MOBILE has no entry in error_code_messages_id_map,
                                // so it must be handled here before getErrorMessageId is reached.
                                if (error == DeviceInfoReader.DeviceInfoReaderErrorCode.UNSUPPORTED_MOBILE) {
                                    // 非対応の端末の場合は InputDeviceInfo画面へ遷移する。
                                    Intent intent = new Intent(getApplicationContext(),
                                            InputDeviceInfoActivity.class);
                                    intent.putExtra("inputType",
                                            InputDeviceInfoActivity.InputType.MANUAL_INPUT.toString());
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // Every other code is looked up for its message id, and OK on
                                    // the alert finishes the screen.
                                    showOkAlert(
                                            getErrorMessageId(error),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    finish();
                                                }
                                            });
                                }
                            }
                        });

        if (!result) {
            showOkAlert(
                    R.string.error_unexpected,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            finish();
                        }
                    });
        }
    }

    /**
     * SDKから送られてきたエラー情報をエラーメッセージの文字列ID
     * コードを返す。
     *
     * @return エラーメッセージのリソース文字列ID
     */
    private int getErrorMessageId(
            DeviceInfoReader.DeviceInfoReaderErrorCode error) {
        // The Integer from the map is unboxed, so a code absent from error_code_messages_id_map
        // gives null and a NullPointerException; each code that reaches here needs an entry.
        return error_code_messages_id_map.get(error);
    }

    /**
     * エラーコードと文字列IDの対応表。
     */
    private Map<DeviceInfoReader.DeviceInfoReaderErrorCode, Integer>
            error_code_messages_id_map =
            new HashMap<DeviceInfoReader.DeviceInfoReaderErrorCode,
                    Integer>() {
                {
                    // Filled per instance by the instance initialiser of an anonymous HashMap
                    // subclass. Three codes share error_qr_not_supported, so only FUTURE_VERSION,
                    // UNSUPPORTED_DEVICE and DEVICE_NOT_FOUND get messages of their own.
                    put(DeviceInfoReader.DeviceInfoReaderErrorCode.INVALID_FORMAT,
                            R.string.error_qr_not_supported);
                    put(DeviceInfoReader.DeviceInfoReaderErrorCode.FUTURE_VERSION,
                            R.string.error_old_format);
                    put(DeviceInfoReader.DeviceInfoReaderErrorCode.UNSUPPORTED_DEVICE,
                            R.string.error_qrcode_mismatch_of_qr_and_device);
                    put(DeviceInfoReader.DeviceInfoReaderErrorCode.INVALID_DEVICE_SETTING,
                            R.string.error_qr_not_supported);
                    put(DeviceInfoReader.DeviceInfoReaderErrorCode.DEVICE_NOT_FOUND,
                            R.string.error_cannot_connect_invalid_guest_connect_info);
                    put(DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN,
                            R.string.error_qr_not_supported);
                }};

    /**
     * QRCodeReaderのメソッドをリフレクションにより実行する。
     *
     * @param reader   QRCodeReader
     * @param method   実行するメソッド名(init or terminate)
     */
    private void invokePrivateQRReaderMethod(QRReader reader, String method) {
        // A null reader is skipped silently. getDeclaredMethod finds only methods declared on
        // QRReader itself, and setAccessible lets non-public ones run; every reflection error is
        // printed and swallowed, so callers cannot tell whether init or terminate actually ran.
        if (reader != null) {
            try {
                Method getMothod = QRReader.class.getDeclaredMethod(method);
                getMothod.setAccessible(true);
                getMothod.invoke(reader);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
