/*
 * Drives a screen where the user enters or edits a device's connection details: a local network
 * address, optional direct WiFi settings, and admin credentials. On start, the fields are filled
 * from saved preferences for manual input, or from the DeviceInfo held by MyApplication for any
 * other input type; on pause, the current values are written back. A write press validates the
 * fields, builds a DeviceInfo with a ConnectionInfo list, and starts a connection. When the
 * connection completes, an admin authentication task runs, then DeviceInfo.create, and on success
 * the result is stored in MyApplication and NfcWriteActivity opens. Every failure path restores
 * the network and shows an alert chosen from the error code.
 */
package com.velralio.smartprint.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velralio.encryptutil.EncryptNative;
import com.velralio.mobilesdk.ConnectionInfo;
import com.velralio.mobilesdk.DeviceConnection;
import com.velralio.mobilesdk.DeviceInfo;
import com.velralio.mobilesdk.NetworkInfo;
import com.velralio.mobilesdk.PortInfo;
import com.velralio.mobilesdk.WiFiInfo;
import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;
import com.velralio.smartprint.easyconnection.EasyConnectionFlow;
import com.velralio.smartprint.easyconnection.auth.AuthenticationAsyncTask;
import com.velralio.smartprint.easyconnection.auth.AuthenticationAsyncTaskListener;
import com.velralio.smartprint.easyconnection.auth.ConnectionFlow;
import com.velralio.smartprint.filter.InputFilterFactory;
import com.velralio.smartprint.filter.InputFilterType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NFC情報入力画面のコンポーネントの動作について実装したクラス<br>
 *
 */
public class InputDeviceInfoActivity extends ConnectionActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AuthenticationAsyncTaskListener {

	private static final Logger logger = LoggerFactory.getLogger(InputDeviceInfoActivity.class);

	/**
	 * アドミンユーザ・アドミンパスワードの最大文字数
	 */
	private static final int ADMIN_MAX_LENGTH = 128;

	/**
	 * 装置IPアドレスの最大文字数
	 */
	private static final int OFFICE_IP_MAX_LENGTH = 127;

	/**
	 * WiFi Direct（本体）SSIDの最大文字数
	 */
	private static final int WIDI_SSID_MAX_LENGTH = 32;

	/**
	 * WiFi Direct（本体）パスワードの最大文字数
	 */
	private static final int WIDI_PASSWORD_MAX_LENGTH = 63;

	/**
	 * WiFi Direct（本体）IPアドレスの最大文字数</br>
	 * "123.456.789.012"の場合、15文字</br>
	 */
	private static final int WIDI_IP_MAX_LENGTH = 15;

	/**
	 * WiFiDirect（本体）HTTPポートのデフォルト値
	 */
	private static final int DEFAULT_WIDI_HTTP_PORT = 53080;

	/**
	 * WiFiDirect（本体）HTTPSポートのデフォルト値
	 */
	private static final int DEFAULT_WIDI_HTTPS_PORT = 53443;

	/**
	 * SSIDが設定されたSharedPreferencesのKey
	 */
	private static final String SSID = "ssid";

	/**
	 * セキュリティが設定されたSharedPreferencesのKey
	 */
	private static final String SECURITY = "security";

	/**
	 * WiFi DIRECTが設定されたSharedPreferencesのKey
	 */
	private static final String WIFI_DIRECT = "wifiDirect";

	/**
	 * widiパスワードが設定されたSharedPreferencesのKey
	 */
	private static final String WIDI_PASSWORD = "widiPassword";

	/**
	 * 装置IPアドレスが設定されたSharedPreferencesのKey
	 */
	private static final String OFFICE_IP = "officeIp";

	/**
	 * WiFi Direct（本体）IPアドレスが設定されたSharedPreferencesのKey
	 */
	private static final String WIDI_IP = "widiIp";

	/**
	 * 本画面の遷移元画面の種類
	 *
	 */
	public enum InputType {

		/**
		 * 手動入力
		 */
		MANUAL_INPUT,

		/**
		 * NFCタグ読み込み
		 */
		NFC_READ,

		/**
		 * QRコード読み込み
		 */
		QR_CODE_READ,

		/**
		 * 不正なパターン
		 */
		INVALID_TYPE;
	};

	/**
	 * Securityのspinnerの選択位置と暗号化方式の対応
	 */
	private static final SparseArray<WiFiInfo.WiFiEncryptionType> ENCRYPTION_TYPE_SPARSE_ARRAY = new SparseArray<WiFiInfo.WiFiEncryptionType>() {
		{
			// Spinner position to encryption type: 0 is NONE, 1 is WEP, 2 is WPA. checkInputValue
			// treats position 0 as needing no password. SparseArray.get returns null for any other
			// position.
			put(0, WiFiInfo.WiFiEncryptionType.NONE);
			put(1, WiFiInfo.WiFiEncryptionType.WEP);
			put(2, WiFiInfo.WiFiEncryptionType.WPA);
		}
	};

