/*
 * A timer task that calls its cache's sync and logs any RuntimeException instead of letting it
 * escape run.
 */
package com.norsato.mobile.counter;

import com.norsato.tern.cache.CacheUtils;

import java.util.TimerTask;

final class SyncTask extends TimerTask {
	final CounterCache owner;

	SyncTask(CounterCache owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			owner.sync();
		} catch (RuntimeException e) {
			CacheUtils.logger.error(e.toString(), e);
		}
	}
}
