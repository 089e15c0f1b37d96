/*
 * Lets an edit through only when the field's resulting text is still a prefix of a dotted IPv4
 * address whose every group is at most 255.
 */
package com.velralio.smartprint.filter;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IpAddressInputFilter implements InputFilter {
	private static final Logger logger = LoggerFactory.getLogger(IpAddressInputFilter.class);

	// Accepts partially typed dotted IPv4 addresses (up to four groups of 1-3 digits)
	private static final Pattern TEXT_FILTER = Pattern.compile(
			"^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?");
	private static final int MAX_IP_ADDRESS_NUMBER = 255;

	public IpAddressInputFilter() {
	}

	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		logger.trace("filter(CharSequence, int, int, Spanned, int, int) - start");

		String destString = dest.toString();
		// Rebuilds the text as it would read after the edit: dest "192.16" with "8" typed at the
		// end gives "192.168".
		String matchStr = destString.substring(0, dstart) + source.subSequence(start, end) + destString.substring(dend);
		CharSequence result = "";
		if (TEXT_FILTER.matcher(matchStr).matches()) {
			// String.split drops trailing empty strings, so "10.0." splits to "10" and "0", and
			// Integer.valueOf never sees an empty group.
			String[] splits = matchStr.split("\\.");
			boolean isMatch = true;
			for (int i = 0; i < splits.length; i++) {
				Integer number = Integer.valueOf(splits[i]);
				// Typing "6" after "192.25" makes "192.256", whose 256 rejects the edit.
				if (MAX_IP_ADDRESS_NUMBER < number) {
					isMatch = false;
					break;
				}
			}
			result = isMatch ? source : "";
		}

		logger.trace("filter(CharSequence, int, int, Spanned, int, int) - end");
		return result;
	}
}
