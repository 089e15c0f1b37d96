/*
 * Shows the downloading screen layout on top of UpdateDbActivity. Its lifecycle overrides only log
 * and call the superclass. The back key is its one change in behaviour: it finishes the screen
 * with a right-exit animation and consumes the event.
 */
package com.velralio.smartprint.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.velralio.smartprint.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ダウンドロード中画面
 */
public class CloudDownloadingActivity extends UpdateDbActivity {

    private static final Logger logger = LoggerFactory.getLogger(CloudDownloadingActivity.class);

    /**
     * OnCreateの処理
     * @param savedInstanceState saved instance
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        logger.trace("onCreate(Bundle) - start");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_downloading_layout);

        logger.trace("onCreate(Bundle) - end");
    }

    /**
     * Resumeの処理
     */
    @Override
    protected void onResume() {
        logger.trace("onResume() - start");

        super.onResume();

        logger.trace("onResume() - end");
    }

    /**
     * 終了時の処理
     */
    @Override
    protected void onDestroy() {
        logger.trace("onDestroy() - start");

        super.onDestroy();

        logger.trace("onDestroy() - end");
    }

    /**
     * キーダウン時の処理
     * @param keyCode keyCode
     * @param event   event
     * @return ---------- 戻値 ----------<br>
     *                   キーイベントを消費したかどうか
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        logger.trace("onKeyDown(int, KeyEvent) - start");

        // An enter animation of 0 means the screen being revealed uses none. Returning true stops
        // the superclass from also handling the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, R.anim.back_right_out);

            logger.trace("onKeyDown(int, KeyEvent) - end");
            return true;
        }
        boolean returnboolean = super.onKeyDown(keyCode, event);
        logger.trace("onKeyDown(int, KeyEvent) - end");
        return returnboolean;
    }

}
