/*
 * Each run, if the application's core exists, reads compressed statistics and resumes StatLogger;
 * it never creates the core itself.
 */
package com.norsato.zhongyun;

import com.norsato.stat.StatLogger;

final class PeriodicTask implements Runnable {

	final BuyApplication application;

	PeriodicTask(BuyApplication application) {
		this.application = application;
	}

	@Override
	public final void run() {
		AppCore core = application.core;
		if (core != null) {
			StatLogger.readCompressedStats(application);
			StatLogger.resume();
		}

	}

}
