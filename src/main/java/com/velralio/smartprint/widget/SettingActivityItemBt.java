/*
 * Compound row that inflates its layout into itself when constructed and keeps the title view, so
 * setTextViewText() can put a string resource on it.
 */
package com.velralio.smartprint.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velralio.smartprint.R;

/**
 * Settings list entry made of a title and an arrow, inflated from setting_list_item.
 */
public class SettingActivityItemBt extends LinearLayout {
    private TextView tv;

    public SettingActivityItemBt(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.setting_list_item, this);
        // Looked up right after inflating, since the title exists inside this view only once the
        // layout has been added.
        tv = (TextView) findViewById(R.id.setting_item_title);
    }

    public void setTextViewText(int resId) {
        tv.setText(resId);
    }
}
