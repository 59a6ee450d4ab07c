/*
 * Converts a non-negative int to text in a given base, using digits 0-9 and then letters from A
 * upward.
 */
package com.velvitia.photo.selfie.util;

public class NumberBase {
	public static String toBaseString(int sour, int base) {
		int value = sour;
		String baseStr = "";
	    // Digits come out least significant first and are prepended. For 255 in base 16: 255 % 16
	    // = 15 gives "F", then 15 gives "FF". A value of 0 or below returns "". The base must be
	    // at least 2, and letters run only as far as base 36.
	    while (value > 0) {
	        int rest = value % base;
	        if (rest < 10) baseStr = rest + baseStr;
	        else baseStr = (char) (rest + 'A' - 10) + baseStr;
	        value /= base;
	    }
	    return baseStr;
	}
}
