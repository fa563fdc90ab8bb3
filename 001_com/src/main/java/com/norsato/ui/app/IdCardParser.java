/*
 * Validates identity numbers by first extracting the birth date and checking it strictly. For 18
 * characters it then compares a weighted sum of the first 17 digits, modulo 11, with the
 * check-character table. parseAge reuses the same date extraction.
 */
package com.norsato.ui.app;

import java.util.Calendar;

/**
 * Reads a resident identity card number (GB 11643): 18 characters, 17 digits and a check
 * character, or the older 15 digits. Characters 7 to 14 (7 to 12 in the old form, year 19xx) hold
 * the birth date.
 */
public final class IdCardParser {
	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String CHECK_CHARS = "10X98765432";

	private IdCardParser() {
	}

	/**
	 * True for a well-formed number whose birth date is a real day and, in the 18-character form,
	 * whose last character matches the check sum.
	 */
	public static boolean check(String id) {
		if (id == null || birthDate(id) == null)
			return false;
		if (id.length() == 15)
			return true;
		int sum = 0;
		for (int i = 0; i < 17; i++)
			sum += (id.charAt(i) - '0') * WEIGHTS[i];
		// The sum modulo 11 indexes CHECK_CHARS: a remainder of 2 requires 'X', and toUpperCase
		// also accepts a lower-case 'x'.
		return Character.toUpperCase(id.charAt(17)) == CHECK_CHARS.charAt(sum % 11);
	}

	/**
	 * Age in whole years today; -1 when the number holds no readable birth date. A birth date in the
	 * future gives a negative age.
	 */
	public static int parseAge(String id) {
		Calendar birth = id == null ? null : birthDate(id);
		if (birth == null)
			return -1;
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		// Compares day of year, so a birthday still to come this year takes one off the difference
		// of years.
		if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR))
			age--;
		return age;
	}

	private static Calendar birthDate(String id) {
		String digits;
		String date;
		if (id.length() == 18) {
			digits = id.substring(0, 17);
			date = id.substring(6, 14);
		} else if (id.length() == 15) {
			digits = id;
			date = "19" + id.substring(6, 12);
		} else {
			return null;
		}
		// Only the first 17 characters of the long form must be digits, which leaves the check
		// character free; the 15-character form must be digits throughout.
		for (int i = 0; i < digits.length(); i++)
			if (!Character.isDigit(digits.charAt(i)))
				return null;
		int year = Integer.parseInt(date.substring(0, 4));
		int month = Integer.parseInt(date.substring(4, 6));
		int day = Integer.parseInt(date.substring(6, 8));
		Calendar c = Calendar.getInstance();
		// Non-lenient, so a 31 February or a month 13 is rejected instead of rolled over. The
		// error only surfaces when getTimeInMillis computes the fields, which is why that call
		// sits inside the try.
		c.setLenient(false);
		c.clear();
		try {
			c.set(year, month - 1, day);
			c.getTimeInMillis();
		} catch (IllegalArgumentException e) {
			return null;
		}
		return c;
	}
}