	/**
	 * アドミンユーザID
	 */
	private EditText mAdminUser;

	/**
	 * アドミンパスワード
	 */
	private EditText mAdminPassword;

	/**
	 * 装置IPアドレス
	 */
	private EditText mOfficeIp;

	/**
	 * WiFi DIRECT（本体）CheckBox
	 */
	private CheckBox mWifiDirectCheckBox;

	/**
	 * WiFi DIRECT（本体）SSID
	 */
	private EditText mSsid;

	/**
	 * WiFi DIRECT（本体）セキュリティ
	 */
	private Spinner mSecurity;

	/**
	 * WiFi DIRECT（本体）パスワード
	 */
	private EditText mWidiPassword;

	/**
	 * WiFi DIRECT（本体）IPアドレス
	 */
	private EditText mWidiIp;

	/**
	 * WiFi DIRECT（本体）のレイアウト
	 */
	private LinearLayout mWidiLayout;

	/**
	 * 設定が保存されるSharedPreferences
	 */
	private SharedPreferences mSharedPreferences;

	/**
	 * WiFi DIRECT（本体）接続時のHTTPポート
	 */
	private int mHttpPort;

	/**
	 * WiFi DIRECT（本体）接続時のHTTPSポート
	 */
	private int mHttpsPort;

	/**
	 * SSLの使用状態
	 */
	private boolean mSsl;

	/**
	 * 本画面の遷移元画面の種類を格納する。
	 */
	private String mInputType;

	/**
	 * コネクションリスト
	 */
	private List<ConnectionInfo> mConnectionList;

	/**
	 * デバイス情報
	 */
	private DeviceInfo mDeviceInfo;

	/**
	 * 初期表示時のWiFiDirect（本体）パスワード
	 */
	private String mFormerWidiPassword;

	/**
	 * 接続種別
	 */
	private ConnectionInfo.ConnectionType mConnectionType;

	/**
	 * 各種EditTextを格納するArrayList
	 */
	private ArrayList<View> mEditTextList = new ArrayList<View>();

	/**
	 * Deviceインスタンス生成ハンドラ
	 */
	private DeviceInfo.DeviceInfoCreateHandler mDeviceInfoCreateHandler = new DeviceInfo.DeviceInfoCreateHandler() {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void complete(DeviceInfo deviceInfo) {
			// Called on success of the DeviceInfo.create started in onAuthenticationResult. The
			// progress dialog is closed and the network restored before the new DeviceInfo is
			// published to MyApplication for NfcWriteActivity to use.
			InputDeviceInfoActivity.this.dismissProgress();
			InputDeviceInfoActivity.this.restoreNetwork(null);
			MyApplication.getInstance().setDeviceInfo(deviceInfo);
			startActivity(new Intent(getApplicationContext(), NfcWriteActivity.class));
		};

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void error(DeviceInfo.DeviceInfoCreateErrorCode error) {
			// Same cleanup as complete. The alert text depends on mConnectionType, which
			// onConnectionCompleted set earlier.
			InputDeviceInfoActivity.this.dismissProgress();
			InputDeviceInfoActivity.this.restoreNetwork(null);

			// エラーアラートを表示する。
			InputDeviceInfoActivity.this.showOkAlert(getErrorMessageId(error));
		}
	};

