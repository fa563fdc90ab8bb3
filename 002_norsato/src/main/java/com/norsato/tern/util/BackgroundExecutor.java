/*
 * Runs work on a bounded thread pool, with delayed and periodic runs driven by one daemon Timer.
 * Each submission is wrapped in a Task that holds option bits. A Task that is not ready is parked
 * in m_Tasks until runTasks is called with matching options. isReady here always returns true, so
 * parking happens only where it is overridden. cancelAllTask stops the timer, drops parked tasks
 * and shuts the pool down.
 */
package com.norsato.tern.util;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackgroundExecutor implements TaskExecutor {

	public static final Logger _Logger = LoggerFactory
			.getLogger(BackgroundExecutor.class);

	public BackgroundExecutor(final int pMaxThread, final int pQueueSize) {
		// One core thread; extra threads up to pMaxThread start only once the queue of pQueueSize
		// is full, and idle ones stop after 60 seconds.
		m_Executor = new ThreadPoolExecutor(1, pMaxThread, 60L,
				TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(pQueueSize));
		m_Timer = new Timer("Background-Task", true);
	}

	@Override
	public synchronized void execute(final Runnable pRunnable,
			final int pOptions, final int pDelay, final int pPeriod) {
		Task task = new Task(pRunnable, pOptions);
		// Timed tasks are checked for readiness at each firing and skipped, not parked, when they
		// are not ready.
		if (pPeriod > 0) {
			m_Timer.schedule(new TimerTask() {
				public void run() {
					if (task.isReady()) {
						BackgroundExecutor.this.execute(task);
					}
				};
			}, pDelay, pPeriod);

		} else if (pDelay > 0) {
			m_Timer.schedule(new TimerTask() {
				public void run() {
					if (task.isReady()) {
						BackgroundExecutor.this.execute(task);
					}
				};
			}, pDelay);

		} else if (task.isReady()) {
			execute(task);

		} else {
			m_Tasks.add(task);
		}
	}

	@Override
	public void execute(final Runnable pRunnable, final int pOptions,
			final int pDelay) {
		execute(pRunnable, pOptions, pDelay, 0);
	}

	@Override
	public void execute(final Runnable pRunnable, final int pOptions) {
		execute(pRunnable, pOptions, 0, 0);
	}

	@Override
	public boolean isBackground() {
		if (this == m_Mark.get())
			return true;
		return false;
	}

	@Override
	public void execute(Runnable pRunnable) {
		// A rejected task, when pool and queue are full or after shutdown, is logged and dropped.
		try {
			m_Executor.execute(pRunnable);

		} catch (final Throwable e) {
			_Logger.error(Misc.toString(e.getMessage()));
		}
	}

	/**
	 * A task matches when it has every bit of pOption, e.g. pOption 2 matches options 6 but not 4,
	 * and pOption 0 matches all.
	 */
	protected synchronized void runTasks(final int pOption) {
		Task t;
		// Iterates backwards so removing an entry does not shift entries not yet visited. Holds the
		// same lock as execute, which adds to m_Tasks.
		for (int i = m_Tasks.size() - 1; i >= 0; i--) {
			t = m_Tasks.get(i);
			if (t.isOption(pOption) && t.isReady()) {
				m_Tasks.remove(i);
				execute(t);
			}
		}
	}

	@Override
	public boolean isReady(final int pOptions) {
		return true;
	}

	public synchronized void cancelAllTask() {
		m_Timer.cancel();
		m_Tasks.clear();
		m_Executor.shutdown();
	}

	protected final Timer m_Timer;
	protected final ThreadLocal<Object> m_Mark = new ThreadLocal<Object>();

	protected class Task implements Runnable {
		Task(final Runnable pRunnable, final int pOptions) {
			task = pRunnable;
			options = pOptions;
		}

		@Override
		public void run() {
			// A periodic Task reuses one object, so a firing that arrives while it is still
			// running returns at once.
			synchronized (this) {
				if (running)
					return;
				running = true;
			}

			m_Mark.set(BackgroundExecutor.this);
			try {
				task.run();
			} catch (Throwable e) {
				Misc._Logger.warn(e.toString(), e);
			}
			m_Mark.set(null);
			running = false;
		}

		public boolean isOption(final int pOption) {
			if (pOption == (pOption & options))
				return true;
			return false;
		}

		public boolean isReady() {
			return BackgroundExecutor.this.isReady(options);
		}

		final Runnable task;
		final int options;
		volatile boolean running;
	};

	protected final ArrayList<Task> m_Tasks = new ArrayList<Task>();
	protected final ThreadPoolExecutor m_Executor;
}
