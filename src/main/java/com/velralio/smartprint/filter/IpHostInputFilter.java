/*
 * Accepts inserted text only when every character is an ASCII letter, digit, dot or hyphen.
 */
package com.velralio.smartprint.filter;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IpHostInputFilter implements InputFilter {
	private static final Logger logger = LoggerFactory.getLogger(IpHostInputFilter.class);

	/**
	 * Each typed or pasted chunk is judged by itself: "my-host.local" passes, while "my_host" is
	 * dropped whole because of the underscore.
	 */
	private static final Pattern TEXT_FILTER = Pattern.compile("^[0-9a-zA-Z\\.-]+$");

    public IpHostInputFilter() {
    }

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    	logger.trace("filter(CharSequence, int, int, Spanned, int, int) - start");

    	CharSequence result = source;
    	if (!TEXT_FILTER.matcher(source.toString()).matches()) {
    		result = "";
    	}
    	
    	logger.trace("filter(CharSequence, int, int, Spanned, int, int) - end");
        return result;
    }
}