	/**
	 * Order matters: the custom title feature must be requested before setContentView, and
	 * initView must find the views and register listeners before updateView fills them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.trace("onCreate(Bundle) - start");

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.input_device_info_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_text_view_nfc_write);

		// The same private preferences file is read by updateViewFromSetting and written by
		// setCurrentValueToSetting.
		mSharedPreferences = getApplicationContext().getSharedPreferences("nfcPrefs", Context.MODE_PRIVATE);
		Intent intent = getIntent();
		// Compared with InputType names as strings, so the caller must pass an enum name such as
		// "NFC_READ" or "MANUAL_INPUT".
		mInputType = intent.getStringExtra("inputType");
		initView();
		updateView();

		logger.trace("onCreate(Bundle) - end");
	}

	@Override
	protected void onResume() {
		logger.trace("onResume() - start");

		super.onResume();

		// Syncs the layout with the checkbox whenever the screen shows. onCheckedChanged fires
		// only when setChecked actually changes the state, so a restored value equal to the
		// current one would otherwise leave the layout at its XML default.
		if (mWifiDirectCheckBox.isChecked()) {
			mWidiLayout.setVisibility(View.VISIBLE);
		} else {
			mWidiLayout.setVisibility(View.GONE);
		}

		logger.trace("onResume() - end");
	}

	@Override
	protected void onPause() {
		logger.trace("onPause() - start");

		super.onPause();

		// Saves the entered values every time the screen leaves the foreground, including before
		// NfcWriteActivity starts, so updateViewFromSetting can restore them on the next manual
		// entry.
		setCurrentValueToSetting();

		logger.trace("onPause() - end");
	}

	@Override
	public void onClick(View view) {
		logger.trace("onClick(View) - start");

		// ソフトキーボードを閉じる。
		closeSoftInput();

		// コンポーネントを取得する。
		int id = view.getId();
		// Every click first closes the keyboard, so the alerts and dialogs below are not hidden
		// behind it.
		switch (id) {
		case R.id.wifi_direct_textview:
			// 「WiFi DIRECT接続で接続する」のテキストが押下された時、「WiFi DIRECT接続で接続する」のCheckBoxを設定する。
			mWifiDirectCheckBox.setChecked(!mWifiDirectCheckBox.isChecked());
			break;
		// Both write buttons run the same path; initView shows btn_nfc_write only for NFC_READ and
		// the end button area for other input types.
		case R.id.nfc_write_btn:
		case R.id.btn_nfc_write:
			// 入力データをチェックする
			boolean isValidValue = checkInputValue();
			// Validation checks only that required fields are non-empty. The format is already
			// limited by the input filters.
			if (!isValidValue) {
				// 本アクティビティのエラーアラートを表示する。
				showOkAlert(R.string.error_nfc_write_invalid_data);
				return;
			}

			// createDeviceInfo returns null when a create call rejects a field, for example an
			// address that NetworkInfo.create does not accept.
			mDeviceInfo = createDeviceInfo();
			if (mDeviceInfo == null) {
				// DeviceInfoが生成されていなければエラーアラートを表示する。
				showOkAlert(R.string.error_nfc_write_invalid_data);
				return;
			}
			// mDeviceInfo must be assigned first, because createFlow builds the ConnectionFlow
			// from it.
			startConnection();
			break;
		case R.id.btn_reset:
			// リセット確認ダイアログを生成する。
			showOkCancelAlert(R.string.reset_config_verification_message, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					// Only the positive button clears the fields; cancel leaves everything,
					// including mFormerWidiPassword, unchanged.
					case DialogInterface.BUTTON_POSITIVE:
						// リセット処理を行う。
						reset();
						// リセット完了ダイアログを表示する。
						showAutoCloseDialog(R.string.reset_config_act_message);
						break;
					default:
						break;
					}
				}
			});
			break;
		default:
			break;
		}

		logger.trace("onClick(View) - end");
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		logger.trace("onCheckedChanged(CompoundButton, boolean) - start");

		// ソフトキーボードを閉じる。
		closeSoftInput();

		// Also fires from setChecked calls in updateView, reset and the label click, so the direct
		// WiFi fields appear or disappear however the state changes.
		if (isChecked) {
			// 「WiFi DIRECT接続で接続する」が選択された場合、WiFi DIRECT（本体）情報が入力可能になる。
			mWidiLayout.setVisibility(View.VISIBLE);
		} else {
			mWidiLayout.setVisibility(View.GONE);
		}

		logger.trace("onCheckedChanged(CompoundButton, boolean) - end");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		logger.trace("onConfigurationChanged(Configuration) - start");

		super.onConfigurationChanged(newConfig);

		// ソフトキーボードを閉じる。
		closeSoftInput();

		logger.trace("onConfigurationChanged(Configuration) - end");
	}

	@Override
	public void onAuthenticationResult(boolean result, String ipAddress) {
		logger.trace("onAuthenticationResult(boolean, String) - start");

		// result reports whether the admin credentials from startAuthRequest were accepted. On
		// success, the list built by createDeviceInfo is resolved again, this time with a handler,
		// so the result arrives in mDeviceInfoCreateHandler.
		if (result) {
			try {
				// DeviceInfo作成処理を行う。
				DeviceInfo.create(DeviceInfo.DeviceType.MFP, mConnectionList, mDeviceInfoCreateHandler);
			} catch (Exception e) {
				// A synchronous throw from create never reaches the handler, so this branch does
				// the handler's cleanup itself.
				dismissProgress();
				showOkAlert(R.string.error_nfc_write_invalid_data);
				restoreNetwork(null);
			}
		} else {
			// Rejected credentials get their own message instead of one from getErrorMessageId.
			dismissProgress();
			// 認証に失敗した場合、
			// 本アクティビティのエラーアラートを表示する。
			showOkAlert(R.string.error_not_manager);
			restoreNetwork(null);
		}

		logger.trace("onAuthenticationResult(boolean, String) - end");
	}

	@Override
	protected EasyConnectionFlow createFlow() {
		logger.trace("createFlow() - start");
		logger.trace("createFlow() - end");
		// Reads mDeviceInfo as set by the most recent write press.
		return new ConnectionFlow(mDeviceInfo, this);
	}

	@Override
	protected void onConnectionCompleted(ConnectionInfo sdkConnection,
			com.velralio.smartprint.print.DeviceInfo device, com.velralio.smartprint.easyconnection.ConnectionInfo connection) {

		logger.trace("onConnectionCompleted(ConnectionInfo, com.velralio.smartprint.print.DeviceInfo, com.velralio.smartprint.easyconnection.ConnectionInfo) - start");

		// ConnectionTypeを格納する。
		mConnectionType = sdkConnection.getConnectionType();

		// 認証APIを呼び出す。
		showProgressDialog(R.string.device_during_authentication);
		// The progress dialog stays open until onAuthenticationResult or the create handler
		// dismisses it.
		startAuthRequest(sdkConnection);

		logger.trace("onConnectionCompleted(ConnectionInfo, com.velralio.smartprint.print.DeviceInfo, com.velralio.smartprint.easyconnection.ConnectionInfo) - end");
	}

	@Override
	protected void onConnectionError(DeviceConnection.ConnectionErrorCode error) {
		logger.trace("onConnectionError(DeviceConnection.ConnectionErrorCode) - start");

		// The network is restored before the alert so the device returns to its previous
		// connection whatever the error.
		restoreNetwork(null);
		// 本アクティビティのエラーアラートを表示する。
		showOkAlert(getErrorMessageId(error));

		logger.trace("onConnectionError(DeviceConnection.ConnectionErrorCode) - end");
	}

	/**
	 * コンポーネントを初期化する。
	 */
	private void initView() {
		logger.trace("initView() - start");

		TextView title = (TextView)findViewById(R.id.title_view);
		Button resetBtn = (Button)findViewById(R.id.btn_reset);
		resetBtn.setOnClickListener(this);
		Button writeBtn = (Button)findViewById(R.id.btn_nfc_write);
		LinearLayout buttonArea = (LinearLayout)findViewById(R.id.end_button_area);
		View footer_line_1 = findViewById(R.id.footer_line_1);
		View footer_line_2 = findViewById(R.id.footer_line_2);
		// An NFC read shows the read title and a single write button. Manual and QR input show the
		// write title, the end button area and the footer lines.
		if (mInputType.equals(InputType.NFC_READ.toString())) {
			title.setText(R.string.nfc_tag_setting_read_button);
			writeBtn.setOnClickListener(this);
			writeBtn.setVisibility(View.VISIBLE);
			buttonArea.setVisibility(View.GONE);
			footer_line_1.setVisibility(View.GONE);
			footer_line_2.setVisibility(View.GONE);
		} else {
			title.setText(R.string.nfc_tag_setting_write_button);
			writeBtn.setVisibility(View.GONE);
			buttonArea.setVisibility(View.VISIBLE);
			footer_line_1.setVisibility(View.VISIBLE);
			footer_line_2.setVisibility(View.VISIBLE);
		}

		mAdminUser = (EditText)findViewById(R.id.admin_user_edit);
		// Every edit field goes into mEditTextList so closeSoftInput can hide the keyboard
		// whichever field has focus.
		mEditTextList.add(mAdminUser);

		mAdminPassword = (EditText)findViewById(R.id.admin_password_edit);
		mEditTextList.add(mAdminPassword);

		mOfficeIp = (EditText)findViewById(R.id.office_ip_edit);
		mEditTextList.add(mOfficeIp);

		mSsid = (EditText)findViewById(R.id.widi_ssid_edit);
		mEditTextList.add(mSsid);

		mWidiPassword = (EditText)findViewById(R.id.wifi_password_edit);
		mEditTextList.add(mWidiPassword);

		mWidiIp = (EditText)findViewById(R.id.widi_ip_edit);
		mEditTextList.add(mWidiIp);

		// 入力制限を設定する
		setInputFilter();

		mSecurity = (Spinner)findViewById(R.id.security_spinner);
		mWidiLayout = (LinearLayout)findViewById(R.id.widi_linearLayout);
		mWifiDirectCheckBox = (CheckBox)findViewById(R.id.wifi_direct_checkBox);
		// Registered before updateView, so a restored checked state runs onCheckedChanged and
		// shows the direct WiFi layout.
		mWifiDirectCheckBox.setOnCheckedChangeListener(this);

		Button nfcWriteBtn = (Button)findViewById(R.id.nfc_write_btn);
		// Handled by the same onClick case as btn_nfc_write.
		nfcWriteBtn.setOnClickListener(this);
		TextView wifiDirectTextView = (TextView)findViewById(R.id.wifi_direct_textview);
		wifiDirectTextView.setOnClickListener(this);

		logger.trace("initView() - end");
	}

