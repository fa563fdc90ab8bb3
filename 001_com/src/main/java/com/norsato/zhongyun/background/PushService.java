/*
 * Android service that polls for pushes in the background and raises notifications. onCreate pulls
 * the system, passenger and carrier components from the application's AppCore and registers
 * MessageReceiver. The first onStartCommand starts the single PollThread. The package-private
 * fields are state shared with PollThread, PushMessageHandler and MessageReceiver, and onDestroy
 * ends the loop through the stopped flag and the handler.
 */
package com.norsato.zhongyun.background;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.norsato.zhongyun.AppCore;
import com.norsato.zhongyun.BuyApplication;
import com.norsato.zhongyun.company.CarrierService;
import com.norsato.zhongyun.system.SystemManager;
import com.norsato.zhongyun.user.PassengerMarker;
import com.norsato.zhongyun.user.User;

import java.util.Random;

public class PushService extends Service {

	public static final logging.core.LifeLog logger = logging.core.LogFactory.getLog(PushService.class);
	/**
	 * Read by PollThread on every pass; onDestroy sets it to end the loop.
	 */
	boolean stopped = false;

	/**
	 * Taken from the start intent's "option" extra, which defaults to true; a null intent sets it
	 * to false.
	 */
	boolean useShortInterval;
	private AlarmManager alarmManager;

	AppCore appContainer;
	SystemManager systemService;
	User currentUser;

	PassengerMarker userService;
	CarrierService companyService;

	NotificationManager notificationManager;

	/**
	 * Raised by PushMessageHandler for each non-wake message and reset by MessageReceiver.
	 */
	int unreadCount = 0;
	boolean wakePending = false;
	private PowerManager.WakeLock wakeLock;
	private boolean wakeLockHeld = false;

	private PowerManager powerManager;
	Thread pollThread;
	Random random = new Random();
	Handler handler = new PushMessageHandler(this);
	BroadcastReceiver messageReceiver = new MessageReceiver(this);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		final BuyApplication application = (BuyApplication)getApplication();
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		appContainer = application.getCore();
		systemService = (SystemManager) appContainer.getComponent(SystemManager.class);
		userService = (PassengerMarker) appContainer.getComponent(PassengerMarker.class);
		companyService = (CarrierService) appContainer.getComponent(CarrierService.class);
		notificationManager = (NotificationManager) application.getSystemService(NOTIFICATION_SERVICE);
		registerReceiver(messageReceiver, new IntentFilter("filter_see_msg"));
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			useShortInterval = false;
		} else {
			useShortInterval = intent.getBooleanExtra("option", true);
		}
		// Only the first start command creates the poll thread; later ones just update
		// useShortInterval.
		if (pollThread == null) {
			pollThread = new PollThread(this, "PollThread");
			pollThread.start();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Setting stopped ends the poll loop after its current wait; nulling handler stops its
		// waits.
		super.onDestroy();
		stopped = true;
		handler = null;
		unregisterReceiver(messageReceiver);
		releaseWakeLock();
	}

	/**
	 * Checking isHeld first makes a call with no lock, or an already released one, do nothing.
	 */
	final void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLockHeld = false;
			wakeLock.release();
		}
	}

}
