/*
 * Android text filter that keeps an insertion only when every inserted character is a letter or
 * digit, and otherwise drops the whole insertion.
 */
package com.velralio.smartprint.filter;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AlnumInputFilter implements InputFilter {
	private static final Logger logger = LoggerFactory.getLogger(AlnumInputFilter.class);

	/**
	 * Java's POSIX Alnum class covers only ASCII letters and digits. The star lets an empty
	 * source, as in a deletion, match.
	 */
	private static final Pattern TEXT_FILTER = Pattern.compile("\\p{Alnum}*");

    public AlnumInputFilter() {
    }

    public CharSequence filter(
    		CharSequence source,
    		int start,
            int end,
            Spanned dest,
            int dstart,
            int dend) {

    	logger.trace("filter(CharSequence, int, int, Spanned, int, int) - start");

        CharSequence result = "";

        // A null source counts as a rejection. Pasting "ab1" keeps it, while "ab-1" loses all four
        // characters.
        if ((source != null) && TEXT_FILTER.matcher(source.toString()).matches()) {
            result = source;
        }

    	logger.trace("filter(CharSequence, int, int, Spanned, int, int) - end");
        return result;
    }
}
