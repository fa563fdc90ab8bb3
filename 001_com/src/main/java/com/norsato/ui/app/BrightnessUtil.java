/*
 * Reads the system brightness mode and level through Settings.System and sets the brightness of a
 * single activity window.
 */
package com.norsato.ui.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;
import android.view.WindowManager;

public final class BrightnessUtil {
	
	/**
	 * 判断是否开启了自动调整屏幕亮度.
	 */
	public static boolean isAutoBrightness(ContentResolver resolver) {
		boolean autoBrightness = true;
		try {
			autoBrightness = Settings.System.getInt(resolver,
					Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
			// A missing mode setting counts as manual brightness.
			autoBrightness = false;
		}
		return autoBrightness;
	}

	/**
	 * 获得当前亮度.
	 */
	public static int getBrightness(Activity activity) {
		int nowBrightnessValue = 0;
		ContentResolver resolver = activity.getContentResolver();
		try {
			nowBrightnessValue = android.provider.Settings.System.getInt(
					resolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			// If the read fails, 0 is returned.
			e.printStackTrace();
		}
		return nowBrightnessValue;
	}

	/**
	 * 设置当前屏幕亮度.
	 * @param value 亮度值
	 */
	public static void setBrightness(Activity activity,int value){
		WindowManager.LayoutParams wl = activity.getWindow().getAttributes();
		// Scales a 0–255 level to the 0–1 window fraction, so 255 gives 1.0 and 128 gives about
		// 0.5. This changes only this window, not the system setting.
		wl.screenBrightness = Float.valueOf(value) * (1f / 255f);
		activity.getWindow().setAttributes(wl);
	}
	
}
