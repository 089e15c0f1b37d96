/*
 * Settings screen with two buttons. Write opens QRReadActivity when the device has a camera, and
 * otherwise opens InputDeviceInfoActivity in manual input mode; read opens NfcReadActivity. Both
 * launches pass this class name as "FromActivityName" and use REQUEST_EASY_CONNECT. On RESULT_OK
 * the returned intent is redirected to InputDeviceInfoActivity and started, so its extras carry
 * over.
 */
package com.velralio.smartprint.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.widget.SettingActivityItemBt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NfcSettingActivity extends BaseActivity {

	private static final Logger logger = LoggerFactory
			.getLogger(NfcSettingActivity.class);
	
	/**
	 * Request code shared by both buttons, so onActivityResult handles write and read results
	 * alike.
	 */
	public static final int REQUEST_EASY_CONNECT = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		logger.trace("onCreate(Bundle) - start");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_setting_layout);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_text_view_webpage);
		
		initView();
		logger.trace("onCreate(Bundle) - end");
	}

	private void initView() {
		logger.trace("initView() - start");
		((TextView)findViewById(R.id.title_view)).setText(R.string.nfc_tag_setting);
		((TextView)findViewById(R.id.nfc_write_info)).setText(R.string.nfc_tag_setting_write_info);
		
		SettingActivityItemBt nfcWriteBtn = (SettingActivityItemBt)findViewById(R.id.bt_nfc_write);
		nfcWriteBtn.setTextViewText(R.string.nfc_tag_setting_write_button);
		nfcWriteBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				logger.trace("$View.OnClickListener.onClick(View) - start");
				
				Intent intent;
				// Without a camera, QR scanning is skipped and the device details are typed in by
				// hand.
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					intent = new Intent(NfcSettingActivity.this, QRReadActivity.class);
				}
				else {
					intent = new Intent(NfcSettingActivity.this, InputDeviceInfoActivity.class);
					intent.putExtra("inputType", InputDeviceInfoActivity.InputType.MANUAL_INPUT.toString());
				}
				// Tells the started screen it came from here; NfcReadActivity uses this to return
				// the tag data instead of connecting.
				intent.putExtra("FromActivityName", NfcSettingActivity.class.getName());
				startActivityForResult(intent, REQUEST_EASY_CONNECT);
				logger.trace("$View.OnClickListener.onClick(View) - end");
			}
		});
		
		((TextView)findViewById(R.id.nfc_read_info)).setText(R.string.nfc_tag_setting_read_info);
		
		SettingActivityItemBt nfcReadBtn = (SettingActivityItemBt)findViewById(R.id.bt_nfc_read);
		nfcReadBtn.setTextViewText(R.string.nfc_tag_setting_read_button);
		nfcReadBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				logger.trace("$View.OnClickListener.onClick(View) - start");
				
				Intent intent = new Intent(NfcSettingActivity.this, NfcReadActivity.class);
				intent.putExtra("FromActivityName", NfcSettingActivity.class.getName());
				startActivityForResult(intent, REQUEST_EASY_CONNECT);
				logger.trace("$View.OnClickListener.onClick(View) - end");
			}
		});
		
		logger.trace("initView() - end");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case REQUEST_EASY_CONNECT:
				if (resultCode == RESULT_OK) {
					// Reuses the result intent with its extras and retargets it; NfcReadActivity's
					// result, for example, arrives with inputType NFC_READ, so
					// InputDeviceInfoActivity receives that value.
					data.setClass(getApplicationContext(), InputDeviceInfoActivity.class);
					startActivity(data);
				}
				break;
			default:
				break;
		}
	}
}
