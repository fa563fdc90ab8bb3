/*
 * Holds an offset in minutes and formats it as HH:mm, adding Chinese day prefixes for offsets that
 * pass one day. It also holds shared zone constants: the default zone's raw offset, the epoch, and
 * GMT and GMT+8 zones. Any value below -1440 minutes prints as UNSET.
 */
package com.norsato.timezone;

import java.util.Date;
import java.util.TimeZone;

/**
 * 表示一个时间偏移量
 * 
 */
public class TimeOffset {
	public static final int defaultRawOffset = TimeZone.getDefault()
			.getRawOffset();
	/**
	 * For example, a default zone of GMT+8 has a raw offset of 28800000 ms, which gives 480
	 * minutes.
	 */
	public static final int defaultOffsetMinutes = defaultRawOffset / 60000;
	public static final Date epoch = new Date(0L); // GMT:1970-01-01/00:00:00
	public static final TimeZone gmtZone = TimeZone.getTimeZone("GMT");
	public static final TimeZone gmt8Zone = TimeZone.getTimeZone("GMT+8:00");
	public static final TimeOffset ZERO = new TimeOffset(0);
	public static final TimeOffset FOUR_HOURS = new TimeOffset(240);
	public static final TimeOffset TWELVE_HOURS = new TimeOffset(720);
	public static final TimeOffset UNSET = new UnsetOffset();
	public final int minutes;

	TimeOffset() {
		// -4096 is below -1440, so toString prints such an offset as UNSET.
		this(-4096);
	}

	private TimeOffset(int m) {
		this.minutes = m;
	}

	/**
	 * HH:mm
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(5);
		if (minutes < -1440) {
			sb.append(UNSET.toString());
		} else {
			int m = minutes;
			// For example, 3000 minutes gives 3000/1440 + 1 = 3, so the prefix is 第3日 and the
			// remainder of 120 prints as 02:00.
			if (m >= 2880) {
				sb.append("\u7b2c");// 第
				sb.append(m / 1440 + 1);// 几
				sb.append("\u65e5");// 日
				m %= 1440;
			} else if (m > 1440) {
				m -= 1440;
				sb.append("\u6b21\u65e5");// 次日
			}
			int h = m / 60;
			if (h > -10 && h < 10)
				sb.append('0');
			sb.append(h);
			sb.append(':');
			h = m % 60;
			h = Math.abs(h);
			if (h > -10 && h < 10)
				sb.append('0');
			sb.append(h);
		}
		return sb.toString();
	}
}
