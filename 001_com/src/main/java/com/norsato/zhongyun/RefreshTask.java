/*
 * Runnable that calls the core's onNetworkIdle only when the core reports a timeout.
 */
package com.norsato.zhongyun;

final class RefreshTask implements Runnable {
	final AppCore center;

	RefreshTask(AppCore appCore) {
		center = appCore;
	}

	@Override
	public final void run() {
		if (center.isTimedOut())
			center.onNetworkIdle();
	}
}
