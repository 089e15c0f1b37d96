/*
 * Admits only inserted text made of ASCII digits and Latin letters, so full-width forms such as
 * "Ａ" are dropped.
 */
package com.velralio.smartprint.filter;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HalfWidthAlphanumericInputFilter implements InputFilter {
	private static final Logger logger = LoggerFactory.getLogger(HalfWidthAlphanumericInputFilter.class);

	/**
	 * The plus needs at least one character, so an empty source fails. The empty result then
	 * equals the source, and a deletion still proceeds.
	 */
	private static final Pattern TEXT_FILTER = Pattern.compile("^[0-9a-zA-Z]+$");

    public HalfWidthAlphanumericInputFilter() {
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
