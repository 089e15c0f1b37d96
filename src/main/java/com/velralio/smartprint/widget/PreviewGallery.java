/*
 * Gallery that turns every fling, whatever its speed, into one D-pad key press, so a fling moves
 * the selection by one page.
 */
package com.velralio.smartprint.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Page preview gallery that moves one page per fling.
 */
public class PreviewGallery extends Gallery {

    public PreviewGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A positive velocityX is a fling to the right, which maps to DPAD_LEFT, the previous
        // page.
        int key = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        // Gallery's own speed-based scrolling never runs, since the fling is not passed on.
        return true;
    }
}
