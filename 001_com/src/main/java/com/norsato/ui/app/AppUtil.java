/*
 * Static helpers for date and duration text, input checks, ringtone lookup, toasts, dialing and
 * alarms. Ringtone choice and the reminder toggle are stored in the private "share_value"
 * preferences, and getPrefs caches that object in a static field. The shared formatters, toast
 * views and alarm manager also live in static fields, so each call reuses state set up by earlier
 * calls. scheduleAwoke turns an Awoker's departure time into a wake-up alarm whose broadcast
 * carries the note, the departure time and the Awoker's key id.
 */
package com.norsato.ui.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.timezone.DateUtil;
import com.norsato.tern.cache.CacheUtils;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.system.Awoker;
import com.norsato.zhongyun.ticket.KyOrder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpRequestRetryHandler;

/**
 * Common utils for android applications.
 */
public final class AppUtil {
	/**
	 * Set on the first getPrefs call from whichever context is passed then; later contexts reuse
	 * it.
	 */
	private static SharedPreferences prefs;
	/**
	 * Shared formatters built with the default locale and time zone; all the format methods below
	 * return "" for a null date.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat timeSecondFormat = new SimpleDateFormat("HH:mm:ss");
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private static final SimpleDateFormat compactDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	private static final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM月dd日");
	/**
	 * Indexed by day offset plus two, so offset -1 reads index 1 and offset 2 reads index 4.
	 */
	public static final String[] relativeDayNames = {"前天", "昨天", "今天", "明天", "后天"};
	/**
	 * Indexed by Date.getDay(), where 0 is Sunday.
	 */
	public static final String[] weekdayNames = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
	
	private static final Map cache = new HashMap();
	
	private static final Pattern leapDatePattern = Pattern.compile("(19|20)[0-9]{2}((01|03|05|07|08|10|12)(0[1-9]|[1-2][0-9]|3[0-1])|(04|06|09|11)(0[1-9]|[1-2][0-9]|30)|02(0[1-9]|[1-2][0-9]))");
	private static final Pattern datePattern = Pattern.compile("(19|20)[0-9]{2}((01|03|05|07|08|10|12)(0[1-9]|[1-2][0-9]|3[0-1])|(04|06|09|11)(0[1-9]|[1-2][0-9]|30)|02(0[1-9]|1[0-9]|2[0-8]))");
	
	/**
	 * Adding 0.5 before the cast rounds positive results to the nearest pixel: density 1.5 and 3
	 * dp give 5.0, which becomes 5, while density 2.75 and 1 dp give 3.25, which becomes 3.
	 */
	public static int dpToPx(DisplayMetrics metrics, int dp) {
		return (int)(metrics.density * dp + 0.5f);
	}
	
	public static String formatDate(Date date) {
		return date == null ? "" : dateFormat.format(date);
	}
	
	public static String formatTime(Date date) {
		return date == null ? "" : timeFormat.format(date);
	}
	
	public static String formatDateTime(Date date) {
		return date == null ? "" : dateTimeFormat.format(date);
	}
	
	
	/**
	 * 获得URI中内容
	 * @param uri URI.
	 * @param name 参数.
	 * @return 参数值.
	 */
	public static String getQueryParam(Uri uri, String name) {
		String text = null;
		try {
			// Any exception from the lookup is logged and treated like a missing parameter, so
			// callers never get null.
			text = uri.getQueryParameter(name);
		} catch (Exception e) {
			CacheUtils.logger.error(e.toString(), e);
		}
		return text == null ? "" : text;
	}
	
	/**
	 * The list always starts with Ring.DEFAULT_RING, followed by external audio files in
	 * cursor order. With a null cursor it holds only the default.
	 */
	public static List getRingtones(Context context) {
		List list = new ArrayList();
		ContentResolver cr = context.getContentResolver();
		// Column order matters: index 0 is the title and index 1 the file path passed to Ring.
		String[] projection = {"title", "_data"};
		Cursor cur = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
		list.add(Ring.DEFAULT_RING);
		if (cur != null) {
			while (cur.moveToNext()) {
				list.add(new Ring(cur.getString(0), cur.getString(1)));
			}
			cur.close();
		}
		return list;
	}
	
