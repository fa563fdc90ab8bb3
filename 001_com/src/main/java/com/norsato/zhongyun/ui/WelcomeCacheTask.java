/*
 * Runs the app service's cache update as a Runnable, so the caller picks the thread.
 */
package com.norsato.zhongyun.ui;

final class WelcomeCacheTask implements Runnable {
	final WelcomeActivity activity;

	WelcomeCacheTask(WelcomeActivity welcomeActivity) {
		activity = welcomeActivity;
	}

	@Override
	public final void run() {
        activity.appService.updateCache();
	}
}
