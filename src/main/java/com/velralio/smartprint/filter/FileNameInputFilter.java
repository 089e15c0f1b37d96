/*
 * Blocks any insertion whose text contains a slash and lets everything else through unchanged.
 */
package com.velralio.smartprint.filter;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileNameInputFilter implements InputFilter {
	private static final Logger logger = LoggerFactory.getLogger(FileNameInputFilter.class);
	
	/**
	 * Matches text with one or more slashes anywhere, so "a/b" and "/" match while "a.txt" does
	 * not.
	 */
	private static final Pattern TEXT_FILTER = Pattern.compile(".*/+.*");
	
    public FileNameInputFilter() {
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
        
        
        // The test is inverted: a match means rejection, and the empty string then replaces the
        // insertion.
        if (!TEXT_FILTER.matcher(source.toString()).matches()) {
        	result = source;
        }

    	logger.trace("filter(CharSequence, int, int, Spanned, int, int) - end");
        return result;
    }
}
