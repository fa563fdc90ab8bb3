/*
 * Installs a crash handler at construction and lazily builds the single AppCore on the first
 * getCore call. That first call also configures logging with the core's version and starts
 * PushService. It then creates picture folders on external storage when that is mounted and
 * schedules PeriodicTask on the core's scheduler. quit and onTerminate release the core's cached
 * stores.
 */
package com.norsato.zhongyun;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import logging.core.LifeLog;
import logging.core.LogFactory;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.NetworkMessageHandler;
import com.norsato.zhongyun.background.PushService;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class BuyApplication extends Application{

	public static final LifeLog lifeLogger = LogFactory.getLog("app_life");
	public static final LifeLog logger = LogFactory.getLog(BuyApplication.class);

	public final static int headIconIds[] = new int[] { R.drawable.ihead_0,
			R.drawable.ihead_1, R.drawable.ihead_2, R.drawable.ihead_3, R.drawable.ihead_4,
			R.drawable.ihead_5, R.drawable.ihead_6, R.drawable.ihead_7, R.drawable.ihead_8, R.drawable.ihead_9 };

	private static Activity currentActivity;
	private Map extras = new LinkedHashMap();
	/**
	 * The field initializer runs before the constructor body installs this handler, so
	 * CrashHandler records the previous default handler to chain to.
	 */
	private Thread.UncaughtExceptionHandler exceptionHandler = new CrashHandler(this);
	private SharedPreferences sharedPreferences;
	public BuyApplication() {
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
	}

	public static void setCurrentActivity(Activity activity) {
		BuyApplication.currentActivity = activity;
	}

	AppCore core;
	NetworkMessageHandler uiHelper = new NetworkMessageHandler(this);

	/**
	 * Synchronized, so concurrent first calls build one core; later calls return the same
	 * instance.
	 */
	public final synchronized AppCore getCore() {
		if (sharedPreferences == null){
			sharedPreferences = this.getApplicationContext().getSharedPreferences("share_value",Context.MODE_PRIVATE);
		}
		if (core == null) {
			try {
				core = AppCore.create(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			LogFactory.configure("zhongyun" + File.separator + "log", "zhongyun", core.getVersion());
			startService(new Intent(this, PushService.class));
			
			// 创建文件夹和图片文件夹
			String parentFolderPath = Environment.getExternalStorageDirectory() + File.separator + "xianquan" + File.separator;
			String imagesFolderPath=parentFolderPath+"images"+File.separator;
			// Folders are created only when external storage is mounted; mkdir makes one level, so
			// the parent is created before images.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				File parentFolder = new File(parentFolderPath);
				if(!parentFolder.exists()){
					parentFolder.mkdir();
				}
					
				File imagesFolder = new File(imagesFolderPath);
				if(!imagesFolder.exists()){
					imagesFolder.mkdir();
				}
			}
			
			// Scheduled once, when the core is first created.
			PeriodicTask periodicTask = new PeriodicTask(this);
			core.getScheduler().schedule(periodicTask, 0, 60000,
					24 * 60 * 60 * 1000);
		}
		return core;
	}

	public final void quit() {
		core.release();

	}

	@Override
	public void onTerminate() {
		core.release();
		super.onTerminate();
	}

	public final NetworkMessageHandler getUiHelper() {
		return uiHelper;
	}

	public final String getNetworkInfo() {
		ConnectivityManager conn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = conn.getActiveNetworkInfo();
		// Returns "none" when there is no available active network, otherwise the network's extra
		// info converted by CacheUtils.toString.
		return ni == null || !ni.isAvailable() ? "none"
				: CacheUtils.toString(ni.getExtraInfo());
	}
}
