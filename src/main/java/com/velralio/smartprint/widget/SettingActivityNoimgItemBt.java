package com.velralio.smartprint.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velralio.smartprint.R;

/**
 * Settings list entry without an arrow: a title and a value (version_data), inflated from
 * setting_noimg_list_item.
 */
public class SettingActivityNoimgItemBt extends LinearLayout {
    private TextView title;

    public SettingActivityNoimgItemBt(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.setting_noimg_list_item, this);
        title = (TextView) findViewById(R.id.setting_noimg_item_title);
    }

    public void setTitleText(int resId) {
        title.setText(resId);
    }
}
