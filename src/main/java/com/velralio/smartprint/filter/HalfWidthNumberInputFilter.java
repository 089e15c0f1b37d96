/*
 * Admits only inserted text made of the ASCII digits 0 to 9 and drops anything else, full-width
 * digits included.
 */
package com.velralio.smartprint.filter;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HalfWidthNumberInputFilter implements InputFilter {
	private static final Logger logger = LoggerFactory.getLogger(HalfWidthNumberInputFilter.class);

	/**
	 * A pasted "12a" fails as a whole, so nothing is inserted. An empty source also fails, yet
	 * returning "" for it changes nothing, so deletions go through.
	 */
	private static final Pattern TEXT_FILTER = Pattern.compile("^[0-9]+$");

    public HalfWidthNumberInputFilter() {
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