	/**
	 * 各コンポーネントの状態を更新する。
	 */
	private void updateView() {
		logger.trace("updateView() - start");

		// Admin credentials are never restored from preferences or read data; the user retypes
		// them each time.
		mAdminUser.setText("");
		mAdminPassword.setText("");
		// Only MANUAL_INPUT reads preferences. NFC_READ, QR_CODE_READ and any other value take the
		// values from the data held in MyApplication.
		if (mInputType.equals(InputType.MANUAL_INPUT.toString())) {
			updateViewFromSetting();
		} else {
			updateViewFromReadData();
		}

		logger.trace("updateView() - end");
	}

	/**
	 * NFCデータ取得結果から、各コンポーネントの状態を更新する。
	 */
	private void updateViewFromReadData() {
		logger.trace("updateViewFromReadData() - start");

		// With no stored DeviceInfo or no connection list, the fields keep their layout defaults,
		// and the port fields keep their Java defaults of 0, 0 and false.
		DeviceInfo deviceInfo = MyApplication.getInstance().getDeviceInfo();
		if (deviceInfo == null) {
			return;
		}
		List<ConnectionInfo> connectionInfoList = deviceInfo.getConnectionInfoList();
		if (connectionInfoList == null) {
			return;
		}
		// Each entry overwrites the fields for its type, so if two entries share a type the later
		// one wins. Types other than LOCAL_NETWORK and DEVICE_DIRECT are skipped.
		for (ConnectionInfo connectionInfo : connectionInfoList) {
			NetworkInfo networkInfo = connectionInfo.getNetwork();
			WiFiInfo wiFiInfo = connectionInfo.getWiFi();
			PortInfo portInfo = connectionInfo.getPort();
			ConnectionInfo.ConnectionType connectionType = connectionInfo.getConnectionType();
			switch (connectionType) {
			case LOCAL_NETWORK:
				// 装置IPアドレスを設定する。
				if (networkInfo != null) {
					mOfficeIp.setText(networkInfo.getHostName());
				}
				break;
			case DEVICE_DIRECT:
				if (networkInfo != null) {
					// WiFi DIRECT（本体）CheckBoxを有効にする。
					mWifiDirectCheckBox.setChecked(true);
					// WiFi Direct（本体）Ipアドレスを設定する。
					mWidiIp.setText(networkInfo.getHostName());
				}
				if (wiFiInfo != null) {
					// WiFi DIRECT（本体）SSIDを設定する。
					mSsid.setText(wiFiInfo.getSSID());
					// WiFi DIRECT（本体）Securityを設定する。
					WiFiInfo.WiFiEncryptionType encryptionType = wiFiInfo.getEncryptionType();
					// Uses the enum ordinal as the spinner position and shows ANY as NONE, since
					// the spinner has no entry for it.
					mSecurity.setSelection(encryptionType == WiFiInfo.WiFiEncryptionType.ANY ? WiFiInfo.WiFiEncryptionType.NONE.ordinal() : encryptionType.ordinal());
					// 現在のWiFi DIRECT（本体）パスワードを保持する。
					mFormerWidiPassword = wiFiInfo.getPassword();
					int hintResId = TextUtils.isEmpty(mFormerWidiPassword) ? R.string.PROPERTY_PASSWORD : R.string.password_unedited;
					mWidiPassword.setHint(hintResId);
				}
				// WiFi DIRECT（本体）ポート番号・SSLの使用状態を設定する。
				setPortInfo(portInfo);
				break;
			default:
				break;
			}
		}

		logger.trace("updateViewFromReadData() - end");
	}

