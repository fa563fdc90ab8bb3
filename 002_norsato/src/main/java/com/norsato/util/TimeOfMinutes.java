/*
 * Represents a time as a signed count of minutes, usually counted from midnight, and converts
 * between such counts, "H:M" strings and Dates. Counts below MIN_MINUTE are invalid and map to the
 * shared _invalid instance (minutes -4096); valueOf also reuses cached instances for 00:00, 04:00
 * and 12:00. Date conversions use the default zone's raw offset, read once into TIMEZONE_OFFSET,
 * so daylight saving is ignored, while trimMinutes and the one-argument trimDay work in UTC.
 * Counts beyond one day are allowed, and toString prints them with a day prefix.
 */
package com.norsato.util;

import com.norsato.tern.util.Misc;

import java.util.Date;
import java.util.TimeZone;

public class TimeOfMinutes{
	public final static int MIN_MINUTE=-24*60;
	public final static int DAY_MILLIS=24*60*60*1000;
	public final static int DAY_MINUTES=24*60;
	public final static int MINUTE_MILLIS=60*1000;
	public final static int TIMEZONE_OFFSET=TimeZone.getDefault().getRawOffset();
	public final static int TIMEZONE_OFFSET_MINUTES=TIMEZONE_OFFSET/MINUTE_MILLIS;
	public final static Date EVERYDAY=new Date(0);
	
	public final static TimeZone TZ_GMT = TimeZone.getTimeZone("GMT");
	public final static TimeZone TZ_BEIJING = TimeZone.getTimeZone("GMT+8:00");
	
