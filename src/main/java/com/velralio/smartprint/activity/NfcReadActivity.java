/*
 * Reads device info from an NFC tag through NFCReader and then either hands it back to the caller
 * or connects to the device. onCreate creates the reader, onResume starts scanning with a handler
 * and onPause stops it, so scanning runs only while the activity is in front. Tag intents arriving
 * in onNewIntent are passed to the reader by reflection. When started from NfcSettingActivity, a
 * read stores the info in MyApplication and returns RESULT_OK with inputType NFC_READ. Otherwise
 * startConnection runs the NFC flow from createFlow, and onConnectionCompleted returns the
 * connected device as a one-item "searchPrinterSuccess" list plus "connection_info".
 */
package com.velralio.smartprint.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import com.velralio.mobilesdk.ConnectionInfo;
import com.velralio.mobilesdk.DeviceConnection;
import com.velralio.mobilesdk.DeviceInfo;
import com.velralio.mobilesdk.DeviceInfoReader;
import com.velralio.mobilesdk.NFCActivityInterface;
import com.velralio.mobilesdk.NFCReader;
import com.velralio.mobilesdk.NFCWriter;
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
 * NFC tag reading activity.
 */
public class NfcReadActivity extends ConnectionActivity implements NFCActivityInterface {

    /**
     * Created once in onCreate; onResume, onPause and onNewIntent skip their reader work while it
     * is null.
     */
    private NFCReader mReader;
    /**
     * Last device read from a tag; createFlow builds the connection flow from it, so it must be
     * set before startConnection runs.
     */
    private DeviceInfo mDeviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nfc_read_write);

        TextView title = (TextView) findViewById(R.id.textView1);
        // The caller's class name picks the mode here and again in the read handler.
        String fromClass = getIntent().getStringExtra("FromActivityName");
        if (NfcSettingActivity.class.getName().equals(fromClass)) {
            title.setText(R.string.touch_nfc_read_title);
        } else {
            title.setText(R.string.search_device_nfc);
        }

        // The reader gets this activity through NFCActivityInterface, whose getActivity returns
        // this.
        mReader = new NFCReader(this);
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (mReader == null) {
            return;
        }

        // startScan returns false when scanning cannot begin; the handler's callbacks fire later,
        // when a tag is read or reading fails.
        boolean result = mReader.startScan(new DeviceInfoReader.DeviceInfoReaderHandler() {
            @Override public void complete(DeviceInfo deviceInfo) {
                // Stored before startConnection so that createFlow uses this device.
                mDeviceInfo = deviceInfo;
                String fromClass = getIntent().getStringExtra("FromActivityName");
                if (NfcSettingActivity.class.getName().equals(fromClass)) {
                    // read printer settings
                    MyApplication.getInstance().setDeviceInfo(deviceInfo);

                    // The result carries only inputType; the caller gets the device info from
                    // MyApplication.
                    Intent intent = new Intent();
                    intent.putExtra("inputType",
                            InputDeviceInfoActivity.InputType.NFC_READ.toString());
                    setResult(RESULT_OK, intent);

                    finish();
                } else {
                    // connect to the device read from the tag
                    startConnection();
                }
            }

            @Override
            public void error(DeviceInfoReader.DeviceInfoReaderErrorCode errorCode) {
                // Only a disabled NFC setting offers a way out: OK opens the NFC settings screen
                // on Jelly Bean and later, or the wireless settings before it, and Cancel closes
                // the activity.
                if (errorCode == DeviceInfoReader.DeviceInfoReaderErrorCode.INVALID_MOBILE_SETTING) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                                    } else {
                                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                                    }
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    finish();
                                    break;
                            }

                        }
                    };
                    showOkCancelAlert(getErrorMessageId(errorCode), listener);
                } else {
                    // Every other code gets a plain OK alert with its mapped message.
                    showOkAlert(getErrorMessageId(errorCode));
                }
            }

            // Left empty, so the resumer passed in is not used.
            @Override
            public void confirm(DeviceInfoReader.DeviceInfoReaderResumer deviceInfoReaderResumer) {

            }
        });

        // A failed start shows an unexpected-error alert whose OK button closes the activity.
        if (!result) {
            showOkAlert(R.string.error_unexpected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        if (mReader != null) {
            mReader.stopScan();
        }
    }

    /* (non-Javadoc)
     * @see com.velralio.smartprint.activity.ConnectionActivity#createFlow()
     */
    @Override
    protected EasyConnectionFlow createFlow() {
        // Builds the registration ConnectionFlow of NFC type for the device read from the tag.
        return ConnectionFlow.createFlow(ConnectionFlow.EasyConnectionType.NFC, mDeviceInfo, this);
    }

    /* (non-Javadoc)
     * @see com.velralio.smartprint.activity.ConnectionActivity#onConnectionCompleted(com.velralio.mobilesdk.ConnectionInfo, com.velralio.smartprint.print.DeviceInfo, com.velralio.smartprint.easyconnection.ConnectionInfo)
     */
    @Override
    protected void onConnectionCompleted(
            ConnectionInfo sdkConnection,
            com.velralio.smartprint.print.DeviceInfo device,
            com.velralio.smartprint.easyconnection.ConnectionInfo connection) {

        // restore Wi-Fi settings
        restoreNetwork(null);

        // use printer
        ArrayList<com.velralio.smartprint.print.DeviceInfo> deviceList =
                new ArrayList<com.velralio.smartprint.print.DeviceInfo>();
        // Wrapped in a one-item list to match the ArrayList of DeviceInfo that IpSearchActivity
        // reads from the same extra name.
        deviceList.add(device);

        Intent intent = new Intent();
        intent.putExtra("searchPrinterSuccess", deviceList);
        intent.putExtra("connection_info", connection);
        setResult(RESULT_OK, intent);

        finish();
    }

    /* (non-Javadoc)
     * @see com.velralio.smartprint.activity.ConnectionActivity#onConnectionError(DeviceConnection.ConnectionErrorCode)
     */
    @Override
    protected void onConnectionError(DeviceConnection.ConnectionErrorCode errorCode) {
        super.onConnectionError(errorCode);
    }

    /* (non-Javadoc)
     * @see com.velralio.smartprint.activity.ConnectionActivity#onConnectionCanceled()
     */
    @Override
    protected void onConnectionCanceled() {

        // A cancelled connection also closes the activity, while an error only runs the base class
        // handling.
        super.onConnectionCanceled();
        finish();
    }

    private int getErrorMessageId(DeviceInfoReader.DeviceInfoReaderErrorCode errorCode) {
        // The double-brace map is rebuilt on every call; UNKNOWN and INVALID_DEVICE_SETTING share
        // the same message.
        Map<DeviceInfoReader.DeviceInfoReaderErrorCode, Integer> errorMap = new HashMap<DeviceInfoReader.DeviceInfoReaderErrorCode, Integer>() {{
            put(DeviceInfoReader.DeviceInfoReaderErrorCode.UNSUPPORTED_MOBILE, R.string.error_nfc_nosupport);
            put(DeviceInfoReader.DeviceInfoReaderErrorCode.INVALID_MOBILE_SETTING, R.string.error_nfc_disable);
            put(DeviceInfoReader.DeviceInfoReaderErrorCode.INVALID_FORMAT, R.string.error_nfc_write_invalid_data);
            put(DeviceInfoReader.DeviceInfoReaderErrorCode.FUTURE_VERSION, R.string.error_old_format);
            put(DeviceInfoReader.DeviceInfoReaderErrorCode.UNSUPPORTED_DEVICE, R.string.error_nfc_mismatch_of_nfc_and_device);
            put(DeviceInfoReader.DeviceInfoReaderErrorCode.INVALID_DEVICE_SETTING, R.string.error_nfc_touch_not_supported);
            put(DeviceInfoReader.DeviceInfoReaderErrorCode.DEVICE_NOT_FOUND, R.string.error_cannot_connect_invalid_guest_connect_info);
            put(DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN, R.string.error_nfc_touch_not_supported);
        }};
        // The Integer is unboxed to int, so a code not in the map would throw
        // NullPointerException.
        return errorMap.get(errorCode);
    }

    @Override
    public void setReader(NFCReader nfcReader) {

    }

    @Override
    public void setWriter(NFCWriter nfcWriter) {

    }

    @Override
    public Activity getActivity() {

        return this;
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        String action = intent.getAction();

        // Only the three NFC discovery actions are passed on; any other new intent is ignored.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            if (mReader != null) {
                // hand the tag intent to the reader's non-public parse method
                try {
                    // The lookup uses parse(Intent) as declared on NFCReader itself, and
                    // setAccessible lets it be invoked on mReader.
                    Method method = NFCReader.class.getDeclaredMethod("parse", Intent.class);
                    method.setAccessible(true);
                    method.invoke(mReader, intent);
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
}