	/**
	 * 設定から各コンポーネントの状態を更新する。
	 */
	private void updateViewFromSetting() {
		logger.trace("updateViewFromSetting() - start");

		// Reverses setCurrentValueToSetting: Base64 decode with the same flags, then
		// EncryptNative.decrypt. Any exception leaves password null, which gives the plain
		// password hint.
		String password = null;
		try {
			String encryptedPassword = mSharedPreferences.getString(WIDI_PASSWORD, "");
			byte[] decryptedPassword = Base64.decode(encryptedPassword, Base64.URL_SAFE | Base64.NO_WRAP);
			password = new String(EncryptNative.decrypt(decryptedPassword));
		} catch (Exception e) {
			// NOP
		}
		// 現在のWiFi DIRECT（本体）パスワードを保持する。
		mFormerWidiPassword = password;

		// Defaults are empty strings, unchecked and spinner position 0 when nothing has been
		// saved.
		mOfficeIp.setText(mSharedPreferences.getString(OFFICE_IP, ""));
		mWifiDirectCheckBox.setChecked(mSharedPreferences.getBoolean(WIFI_DIRECT, false));
		mSsid.setText(mSharedPreferences.getString(SSID, ""));
		mSecurity.setSelection(mSharedPreferences.getInt(SECURITY, 0));
		// Same hint rule as for read data: a stored password shows the unedited hint and is never
		// put into the field.
		int hintResId = TextUtils.isEmpty(password) ? R.string.PROPERTY_PASSWORD : R.string.password_unedited;
		mWidiPassword.setHint(hintResId);
		mWidiIp.setText(mSharedPreferences.getString(WIDI_IP, ""));
		// Manual input always starts with the default ports and SSL on.
		setPortInfo(null);

		logger.trace("updateViewFromSetting() - end");
	}

