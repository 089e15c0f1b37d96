/*
 * Common base for the app's ordinary screens. Each instance is added to ViewManager in onCreate
 * and removed in onDestroy. DataManager's SD card dialog is set up on creation and on each new
 * intent, and the SD card is measured on every resume. onCreate also requests a custom title,
 * which subclasses fill after their own setContentView.
 */
package com.velralio.smartprint.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.velralio.smartprint.R;
import com.velralio.smartprint.util.DataManager;
import com.velralio.smartprint.util.ViewManager;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseActivity extends UpdateDbActivity {
    private final static Logger logger = LoggerFactory.getLogger(BaseActivity.class);

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.trace("onCreate(Bundle) - start"); //$NON-NLS-1$

        super.onCreate(savedInstanceState);
        ViewManager.getInstance().addActivity(this);
        DataManager.getInstance().createSDCardDialog(this, R.string.USB_CONN);
        // Must run before any setContentView; subclasses call setContentView only after
        // super.onCreate, so the order holds.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        logger.trace("onCreate(Bundle) - end"); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        logger.trace("onNewIntent(Intent) - start"); //$NON-NLS-1$

        super.onNewIntent(intent);
        DataManager.getInstance().createSDCardDialog(this, R.string.USB_CONN);

        logger.trace("onNewIntent(Intent) - end"); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * @see com.velralio.smartprint.activity.UpdateDbActivity#onResume()
     */
    @Override
    protected void onResume() {
        logger.trace("onResume() - start"); //$NON-NLS-1$

        super.onResume();
        DataManager.getInstance().measureSDCard();

        logger.trace("onResume() - end"); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        logger.trace("onDestroy() - start"); //$NON-NLS-1$

        super.onDestroy();
        ViewManager.getInstance().removeActivity(this);

        logger.trace("onDestroy() - end"); //$NON-NLS-1$
    }

    /**
     * AlertDailog消すかのフラグ
     * 
     * @param dialog
     * @param close
     */
    protected void keepCloseDialog(DialogInterface dialog, boolean close) {
        logger.trace("keepCloseDialog(DialogInterface, boolean) - start"); //$NON-NLS-1$

        try {
            // Writes the boolean into Dialog's private mShowing field by reflection; any
            // exception, such as the field being absent, is logged and otherwise ignored.
            Field field = Dialog.class.getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, close); 
        } catch (Exception e) {
            logger.warn("keepCloseDialog(DialogInterface, boolean)", e); //$NON-NLS-1$

            e.printStackTrace();
        }

        logger.trace("keepCloseDialog(DialogInterface, boolean) - end"); //$NON-NLS-1$
    }
}
