/*
 * Starts the welcome screen's background work in onCreate. The login task always runs, a sync task
 * runs when online, and a cache task runs at most once a week when online, after the new update
 * time is recorded.
 */
package com.norsato.zhongyun.ui;

import android.os.Bundle;
import android.os.Handler;

import com.norsato.zhongyun.R;
import com.norsato.zhongyun.user.User;

public class WelcomeActivity extends FragmentBaseActivity {
	
	Handler handler = new WelcomeHandler(this);
	private Thread loadThread = new Thread(new WelcomeLoginTask(this));
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		
		loadThread.start();
		if (!isOffline()) {
			new Thread(new WelcomeSyncTask(this)).start();
		}
		
		//距上次更新超过一周时再执行
		if(System.currentTimeMillis()-appService.getLastUpdateTime() >= 604800000L){
			appService.setLastUpdateTime(System.currentTimeMillis());
			if (!isOffline()) {
				new Thread(new WelcomeCacheTask(this)).start();
			}
			
		}
	}
	
	static void startUpdateTask(WelcomeActivity activity) {
		if (!activity.isOffline()) {
			new Thread(new WelcomeWarmupTask(activity)).start();
		}
	}
	
	static boolean checkUser(WelcomeActivity activity, User user) {
		return activity.appService.checkUser(user);
	}
	
}
