/*
 * Keeps the field holding a port number: each insertion must be one to five digits, and the
 * resulting whole value may not exceed 65535.
 */
package com.velralio.smartprint.filter;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PortNumberInputFilter implements InputFilter {
	private static final Logger logger = LoggerFactory.getLogger(PortNumberInputFilter.class);
	
	private static final Pattern TEXT_FILTER = Pattern.compile("^\\d{1,5}$");
	private static final int MAX_PORT_NUMBER = 65535;
	
    public PortNumberInputFilter() {
    }

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    	logger.trace("filter(CharSequence, int, int, Spanned, int, int) - start");

        String destString = dest.toString();
		// Builds the field text as it would be after the edit. With dest "6553", typing "5" gives
		// 65535 and is kept, while "6" gives 65536 and is dropped.
		String matchStr = destString.substring(0, dstart) + source + destString.substring(dend);
		CharSequence result = source;
        // The digit check applies to the inserted text alone, so only the parsed combined value
        // enforces the upper bound.
        if (!TEXT_FILTER.matcher(source.toString()).matches()) {
        	     result = "";
        } else {
		// The combined text may exceed the int range, so it is parsed as a long
		if (65535 < Long.valueOf(matchStr)) {
		    result = "";
		}
		}

    	logger.trace("filter(CharSequence, int, int, Spanned, int, int) - end");
        return result;
    }
}
