/*
 * Builds the InputFilter arrays that an Android text field takes, mapping each InputFilterType to
 * a fresh instance of its package-private filter class. Both public create methods go through
 * createFilter, and the two-argument form adds a length cap after the type filter. A null type
 * yields a filter that returns its source unchanged.
 */
package com.velralio.smartprint.filter;

import android.text.InputFilter;
import android.text.Spanned;

public final class InputFilterFactory {
	/**
	 * Returns a one-element array, suited to TextView.setFilters.
	 */
	public static InputFilter[] create(InputFilterType type) {
		return new InputFilter[]{createFilter(type)};
	}

	/**
	 * Android runs the array in order, so the type filter sees each edit first, and LengthFilter
	 * then trims what it let through to maxLength characters.
	 */
	public static InputFilter[] create(InputFilterType type, int maxLength) {
		InputFilter[] inputFilters = new InputFilter[2];
		inputFilters[0] = createFilter(type);
		inputFilters[1] = new InputFilter.LengthFilter(maxLength);
		return inputFilters;
	}

	private static InputFilter createFilter(InputFilterType type) {
		// Pass-through filter used when no type is given
		InputFilter resultFilter = new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				return source;
			}
		};

		// No current constant reaches the default branch, since all ten are listed. A constant
		// added later without a case falls back to the pass-through filter.
		if (type != null) {
			InputFilter inputFilter;
			switch (type) {
			case SHARE_NAME:
				inputFilter = new ShareNameInputFilter();
				break;
			case PORT_NUMBER:
				inputFilter = new PortNumberInputFilter();
				break;
			case IP_HOST:
				inputFilter = new IpHostInputFilter();
				break;
			case IP_ADDRESS:
				inputFilter = new IpAddressInputFilter();
				break;
			case LOGIN_USER_NAME:
				inputFilter = new LoginUserNameInputFilter();
				break;
			case FILE_NAME:
				inputFilter = new FileNameInputFilter();
				break;
			case ASCII:
				inputFilter = new AsciiInputFilter();
				break;
			case ALNUM:
				inputFilter = new AlnumInputFilter();
				break;
			case HALF_WIDTH_NUMBER:
				inputFilter = new HalfWidthNumberInputFilter();
				break;
			case HALF_WIDTH_ALPHANUMERIC:
				inputFilter = new HalfWidthAlphanumericInputFilter();
				break;
			default:
				inputFilter = resultFilter;
			}
			resultFilter = inputFilter;
		}
		return resultFilter;
	}

}
