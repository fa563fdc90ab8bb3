/*
 * A timer task that runs its cache's flush and logs any RuntimeException instead of letting it
 * escape run.
 */
package com.norsato.mobile.counter;

import com.norsato.tern.cache.CacheUtils;

import java.util.TimerTask;

final class FlushTask extends TimerTask {
	final CounterCache owner;

	FlushTask(CounterCache owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			owner.flush();
		} catch (RuntimeException e) {
			CacheUtils.logger.error(e.toString(), e);
		}
	}
}
