/*
 * Shows the about screen: the custom title text, the version string from AppInfoUtil, and support
 * and contact texts whose links respond to taps. It relies on BaseActivity.onCreate having
 * requested the custom-title feature before setContentView runs here.
 */
package com.velralio.smartprint.activity;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.util.AppInfoUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Class Name: AboutActivity.java
 * </p>
 */
public class AboutActivity extends BaseActivity {

    private final static Logger logger = LoggerFactory.getLogger(AboutActivity.class);
    private TextView mTitle;
    private TextView version;
    private TextView support;
    private TextView contact;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.trace("onCreate(Bundle) - start"); //$NON-NLS-1$

        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_text_view_webpage);
        mTitle = (TextView) findViewById(R.id.title_view);
        mTitle.setText(R.string.HOME_SCN_TITLE);

        version = (TextView) findViewById(R.id.about_version_value);
        version.setText(AppInfoUtil.getVersion(this));

        support = (TextView) findViewById(R.id.about_support);
        // LinkMovementMethod lets taps on links inside the text be followed instead of ignored.
        support.setMovementMethod(LinkMovementMethod.getInstance());

        contact = (TextView) findViewById(R.id.about_contact);
        contact.setMovementMethod(LinkMovementMethod.getInstance());

        logger.trace("onCreate(Bundle) - end"); //$NON-NLS-1$
    }

}
