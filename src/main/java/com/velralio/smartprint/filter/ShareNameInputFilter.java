/*
 * Drops insertions made up wholly of characters from a fixed set of punctuation marks, and keeps
 * all other text unchanged.
 */
package com.velralio.smartprint.filter;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ShareNameInputFilter implements InputFilter {
	private static final Logger logger = LoggerFactory.getLogger(ShareNameInputFilter.class);
	
	/**
	 * Set: slash, backslash, colon, star, question mark, double quote, angle brackets, bar, hash,
	 * braces, percent, ampersand and tilde. The whole source must consist of these to match.
	 */
	private static final Pattern TEXT_FILTER = Pattern.compile(
			"^[/\\\\:*?\"<>|#\\{\\}%&~]+$");
	
    public ShareNameInputFilter() {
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
        
        // Typing "#" is refused, while "share1" passes. An empty source does not match the plus,
        // so it is returned and deletions proceed.
        if (!TEXT_FILTER.matcher(source.toString()).matches()) {
            result = source;
        }
        
    	logger.trace("filter(CharSequence, int, int, Spanned, int, int) - end");
        return result;
    }
}