	public static Ring getDefaultRing(Context context) {
		// Tries four sources in turn: the saved ring parsed from "share_value", the first external
		// audio row, the first internal audio row, and finally Ring.DEFAULT_RING. The result is
		// therefore never null.
		SharedPreferences prefs = context.getSharedPreferences("share_value", Context.MODE_PRIVATE);
		Ring defaultRing = Ring.parse(prefs.getString("default_ring", null));

		if (defaultRing == null) {
			ContentResolver cr = context.getContentResolver();
			String[] projection = {"title", "_data"};
			Cursor cur = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
			if (cur != null) {
				defaultRing = cur.moveToNext() ? new Ring(cur.getString(0), cur.getString(1)) : defaultRing;
				cur.close();
			}
		}
		
		if (defaultRing == null) {
			ContentResolver cr = context.getContentResolver();
			String[] projection = {"title", "_data"};
			Cursor cur = cr.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, projection, null, null, null);
			if (cur != null) {
				defaultRing = cur.moveToNext() ? new Ring(cur.getString(0), cur.getString(1)) : defaultRing;
				cur.close();
			}
		} 
		
		return defaultRing == null ? Ring.DEFAULT_RING : defaultRing;
	}
	
	private static SharedPreferences getPrefs(Context context) {
		// The first caller's context wins; passing a different context later still returns the
		// cached object.
		if (prefs == null) {
			prefs = context.getSharedPreferences("share_value", Context.MODE_PRIVATE);
		}
		return prefs;
	}
	
	public static void saveDefaultRing(Context context, Ring ringTone) {
		// Stored as toString() and read back by Ring.parse in getDefaultRing, so the two
		// formats must stay in step.
		getPrefs(context).edit().putString("default_ring", ringTone.toString()).commit();
	}
	
	public static boolean isAwokeEnabled(Context context) {
		return getPrefs(context).getBoolean("toggle_awoke", false);
	}
	
	public static void setAwokeEnabled(Context context, boolean flag) {
		getPrefs(context).edit().putBoolean("toggle_awoke", flag).commit();
	}
	
	/**
	 * 格式化相对日期.
	 * @param date 日期.
	 * @param days 相对日期, 如-1为昨天.
	 * @return 返回{<code>relativeDayNames</code>}之一, 否则返回月日加星期.
	 */
	public static String formatRelativeDate(Date date, int days) {
		// Offsets -2 to 2 return a relative name and ignore the date; any other offset gives
		// "MM月dd日", two spaces and the weekday, or "" for a null date.
		String text = "";
		switch (days) {
		case 2:
			text = relativeDayNames[4];
			break;
		case 1: 
			text = relativeDayNames[3];
			break;
		case 0:
			text = relativeDayNames[2];
			break;
		case -1: 
			text = relativeDayNames[1];
			break;
		case -2: 
			text = relativeDayNames[0];
			break;
		default: 
			// Date.getDay() returns 0 to 6 with Sunday as 0, which matches the order of
			// weekdayNames.
			text = date == null ? "" : monthDayFormat.format(date) + "  " + weekdayNames[date.getDay()];
		}
		
		return text;
	}
	
	/**
	 * 验证手机格式
	 */
	public static boolean isMobileNumber(String mobiles) {
		// Accepts exactly 11 characters that start with 13, 14, 15, 17 or 18, with digits after
		// that; "13800000000" passes, and so does any 11-digit number starting with 18, but one
		// starting with 16 fails.
		if (mobiles == null || 11 != mobiles.length()) {
			return false;
		}
		
		String telRegex = "^13\\d+$|^14\\d+$|^15\\d+$|^17\\d+$|^18\\d+$";
		
		return mobiles.matches(telRegex);
	}
	
	/**
	 * 验证邮箱格式
	 */
	public static boolean isEmail(String strEmail) {
		// strEmail must not be null. Anything shorter than five characters is rejected before the
		// regex runs.
		if (strEmail.length() < 5) 
              return false;
		
		String strPattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		
		return strEmail.matches(strPattern);
	}


	/**
	 * 判断用户名是否合法
	 * @param username 用户名.
	 * @return 如果是不合法的用户名，则返回字符串描述信息，否则返回null。
	 */
	public static String checkUserName(String username) {
		if (CacheUtils.isBlank(username)) {
			return "请输入用户名";
		}
		
		String regEx = "[`~!#$%^&*()+=|{}':;',//[//]<>/?~！#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(username);
		// Removes every character in the class and then trims. A length change means the name held
		// one of those characters or had leading or trailing whitespace, so " bob" is rejected
		// only because of the trim.
		String str = m.replaceAll("").trim();
		if (username.length() != str.length()) {
			return "用户名中请勿包含特殊字符";
		}
		return null;
	}
	
	public static String formatDateWithDay(Date date) {
		// The day-count sign comes from DateUtil.daysBetween; offsets -2 to 2 pick a relative name
		// and any other offset falls back to the weekday.
		int days = DateUtil.daysBetween(date, new Date());
		StringBuilder sb = new StringBuilder();
		// java.util.Date counts years from 1900 and months from 0, hence the adjustments. Parts
		// are not zero-padded, so month 3, day 5 prints as "-3-5".
		sb.append(date.getYear() + 1900).append("-").append(date.getMonth() + 1).append("-");
		sb.append(date.getDate()).append(" ");
		
		String text = "";
		switch (days) {
		case 2:
			text = relativeDayNames[4];
			break;
		case 1: 
			text = relativeDayNames[3];
			break;
		case 0:
			text = relativeDayNames[2];
			break;
		case -1: 
			text = relativeDayNames[1];
			break;
		case -2: 
			text = relativeDayNames[0];
			break;
		default: 
			text = weekdayNames[date.getDay()];
		}
		sb.append(text);
		
		return sb.toString();
	}
	
	public static void showToast(final Context context, Object message, int duration) {
		// Built once from the first context and reused, so repeated calls replace the text of one
		// toast instead of stacking new ones.
		if (toast == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			toastView = inflater.inflate(R.layout.toast, null);  
			toastText = (TextView) toastView.findViewById(R.id.message); 
			toast = new Toast(context);
			toast.setGravity(Gravity.CENTER, 0, 0);  
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(toastView);
		}
		// Overrides the LENGTH_SHORT set at creation on every call.
		toast.setDuration(duration);
		// Only String and Integer messages change the text; any other type shows whatever text the
		// previous call left.
		if (message instanceof String) {
			toastText.setText(CacheUtils.toText(message));
		} else if (message instanceof Integer) {
			toastText.setText(CacheUtils.toText(message));
		}
		toast.show();
	}
	private static Toast toast;
	private static TextView toastText;
	private static View toastView;
	
	
	public static boolean isIdCardNumber(String input) {
		return IdCardParser.check(input);
	}
	
	public static void dialPhone(final Activity activity, String phoneNumber) {
		// 去掉- 空格
		phoneNumber = phoneNumber.replace("-", "").replace(" ", "");
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call
		// itself.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + phoneNumber));
		activity.startActivity(intent);
	}
	
	public static String colorText(String text, String color) {
		StringBuilder sb = new StringBuilder();
		// Wraps the text in an HTML font tag with the given color value.
		sb.append("<font color='").append(color).append("'>").append(text).append("</font>");
		return sb.toString();
	}
	
	public static String greenText(String text) {
		return colorText(text, "#349f70");
	}
	
	private static AlarmManager alarmManager;
	/**
	 * 设置叫醒提醒.
	 * @param awoker 叫醒
	 * @param context 上下文
	 * @param hours 提前的小时数, 实际提前 hours + 1 小时.
	 * @param order 订单.
	 * @return 如果设置成功则返回true，否则返回false.
	 */
	public static boolean scheduleAwoke(Awoker awoker, Context context, int hours, KyOrder order) {
		// Stored in a static field and refreshed on each call.
		alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// 提醒事项
		Intent intent = new Intent("action.awoke");
		String text = formatDateTime(awoker.getTime()) + "发车";
		intent.putExtra("msg", awoker.getNote() + "\n" + text);
		intent.putExtra("aid", awoker.getKey().getId());
		// The Awoker's generated code is the request code, so each reminder gets its own
		// PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, awoker.generateCode(), 
				intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// 比较当前时间是否在提醒事项之后
		Calendar now = Calendar.getInstance();
		Date planTime = awoker.getTime();
		Date deadline = order.getDeadline();
		
		// Milliseconds left until departure; a departure already in the past schedules nothing and
		// returns false.
		long intervalMillis = planTime.getTime() - now.getTimeInMillis();
		
		if (intervalMillis <= 0) {
			return false;
		}
		 
		// The lead time is hours + 1. With hours = 1, a departure 90 minutes away is inside two
		// hours, so the alarm fires 10 s from now; one 3 h away fires 2 h before departure.
		if (intervalMillis < ((hours + 1) * 3600 * 1000)) {
			// 提醒时间已到, 10秒后提醒
			now.add(Calendar.SECOND, 10);
		} else {
			// 设置为发车前 hours + 1 小时, 秒数归零.
			now.setTime(awoker.getTime());
			now.add(Calendar.MINUTE, (hours + 1) * -60);
			// Clears the seconds so the alarm lands at the start of its minute.
			now.set(Calendar.SECOND, 0);
		}
		
		alarmManager.set(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), pendingIntent);
		
		return true;
	}
	
	public static String stripSpaces(Object s) {
		String text = CacheUtils.toText(s);
		// Only the ASCII space is removed; tabs and other whitespace stay.
		return text.replaceAll(" ", "");
	}
	
	public static String formatDuration(long durationLong) {
		// Converts milliseconds to whole seconds and splits them into minutes and seconds, padding
		// each to two digits. For example, 75000 gives "01分15秒" and 5000 gives "00分05秒"; 100
		// minutes or more prints every digit.
		int duration = (int) durationLong / 1000;
		int seconds = duration % 60;
		int mins = duration / 60;
		String secondsText = CacheUtils.toText(seconds >= 10 ? seconds : ("0" + seconds));
		return mins == 0 ? ("00" + "分" +  secondsText +"秒") : (mins < 10 ? "0" + mins : String.valueOf(mins)) + "分" + secondsText +"秒";
	}
	
	public static String randomTip() {
		// Draws 1 to 8, but only keys 1 to 7 are filled; when the drawn entry counts as blank
		// under CacheUtils.isBlank, tip 1 is returned instead.
		int index = (int)(1 + Math.random() * 8.0);
		return CacheUtils.isBlank((String)tipMessages.get(index)) ? 
				(String) tipMessages.get(1) : (String)tipMessages.get(index);
	}
	
	private final static Map tipMessages = new HashMap();
	static {
		tipMessages.put(1, "小圈正在努力加载中");
		tipMessages.put(2, "正在拉取数据，先喝杯茶吧");
		tipMessages.put(3, "数据有点多，需要消化一下");
		tipMessages.put(4, "查询的人很多，没事，我们给你安排插队");
		tipMessages.put(5, "正在努力加载剩余节操...");
		tipMessages.put(6, "等会！我在吃树叶...");
		tipMessages.put(7, "你能先给我织条围巾吗");
	}
	private final static int[] slots = new int[4];
	
	/**
	 * 重试策略
	 */
	static HttpRequestRetryHandler retryHandler = new HttpRetryHandler();
}
