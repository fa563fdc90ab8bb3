/*
 * Background loop of the push service that runs until the service's stopped flag is set. Each pass
 * reloads the current user from the system manager and initializes it. While the service's handler
 * is set, the pass then releases the wake lock and waits on this thread's monitor.
 */
package com.norsato.zhongyun.background;

import android.os.SystemClock;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.zhongyun.user.User;

final class PollThread extends Thread {
	final PushService service;

	PollThread(PushService pushService, String name) {
		super(name);
		this.service = pushService;
	}

	@Override
	public final void run() {
		while (!service.stopped) {
			service.currentUser = service.systemService.getUser();
			User.initUser(service.currentUser, service.appContainer, service.systemService);
			long beginTime = SystemClock.elapsedRealtime();
			long endTime = SystemClock.elapsedRealtime();
			long requestTime = endTime - beginTime;
			if (service.handler != null) {
				service.releaseWakeLock();
				int timeout;
				// One second applies only with the short-interval option on and a measured time of
				// at least 240000 ms; otherwise the wait is two minutes.
				if (requestTime >= 240000L && service.useShortInterval) {
					timeout = 1000;
				} else {
					timeout = 120000;
				}
				synchronized (this) {
					try {
						wait(timeout);
					} catch (InterruptedException e) {
						CacheUtils.logger.error(e.getMessage());
					}
				}
			}
		}
	}

}