	public static TimeOfMinutes valueOf(int minutes){
		if(0==minutes)
			return TimeOfMinutes._0000;
		if(240==minutes)
			return TimeOfMinutes._0400;
		if(720==minutes)
			return TimeOfMinutes._1200;
		if(isInvalid(minutes))
			return _invalid;
		return new TimeOfMinutes(minutes);
	}
	public static TimeOfMinutes valueOf(int hour, int min){
		return valueOf(hour*60+min);
	}
	/**
	 * Splits at the first colon, so "8:30" gives 8*60+30 = 510; text without a colon yields
	 * _invalid.
	 */
	public static TimeOfMinutes valueOf(String time){
		int idx=time.indexOf(':');
		if(-1== idx)
			return _invalid;
		return valueOf(Misc.toInt(time.substring(0,idx)), Misc.toInt(time.substring(idx+1)));
	}
	public static TimeOfMinutes valueOf(final Date day, final String time){
		int idx=time.indexOf(':');
		if(-1== idx)
			return _invalid;
		int hh=Misc.toInt(time.substring(0,idx));
		int mm=Misc.toInt(time.substring(idx+1));
		int minutes=hh*60+mm;
		// The count is shifted by the minute of the UTC day at which local midnight falls; with a
		// +8h zone that is 960, so "08:30" becomes 510+960 = 1470.
		return valueOf(fixMinutes(day, minutes));
	}
	public final int minutes;
	private TimeOfMinutes(int minutes){
		this.minutes=minutes;
	}
	public boolean isInvalid(){
		if(minutes<MIN_MINUTE)
			return true;
		return false;
	}
	public static boolean isInvalid(final int minutes){
		if(minutes<MIN_MINUTE)
			return true;
		return false;
	}
	public int getHour(){
		return minutes/60;
	}
	public int getMinute(){
		return minutes%60;
	}
	public int getMinutes(){
		return minutes;
	}
	/**
	 * Returns the minutes left until this time from the date's local clock: 600 (10:00) at 08:30
	 * local gives 600-510 = 90. The invalid sentinel is returned unchanged.
	 */
	public int getMinutes(final Date date){
		if(_invalid.minutes==minutes)
			return minutes;
		long t=date.getTime()-trimDay(date, TIMEZONE_OFFSET);
		return minutes-(int)(t/MINUTE_MILLIS);
	}
	@Override
	public String toString(){
		return toString(new StringBuilder(5), minutes).toString();
	}
	////////////////////////////////////////////////////////////////////
	public static final TimeOfMinutes _0000=new TimeOfMinutes(0);
	public static final TimeOfMinutes _0400=new TimeOfMinutes(4*60);
	public static final TimeOfMinutes _1200=new TimeOfMinutes(12*60);
    public static final TimeOfMinutes _invalid=new TimeOfMinutes(-256*16){
    	@Override
    	public String toString(){
    		return "-";
    	}
    	@Override
    	public int getHour(){
    		return minutes;
    	}
    	@Override
    	public int getMinute(){
    		return minutes;
    	}
	};
    /**
     * Day time is 06:00 through 18:00, both ends inclusive.
     */
    public static boolean isDayTime(final int minutes){
    	if(minutes>=6*60 && minutes<=18*60){
    		return true;
    	}
    	return false;
    }
    public static boolean isDayTime(int minutes, final TimeZone timezone){
    	// Adds the zone's raw offset first, so minute 0 with TZ_BEIJING becomes 480 and counts as
    	// day time.
    	minutes=fixMinutes(minutes, timezone);
    	return isDayTime(minutes);
    }
    /**
     * An invalid minute always counts as inside. When timeFrom > timeTo the range wraps past
     * midnight: from 1320 to 360, minutes 1400 and 200 match but 720 does not.
     */
    public static boolean inBetweenTime(int minutes, final int timeFrom, final int timeTo){
    	if(isInvalid(minutes))
    		return true;
    	if(timeFrom<=timeTo){
        	if(minutes>=timeFrom && minutes<=timeTo)
        		return true;
    	}else{
    		if(minutes>=timeFrom && minutes<DAY_MINUTES)
    			return true;
    		if(minutes>=0 && minutes<=timeTo)
    			return true;
    	}
    	return false;
    }
    public static int fixMinutes(final int minutes, final TimeZone timezone){
    	return minutes+timezone.getRawOffset()/MINUTE_MILLIS;
    }
    /**
     * 根据日期得到当天第几分钟
     */
    public static int fixMinutes(final Date date){
    	// With a +8h offset the epoch gives 28800000 % DAY_MILLIS / MINUTE_MILLIS = 480.
    	long t=(date.getTime()+TIMEZONE_OFFSET)%DAY_MILLIS;
    	return (int)(t/MINUTE_MILLIS);
    }
    /*
     * 修正分钟到当天零点，返回的可能是负数
     */
    public static int fixMinutes(final Date day, final int minutes){
    	int midnightMinute=(int)((trimDay(day, TIMEZONE_OFFSET)%DAY_MILLIS)/MINUTE_MILLIS);
    	return minutes+midnightMinute;
    }
    /**
     * Adds or subtracts whole days until the value lies in 0..DAY_MINUTES inclusive: -100 becomes
     * 1340, 3000 becomes 120, and 1440 stays 1440.
     */
    public static int fixInDay(int minutes){
    	if(minutes<0){
    		while(true){
    			if((minutes+=DAY_MINUTES)>=0){
    				break;
    			}
    		}
    	}else if(minutes>DAY_MINUTES){
    		while(true){
    			if((minutes-=DAY_MINUTES)<=DAY_MINUTES){
    				break;
    			}
    		}
    	}
    	return minutes;
    }
    public static int fixInDay(Date date){
    	return trimMinutes(date.getTime());
    }
    public static int trimMinutes(long tm){
    	// Uses no zone offset, so the result is the minute of the UTC day.
    	return (int)((tm%DAY_MILLIS)/MINUTE_MILLIS);
    }
    /**
     * 根据时区偏移得到当天零点的时刻
     * @param date
     * @param timezoneOffset
     */
    public static long trimDay(final Date date, final int timezoneOffset){
    	// Shifts into local time, truncates to a whole day, then shifts back, yielding the epoch
    	// millis of local midnight.
    	return ((date.getTime()+timezoneOffset)/DAY_MILLIS)*DAY_MILLIS-timezoneOffset;
    }
    /**
     * 按GMT得到当天零点的时刻
     * @param date
     */
    public static long trimDay(final Date date){
    	return (date.getTime()/DAY_MILLIS)*DAY_MILLIS;
    }
    public static StringBuilder toString(final StringBuilder b, final int minutes){
    	return toString(b, minutes, false);
    }
    public static StringBuilder toString(final StringBuilder b, int minutes, final boolean newline){
    	if(isInvalid(minutes)){
    		b.append(_invalid.toString());
        	return b;
    	}
    	// 3000 takes the first branch with day number 1+3000/1440 = 3 and prints 02:00 after the
    	// prefix; 1500 prints the next-day prefix and 01:00; exactly 1440 prints 24:00.
    	if(minutes>=DAY_MINUTES*2){
    		b.append("\u7b2c");
    		b.append(1+minutes/DAY_MINUTES);
    		b.append("\u65e5");
    		minutes%=DAY_MINUTES;
    	}else if(minutes> DAY_MINUTES){
    		minutes-= DAY_MINUTES;
    		b.append("\u6b21\u65e5");
    	}
    	// The newline goes in only when the builder already holds text, either a day prefix or the
    	// caller's own content.
    	if(newline && b.length()>0)
    		b.append("\n");
    	int v= minutes /60;
    	if(v>-10 && v<10)
    		b.append('0');
    	b.append(v);
    	b.append(':');
    	v=Math.abs(minutes %60);
    	if(v>-10 && v<10)
    		b.append('0');
    	b.append(v);
    	return b;
    }
    public static Date localTime(final Date day, final int minutes){
    	// Local midnight of the day, plus the given minutes.
    	long t=trimDay(day, TIMEZONE_OFFSET);
    	t+=minutes*MINUTE_MILLIS;
    	return new Date(t);
    }
	public static void main(String[] args){
		// valueOf(-4000) is below MIN_MINUTE, so this prints the sentinel's "-".
		System.out.println(valueOf(-4000));
		System.out.println(valueOf(2340));
		System.out.println(valueOf(61));
		System.out.println(valueOf(60));
		System.out.println(valueOf(120));
		Date d=new Date();
		d=Misc.parseDate("08:50:00");
		System.out.println(trimMinutes(d.getTime()));
		d.setTime(0);
		System.out.println(fixInDay(d));
		long dt=trimDay(d);
		d.setTime(dt+6*TimeOfMinutes.MINUTE_MILLIS*60);
		System.out.println(fixInDay(d));
		System.out.println(Misc.formatDateTime(d));
		System.out.println(valueOf(fixMinutes(d)));
	}

}
