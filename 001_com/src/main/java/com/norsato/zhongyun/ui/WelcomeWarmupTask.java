/*
 * Runs appService.warmUp as a Runnable, so the caller chooses its thread.
 */
package com.norsato.zhongyun.ui;

final class WelcomeWarmupTask implements Runnable {
	final WelcomeActivity activity;

	WelcomeWarmupTask(WelcomeActivity welcomeActivity) {
		activity = welcomeActivity;
	}

	@Override
	public final void run() {
        activity.appService.warmUp();
	}
}
