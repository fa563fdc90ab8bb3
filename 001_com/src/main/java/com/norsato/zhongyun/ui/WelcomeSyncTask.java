/*
 * Runs appService.syncData as a Runnable, so the caller chooses its thread.
 */
package com.norsato.zhongyun.ui;

final class WelcomeSyncTask implements Runnable {
	final WelcomeActivity activity;

	WelcomeSyncTask(WelcomeActivity welcomeActivity) {
		activity = welcomeActivity;
	}

	@Override
	public final void run() {
        activity.appService.syncData();
	}
}
