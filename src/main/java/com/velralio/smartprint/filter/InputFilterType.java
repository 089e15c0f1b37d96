/*
 * Selects which character filter InputFilterFactory builds for a text field.
 */
package com.velralio.smartprint.filter;

public enum InputFilterType {
    ALNUM,

    ASCII,

    HALF_WIDTH_ALPHANUMERIC,

    HALF_WIDTH_NUMBER,

	IP_ADDRESS,

	IP_HOST,

	LOGIN_USER_NAME,

	PORT_NUMBER,

	SHARE_NAME,

	FILE_NAME
}
