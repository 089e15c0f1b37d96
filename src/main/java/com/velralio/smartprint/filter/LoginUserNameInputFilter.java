/*
 * Limits typed user names to printable ASCII without spaces, and refuses insertions made up only
 * of characters from a reserved set.
 */
package com.velralio.smartprint.filter;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LoginUserNameInputFilter implements InputFilter {
	private static final Logger logger = LoggerFactory.getLogger(LoginUserNameInputFilter.class);
	
	/**
	 * The range ! to ~ covers code points 33 to 126, so a space or any non-ASCII character fails
	 * this first test.
	 */
	private static final Pattern TEXT_FILTER_IN = Pattern.compile(
			"^[!-~]+$");
	/**
	 * Reserved set: double quote, slash, square brackets, colon, semicolon, bar, equals, comma,
	 * plus, star, question mark and angle brackets.
	 */
	private static final Pattern TEXT_FILTER_OUT = Pattern.compile(
			"^[\"/\\[\\]:;\\|=,\\+\\*\\?<>]+$");
	
    public LoginUserNameInputFilter() {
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
        
        // Both tests must agree: typing "a" passes, while ":" passes the first test but matches
        // the second and is dropped.
        if (TEXT_FILTER_IN.matcher(source.toString()).matches() &&
        		!TEXT_FILTER_OUT.matcher(source.toString()).matches()) {
            result = source;
        }
        
    	logger.trace("filter(CharSequence, int, int, Spanned, int, int) - end");
        return result;
    }
}
