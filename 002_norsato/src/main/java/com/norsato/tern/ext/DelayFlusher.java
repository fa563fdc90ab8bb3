/*
 * Collects Flushing targets in a singly linked list without duplicates and flushes them together.
 * This happens either when flush is called or when a background daemon thread started by setDelay
 * wakes after its interval. Each flush run calls every marked target's flush once and then empties
 * the list.
 */
package com.norsato.tern.ext;

import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.Misc;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 延迟刷新,避免短时间多次刷新,多次刷新合并为一次刷新<br>
 * 预防机制,应用层自己要确保数据一致性
 * 
 */
public class DelayFlusher implements Flusher {

	/**
	 * Most recently marked target first; null when nothing is marked.
	 */
	private volatile Element m_First; // 链表头

	static final class Element {

		Element(Element next, Flushing flushing) {
			this.next = next;
			this.flushing = flushing;
		}

		final Element next;
		final Flushing flushing;
	}

	private final ReentrantLock m_Lock = new ReentrantLock();

	private Thread m_Thread;

	/**
	 * 设置延迟写入的间隔(秒)
	 * @param seconds
	 */
	public synchronized void setDelay(final int seconds) {
		// The old thread is cleared and woken; its loop then sees it is no longer m_Thread, runs
		// one last flush and exits.
		if (m_Thread != null) {
			final Thread old = m_Thread;
			m_Thread = null;
			synchronized (old) {
				old.notify();
			}
		}
		m_Thread = new Thread("DelayFlusher runnable") {
			@Override
			public void run() {
				// Interval in milliseconds, e.g. 30 seconds gives 30000.
				final long ms = seconds * 1000l;
				// 被新线程替换后结束
				while (m_Thread == this) {
					synchronized (this) {
						if (m_Thread != this) {
							return;
						}
						try {
							wait(ms);
						} catch (InterruptedException e) {
							Misc._Logger.warn(Misc.printStackTrace(e, null).toString());
						}
					}
					flush();
				}
			}
		};
		m_Thread.setDaemon(true);
		m_Thread.start();
	}

	@Override
	public void mark(Flushing flushing) {
		final ReentrantLock lock = m_Lock;
		lock.lock();
		try {
			if (m_First == null) {
				m_First = new Element(null, flushing);
				return;
			}
			// Targets are compared by identity, so marking the same object twice keeps one
			// element.
			for (Element n = m_First; n != null; n = n.next) {
				if (n.flushing == flushing) {
					return;
				}
			}
			// Elements are immutable, so new targets are prepended.
			m_First = new Element(m_First, flushing);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void flush() {
		// Unlocked check, repeated under the lock below.
		if (m_First == null) {
			return;
		}
		final ReentrantLock lock = m_Lock;
		lock.lock();
		Element e = null;
		try {
			if (m_First == null) {
				return;
			}
			if (Misc.TraceEnabled) {
				Misc._Logger.trace("flushing...");
			}
			for (e = m_First; e != null; e = e.next) {
				e.flushing.flush();
			}
			m_First = null;
		} catch (RuntimeException re) {
			// On an exception the list is dropped anyway, so targets not yet flushed are not
			// retried until marked again; e still points at the failing element, because the loop
			// step runs only after flush returns.
			Element done = m_First;
			m_First = null;
			StringBuilder sb = new StringBuilder("惨了，只有部分flushing成功 ！\n");
			sb.append("已完成releaseFlush的项--->\n");
			while (done != e) {
				sb.append(done.flushing).append('\n');
				done = done.next;
			}
			if (e != null) {
				sb.append("出错的releaseFlush的项--->\n").append(e.flushing).append('\n');
				sb.append("未完成releaseFlush的项--->\n");
				while (e != null) {
					sb.append(e.flushing).append('\n');
					e = e.next;
				}
			}
			Misc._Logger.warn(Misc.printStackTrace(re, sb).toString());
		} finally {
			lock.unlock();
		}
	}
}
