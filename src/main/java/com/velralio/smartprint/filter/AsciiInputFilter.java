/*
 * Keeps an insertion only when all of its text is ASCII, and replaces it with nothing otherwise.
 */
package com.velralio.smartprint.filter;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AsciiInputFilter implements InputFilter {
	private static final Logger logger = LoggerFactory.getLogger(AsciiInputFilter.class);

	/**
	 * \p{ASCII} spans code points 0 to 127, control characters included. The star accepts an empty
	 * source, so deletions pass.
	 */
	private static final Pattern TEXT_FILTER = Pattern.compile("\\p{ASCII}*");

    public AsciiInputFilter() {
    }

    public CharSequence filter(
    		CharSequence source,
    		int start,
            int end,
            Spanned dest,
            int dstart,
            int dend) {

    	logger.trace("filter(CharSequence, int, int, Spanned, int, int) - start");

        boolean isMatch = TEXT_FILTER.matcher(source.toString()).matches();
        // Returning the empty string drops the whole insertion, so pasting text that mixes "é"
        // into plain letters adds nothing.
        CharSequence result = isMatch ? source : "";

    	logger.trace("filter(CharSequence, int, int, Spanned, int, int) - end");
        return result;
    }
}
