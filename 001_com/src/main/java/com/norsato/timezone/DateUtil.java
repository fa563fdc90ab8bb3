/*
 * Counts whole calendar days by truncating both dates to local midnight and dividing the gap by
 * the milliseconds of a day.
 */
package com.norsato.timezone;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar days between dates in the local zone.
 */
public final class DateUtil {

	private DateUtil() {
	}

	/**
	 * The calendar days from {@code now} to {@code d}: 0 today, 1 tomorrow, -1 yesterday.
	 */
	public static int daysBetween(Date d, Date now) {
		// Rounding instead of truncating absorbs the daylight-saving days of 23 or 25 hours: 23
		// hours gives 0.958 day, which rounds to 1.
		return (int) Math.round((startOfDay(d) - startOfDay(now)) / 86400000d);
	}

	private static long startOfDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
