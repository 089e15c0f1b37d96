/*
 * Writes the app's current device information to an NFC tag through the SDK's NFCWriter. onCreate
 * creates the writer, onResume opens a write session with a completion/error handler, and onPause
 * stops it, so a session is open only while the screen is in the foreground. Tag intents that
 * reach onNewIntent are handed to the writer's non-public writeToTag method by reflection. On
 * success the handler opens the completion screen and closes this one. On error it shows an alert
 * chosen by getErrorMessageId, and offers the NFC settings screen when NFC is switched off.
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
import com.velralio.mobilesdk.NFCActivityInterface;
import com.velralio.mobilesdk.NFCReader;
import com.velralio.mobilesdk.NFCWriter;
import com.velralio.mobilesdk.NFCWriter.NFCWriterErrorCode;
import com.velralio.mobilesdk.NFCWriter.NFCWriterHandler;
import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;
import com.velralio.smartprint.easyconnection.EasyConnectionFlow;
import com.velralio.smartprint.print.DeviceInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * NFCタグへの書き込み画面のActivityクラス
 */
public class NfcWriteActivity extends ConnectionActivity implements NFCActivityInterface {

	private NFCWriter mWriter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_nfc_read_write);
	    ((TextView)findViewById(R.id.textView1)).setText(R.string.touch_nfc_write_title);
	    mWriter = new NFCWriter(this);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    if (mWriter != null) {
	    	
	    	// NFCへの書き込み
	    	boolean result = mWriter.startWrite(MyApplication.getInstance().getDeviceInfo(), new NFCWriterHandler() {
				
	    		// 完了時の処理
				@Override
				public void complete() {
					startActivity(new Intent(getApplicationContext(), NfcWriteCompletedActivity.class));
					finish();
				}

				// エラー時の処理
				@Override
				public void error(NFCWriterErrorCode errorCode) {

					// Only disabled NFC gets the OK/Cancel dialog. Cancel closes the screen. OK
					// opens system settings but leaves this activity in place, so coming back from
					// settings runs onResume and starts a new write.
					if (errorCode == NFCWriterErrorCode.INVALID_MOBILE_SETTING) {
						// 端末のNFC設定が無効の場合
						showOkCancelAlert(getErrorMessageId(errorCode), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which){
									
								case DialogInterface.BUTTON_NEGATIVE:
									finish();
									break;
									
								case DialogInterface.BUTTON_POSITIVE:
									// ACTION_NFC_SETTINGS exists only from API 16 (Jelly Bean), so
									// older devices fall back to the general wireless settings
									// screen.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										// Android 4.1以降の場合
										startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
								    } else {
								    	// Android 4.1より古い場合
								    	startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
								    }
									break;
								}
							}
						});
					} 
					else {
						// その他のエラーの場合
						showOkAlert(getErrorMessageId(errorCode));
					}
				}
	    	});
	    	
	    	// A false return means the write session could not be started at all, so the user is
	    	// told and the screen closes when OK is pressed.
	    	if (!result) {
	    		showOkAlert(R.string.error_unexpected, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
	    	}
	    }
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mWriter != null) {
			// Pairs with startWrite in onResume, so a paused screen holds no write session and
			// each resume starts a fresh one.
			mWriter.stopWrite();
		}
	}

	@Override
	protected EasyConnectionFlow createFlow() {
		// このActivityでは使用しないので何もしない
		return null;
	}

	@Override
	protected void onConnectionCompleted(ConnectionInfo sdkConnection, DeviceInfo device, com.velralio.smartprint.easyconnection.ConnectionInfo connection) {
		// このActivityでは使用しないので何もしない
	}

	private int getErrorMessageId(NFCWriterErrorCode errorCode) {

		// The map is rebuilt on every call; UNSUPPORTED_TAG and UNKNOWN share the same generic
		// write-failure message.
		final Map<NFCWriterErrorCode, Integer> errorMap = new HashMap<NFCWriterErrorCode, Integer>() {
			{
				put(NFCWriterErrorCode.UNSUPPORTED_MOBILE, R.string.error_nfc_nosupport);
				put(NFCWriterErrorCode.INVALID_MOBILE_SETTING, R.string.error_nfc_disable);
				put(NFCWriterErrorCode.UNSUPPORTED_TAG, R.string.error_nfc_write_unknown);
				put(NFCWriterErrorCode.TAG_CAPACITY_LACK, R.string.error_nfc_write_capacity_over);
				put(NFCWriterErrorCode.UNKNOWN, R.string.error_nfc_write_unknown);
			}
		};

		return errorMap.get(errorCode);
	}

	@Override
	public void setReader(NFCReader nfcReader) {
		// このActivityでは使用しないので何もしない		
	}

	@Override
	public void setWriter(NFCWriter nfcWriter) {
		// このActivityでは使用しないので何もしない
	}
	
	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		final String action = intent.getAction();
		// Only the three NFC discovery actions are forwarded to the writer; any other intent
		// delivered here is ignored.
		if ((NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) || (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
				|| (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action))) {
			if (mWriter != null) {
				// SDK内部の書き込み処理をリフレクションで呼び出す
				try {
					// writeToTag is looked up by name with a single Intent parameter and made
					// accessible because it is not public. Lookup, access and invocation failures
					// are only printed, so the user sees no alert for that tag.
					Method method = NFCWriter.class.getDeclaredMethod("writeToTag", Intent.class);
					method.setAccessible(true);
					method.invoke(mWriter, intent);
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