	/**
	 * SharedPreferencesに現在の画面内容を設定する。
	 */
	private void setCurrentValueToSetting() {
		logger.trace("setCurrentValueToSetting() - start");
		// An empty field keeps the previous password rather than clearing it.
		String editPassword = mWidiPassword.getText().toString();
		String password = TextUtils.isEmpty(editPassword) ? mFormerWidiPassword : editPassword;
		try {
			// Encrypted, then Base64 encoded with URL_SAFE and NO_WRAP so it fits in a single
			// preference string. If both the field and mFormerWidiPassword are empty and null,
			// getBytes throws, and the catch stores an empty string.
			byte[] encryptedPassword = EncryptNative.encrypt(password.getBytes());
			password = Base64.encodeToString(encryptedPassword, Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (Exception e) {
			password = "";
		}
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(OFFICE_IP, mOfficeIp.getText().toString());
		editor.putBoolean(WIFI_DIRECT, mWifiDirectCheckBox.isChecked());
		editor.putString(SSID, mSsid.getText().toString());
		editor.putInt(SECURITY, mSecurity.getSelectedItemPosition());
		editor.putString(WIDI_PASSWORD, password);
		editor.putString(WIDI_IP, mWidiIp.getText().toString());
		// apply writes asynchronously, so onPause does not wait for disk.
		editor.apply();
		logger.trace("setCurrentValueToSetting() - end");
	}

	/**
	 * ポート情報を設定する。
	 *
	 * @param portInfo ポート情報
	 */
	private void setPortInfo(PortInfo portInfo) {
		logger.trace("setPortInfo() - start");

		// Example: null gives 53080, 53443 and SSL true; a PortInfo with 80, 443 and useHttps
		// false gives those values unchanged.
		if (portInfo == null) {
			mHttpPort = DEFAULT_WIDI_HTTP_PORT;
			mHttpsPort = DEFAULT_WIDI_HTTPS_PORT;
			mSsl = true;
		} else {
			mHttpPort = portInfo.getHttpPort();
			mHttpsPort = portInfo.getHttpsPort();
			mSsl = portInfo.useHttps();
		}

		logger.trace("setPortInfo() - end");
	}

	/**
	 * 各コンポーネントの内容から、DeviceInfoを作成する。
	 *
	 * @return DeviceInfo
	 */
	private DeviceInfo createDeviceInfo() {
		logger.trace("createDeviceInfo() - start");

		// Rebuilt on each press. onAuthenticationResult later passes this same list to
		// DeviceInfo.create.
		mConnectionList = new ArrayList<ConnectionInfo>();
		DeviceInfo info;
		try {
			String officeIp = mOfficeIp.getText().toString();
			// The local entry is added only when an address was typed. Its PortInfo carries only
			// the SSL flag, not the direct ports.
			if (!TextUtils.isEmpty(officeIp)) {
				// ローカルネットワーク接続情報を作成してリストへ追加する。
				NetworkInfo localNetwork = NetworkInfo.create(officeIp);
				PortInfo localPort = PortInfo.create(mSsl);
				ConnectionInfo localConnection = ConnectionInfo.create(ConnectionInfo.ConnectionType.LOCAL_NETWORK, localNetwork, localPort);
				mConnectionList.add(localConnection);
			}

			// Example: office IP set and the box checked gives two entries, local first; box
			// unchecked gives only the local entry.
			if (mWifiDirectCheckBox.isChecked()) {
				// WiFi DIRECT（本体）接続情報を作成してリストへ追加する。パスワードが空の場合、以前のパスワードを使用する。
				NetworkInfo directNetwork = NetworkInfo.create(mWidiIp.getText().toString());
				// Uses the ports from setPortInfo, that is, the read values or the defaults.
				PortInfo directPort = PortInfo.create(mHttpPort, mHttpsPort, mSsl);

				String editPassword = mWidiPassword.getText().toString();
				// Same empty-means-previous rule as setCurrentValueToSetting and checkInputValue.
				String password = TextUtils.isEmpty(editPassword) ? mFormerWidiPassword : editPassword;
				WiFiInfo directWiFi = WiFiInfo.create(mSsid.getText().toString(), ENCRYPTION_TYPE_SPARSE_ARRAY.get(mSecurity
						.getSelectedItemPosition()), password);
				ConnectionInfo directConnection = ConnectionInfo.create(ConnectionInfo.ConnectionType.DEVICE_DIRECT, directNetwork, directPort,
						directWiFi);
				mConnectionList.add(directConnection);
			}
		} catch (IllegalArgumentException e) {
			// Any IllegalArgumentException from a create call discards the partly built list, and
			// onClick shows the invalid data alert.
			return null;
		}
		// Built without a handler; this instance is only used by createFlow to set up the
		// connection.
		info = DeviceInfo.create(DeviceInfo.DeviceType.MFP, mConnectionList, (List) null);

		logger.trace("createDeviceInfo() - end");
		return info;
	}

	/**
	 * ConnectionInfoからAuthenticationAsyncTask作成し、実行する
	 *
	 * @param connectionInfo ConnectionInfo
	 */
	private void startAuthRequest(ConnectionInfo connectionInfo) {
		logger.trace("startAuthRequest(ConnectionInfo) - start");

		String userId = mAdminUser.getText().toString();
		String password = mAdminPassword.getText().toString();

		// The task reports back through onAuthenticationResult, since this activity is passed as
		// the listener.
		AuthenticationAsyncTask authAsyncTask = new AuthenticationAsyncTask(getApplicationContext(), connectionInfo, userId, password, this);
		authAsyncTask.execute();

		logger.trace("startAuthRequest(ConnectionInfo) - end");
	}

	/**
	 * キーボードを閉じる
	 */
	private void closeSoftInput() {
		logger.trace("closeSoftInput(View) - start");

		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard through each field's window token. Nothing is done when the input
		// method is not active.
		if (imm.isActive()) {
			for (View v : mEditTextList) {
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}
		}

		logger.trace("closeSoftInput(View) - end");
	}

	/**
	 * 入力値チェックを実施する。
	 *
	 * @return エラーが発生した場合はfalse、無い場合はtrue
	 */
	private boolean checkInputValue() {
		boolean isValid = true;
		logger.trace("checkInputValue() - start");

		// With the box checked, only the direct fields are required and the office IP may be
		// empty. Unchecked, the office IP alone is required.
		if (mWifiDirectCheckBox.isChecked()) {
			boolean isValidSsid = !TextUtils.isEmpty(mSsid.getText().toString());
			boolean isValidWidiIp = !TextUtils.isEmpty(mWidiIp.getText().toString());
			boolean isValidWidiPass = true;
			// Security other than position 0 needs a password, either typed or kept from before.
			// Example: WPA selected, empty field and a stored password is valid; with no stored
			// password it fails.
			if (mSecurity.getSelectedItemPosition() != 0) {
				String editPassword = mWidiPassword.getText().toString();
				String password = TextUtils.isEmpty(editPassword) ? mFormerWidiPassword : editPassword;
				isValidWidiPass = !TextUtils.isEmpty(password);
			}
			logger.trace("checkInputValue() - end");
			isValid = isValidSsid && isValidWidiIp && isValidWidiPass;
		} else {
			logger.trace("checkInputValue() - end");
			isValid = !TextUtils.isEmpty(mOfficeIp.getText().toString());
		}

		return isValid;
	}

	/**
	 * 画面の入力値をクリアする。
	 */
	private void reset() {
		logger.trace("reset() - start");

		mAdminUser.setText("");
		mAdminPassword.setText("");
		mOfficeIp.setText("");
		mWifiDirectCheckBox.setChecked(false);
		mSsid.setText("");
		mSecurity.setSelection(0);
		mWidiPassword.setText("");
		mWidiIp.setText("");
		// Clearing the kept password makes an empty field mean "no password" again, and the hint
		// changes back to match.
		mFormerWidiPassword = null;
		mWidiPassword.setHint(R.string.PROPERTY_PASSWORD);

		logger.trace("reset() - end");
	}

	/**
	 * 入力制限を設定する
	 */
	private void setInputFilter() {
		logger.trace("setInputFilter() - start");

		// アドミンユーザの入力制限を設定する
		InputFilter[] adminFilter = InputFilterFactory.create(InputFilterType.ASCII, ADMIN_MAX_LENGTH);
		// The admin user and password share one filter array: ASCII only, at most 128 characters.
		mAdminUser.setFilters(adminFilter);

		// アドミンパスワードの入力制限を設定する
		mAdminPassword.setFilters(adminFilter);

		// 装置IPアドレスの入力制限を設定する
		InputFilter[] officeIpFilter = InputFilterFactory.create(InputFilterType.IP_HOST, OFFICE_IP_MAX_LENGTH);
		mOfficeIp.setFilters(officeIpFilter);

		// WiFi Direct（本体）SSIDの入力制限を設定する
		InputFilter[] widiSsidFilter = InputFilterFactory.create(InputFilterType.ASCII, WIDI_SSID_MAX_LENGTH);
		mSsid.setFilters(widiSsidFilter);

		// WiFi Direct（本体）パスワードの入力制限を設定する
		InputFilter[] widiPasswordFilter = InputFilterFactory.create(InputFilterType.ASCII, WIDI_PASSWORD_MAX_LENGTH);
		mWidiPassword.setFilters(widiPasswordFilter);

		// WiFi Direct（本体）IPアドレスの入力制限を設定する
		InputFilter[] widiIpFilter = InputFilterFactory.create(InputFilterType.IP_ADDRESS, WIDI_IP_MAX_LENGTH);
		// The direct address filter uses IP_ADDRESS with a limit of 15 characters, while the
		// office field uses IP_HOST and allows 127.
		mWidiIp.setFilters(widiIpFilter);

		logger.trace("setInputFilter() - end");
	}

	/**
	 * Deviceインスタンス生成エラー処理
	 *
	 * @param error Deviceインスタンス生成エラーコード
	 * @return エラーコードのリソースID
	 */
	private int getErrorMessageId(DeviceInfo.DeviceInfoCreateErrorCode error) {
		logger.trace("getErrorMessageId() - start");

		final Map<DeviceInfo.DeviceInfoCreateErrorCode, Integer> errorMapForLocal = new HashMap<DeviceInfo.DeviceInfoCreateErrorCode, Integer>() {
			{
				put(DeviceInfo.DeviceInfoCreateErrorCode.UNKNOWN, R.string.error_nfc_write_invalid_data);
				put(DeviceInfo.DeviceInfoCreateErrorCode.DEVICE_NOT_FOUND, R.string.error_cannot_connect_offline);
			}
		};
		final Map<DeviceInfo.DeviceInfoCreateErrorCode, Integer> errorMapForWidi = new HashMap<DeviceInfo.DeviceInfoCreateErrorCode, Integer>() {
			{
				put(DeviceInfo.DeviceInfoCreateErrorCode.UNKNOWN, R.string.error_nfc_write_invalid_data);
				put(DeviceInfo.DeviceInfoCreateErrorCode.DEVICE_NOT_FOUND, R.string.error_cannot_connect_invalid_guest_connect_info);
			}
		};
		int id;
		// mConnectionType is set in onConnectionCompleted. Any other value, including null, uses
		// the direct map. Example: DEVICE_NOT_FOUND over LOCAL_NETWORK gives
		// error_cannot_connect_offline; over DEVICE_DIRECT it gives
		// error_cannot_connect_invalid_guest_connect_info.
		if (ConnectionInfo.ConnectionType.LOCAL_NETWORK == mConnectionType) {
			logger.trace("getErrorMessageId() - end");
			id = errorMapForLocal.get(error);
		} else {
			logger.trace("getErrorMessageId() - end");
			id = errorMapForWidi.get(error);
		}
		return id;
	}

	/**
	 * 接続エラー処理
	 *
	 * @param error 接続エラー
	 * @return エラーコードのリソースID
	 */
	private int getErrorMessageId(DeviceConnection.ConnectionErrorCode error) {
		// Maps the four listed connection errors to messages, regardless of the connection type.
		final Map<DeviceConnection.ConnectionErrorCode, Integer> errorMap = new HashMap<DeviceConnection.ConnectionErrorCode, Integer>() {
			{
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
