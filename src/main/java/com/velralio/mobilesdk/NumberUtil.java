/*
 * Turns hexadecimal or decimal text into int values, with one variant that returns decimal text,
 * or null, instead of throwing.
 */
package com.velralio.mobilesdk;

class NumberUtil {

    /**
     * Radix 16 takes either case and a sign: "ff" gives 255 and "-1A" gives -26, while "0x1F" and
     * null both throw.
     */
    static int convertHexStringToNumber(String hex) throws NumberFormatException {
        return Integer.parseInt(hex, 16);
    }

    /**
     * Null when the text is no hexadecimal number.
     */
    static String convertHexStringToDecString(String hex) {
        try {
            return String.valueOf(convertHexStringToNumber(hex));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static int convertDecStringToNumber(String dec) throws NumberFormatException {
        return Integer.parseInt(dec);
    }
}
