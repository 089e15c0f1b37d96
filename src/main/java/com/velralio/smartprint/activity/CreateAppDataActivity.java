/*
 * Answers an intent with action "create_sdp_app_data" by building app data JSON for every
 * AppDataCreator.DataType. The result is encrypted with EncryptNative and returned as
 * "encrypted_app_data" with RESULT_OK. Any other action, a creator error or an encoding failure
 * returns RESULT_CANCELED. A non-cancelable progress dialog stays up until the creator calls back.
 */
package com.velralio.smartprint.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.velralio.encryptutil.EncryptNative;
import com.velralio.smartprint.R;
import com.velralio.smartprint.setting.AppDataCreator;

import java.io.UnsupportedEncodingException;
import java.util.EnumSet;

import org.json.JSONObject;

public class CreateAppDataActivity extends Activity {
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The match ignores case, and a null action fails the match, which takes the cancel
        // branch.
        if(!"create_sdp_app_data".equalsIgnoreCase(this.getIntent().getAction())){
    		//it should be returned if intent of caller isn't matched action 
    		this.setResult(RESULT_CANCELED);
        	this.finish();
    	}else{
            // プログレスダイアログを表示
    		mProgressDialog = new ProgressDialog(this);
    		mProgressDialog.setMessage(getText(R.string.creating_app_data));
    		mProgressDialog.setCanceledOnTouchOutside(false);
    		// The dialog cannot be dismissed by the user, so it stays until complete or error
    		// runs.
    		mProgressDialog.setCancelable(false);
    		mProgressDialog.show();
        	
            AppDataCreator dataCreator = new AppDataCreator();
            dataCreator.createAppDataJson(EnumSet.allOf(AppDataCreator.DataType.class), new AppDataCreator.AppDataCreateHandler(){
    			@Override
    			public void complete(JSONObject json) {
    				mProgressDialog.dismiss();
    				Intent intent = new Intent();
                    try {
                        // 暗号化
                        byte[] encryptBytes = EncryptNative.encrypt(json.toString().getBytes("UTF-8"));
                        intent.putExtra("encrypted_app_data", encryptBytes);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        // The cancelled result still carries the intent, which has no data extra.
                        setResult(RESULT_CANCELED, intent);
                        finish();
                        return;
                    }

                    setResult(RESULT_OK, intent);
					finish();
    			}
    			@Override
    			public void error(AppDataCreator.AppDataCreateErrorCode error) {
    				mProgressDialog.dismiss();
    				setResult(RESULT_CANCELED);
					finish();
    			}
            });
    	}
    }

	@Override
	protected void onDestroy() {
		// Closes the dialog if the activity is destroyed before the creator calls back.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

}
