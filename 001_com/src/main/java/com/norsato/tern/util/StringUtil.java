/*
 * Price text with Locale.US, so the decimal mark is always '.' whatever the device locale; %.2f
 * rounds, so 3.456 gives "3.46".
 */
package com.norsato.tern.util;

import java.util.Locale;

/**
 * Text of prices.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/** A price in yuan with two decimals, as "12.50". */
	public static String formatMoney(double value) {
		return String.format(Locale.US, "%.2f", value);
	}
}
