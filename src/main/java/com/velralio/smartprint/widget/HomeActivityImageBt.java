/*
 * Compound home-screen list button that inflates the home_list_item layout into itself and exposes
 * setters that swap its icon and title by resource id.
 */
package com.velralio.smartprint.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velralio.smartprint.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeActivityImageBt extends LinearLayout {
    private static final Logger logger = LoggerFactory.getLogger(HomeActivityImageBt.class);

    private TextView tv;
    private ImageView iv;

    /**
     * This constructor inflates nothing and leaves iv and tv null, so the setters below only work
     * on instances built through the attribute-set constructor, as happens when the view is
     * declared in XML.
     */
    public HomeActivityImageBt(Context context) {
        super(context);
    }

    public HomeActivityImageBt(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.home_list_item, this);

        iv = (ImageView)findViewById(R.id.home_list_icon);
        tv = (TextView)findViewById(R.id.home_list_title);
    }

    public void setImage1Resource(int resId) {
    	logger.trace("setImage1Resource(int) - start");
        iv.setImageResource(resId);
        logger.trace("setImage1Resource(int) - end");
    }
    
    public void setTextViewText(int resId) {
    	logger.trace("setTextViewText(int) - start");
        tv.setText(resId);
        logger.trace("setTextViewText(int) - end");
    }
}
