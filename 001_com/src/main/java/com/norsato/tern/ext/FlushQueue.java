/*
 * Collects Flushable objects in a lock-guarded singly linked stack and flushes them all in one
 * pass, emptying the stack afterwards. register pushes at the head and skips an object already
 * present by identity, so the newest registration is flushed first. restartThread replaces the
 * background FlusherThread. That thread waits up to 300 seconds between flush calls until it sees
 * it is no longer the owner's thread.
 */
package com.norsato.tern.ext;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.tern.cache.FlushRegistry;

import java.util.concurrent.locks.ReentrantLock;

public final class FlushQueue implements FlushRegistry {

    public final synchronized void restartThread() {
        // Clearing thread before notifying lets the old thread, woken from its wait on its own
        // monitor, see it is no longer current and exit after one last flush.
        if (thread != null) {
            final Thread old = thread;
            thread = null;
            synchronized (old) {
                old.notify();
            }
        }

        this.thread = new FlusherThread(this, "DelayFlusher runnable");
        // A daemon thread does not keep the JVM running.
        this.thread.setDaemon(true);
        this.thread.start();
    }

    /**
     * Package-private so FlusherThread can compare itself with the current thread; restartThread
     * writes it while holding this object's monitor.
     */
    Thread thread;

    /** <b>总是从头部添加对象</b> */
    @Override
    public final void register(final Flushable flushable) {
        this.lock.lock();
        try {
            if (head == null) {
                head = new FlushNode(null, flushable);
                return;
            }

            // Identity scan: registering the same object twice keeps a single node.
            for (FlushNode node = head; node != null; node = node.next) {
                if (node.target == flushable) {
                    return;
                }
            }

            head = new FlushNode(head, flushable);
        } finally {
            this.lock.unlock();
        }
    }

    public final void flush() {
        FlushNode node = null;
        // The unlocked peek skips the lock when nothing is queued. head is checked again under the
        // lock because another caller may have flushed in between.
        if (head != null) {
            this.lock.lock();
            try {
                if (head == null) {
                    return;
                }
                if (CacheUtils.DEBUG_ENABLED) {
                    CacheUtils.logger.debug("flushing...");
                }
                // Goes from head, so the most recently registered target is flushed first.
                for (node = head; node != null; node = node.next) {
                    node.target.flush();
                }
                // Cleared only after every target has flushed without throwing.
                head = null;
            } catch (RuntimeException xe) {
                // On failure the whole queue is dropped, including targets not yet reached. node
                // still points at the failing target, so the log lists the targets before it as
                // done, then the failing one, then that one and the rest as not done.
                final FlushNode tmp = head;
                head = null;

                final StringBuilder sb = new StringBuilder("\u60e8\u4e86\uff0c\u53ea\u6709\u90e8\u5206flushing\u6210\u529f \uff01\n");
                sb.append("\u5df2\u5b8c\u6210releaseFlush\u7684\u9879--->\n");
                FlushNode n = tmp;
                while (n != node) {
                    sb.append(n.target).append('\n');
                    n = n.next;
                }

                if (node != null) {
                    sb.append("\u51fa\u9519\u7684releaseFlush\u7684\u9879--->\n").append(node.target).append('\n');
                    sb.append("\u672a\u5b8c\u6210releaseFlush\u7684\u9879--->\n");
                    n = node;
                    while (n != null) {
                        sb.append(n.target).append('\n');
                        n = n.next;
                    }
                }
                CacheUtils.logger.warn(CacheUtils.describe(xe, sb).toString());
            } finally {
                this.lock.unlock();
            }
        }
    }

    private volatile FlushNode head;

    final static class FlushNode {

        FlushNode(final FlushNode next, final Flushable flushable) {
            this.next = next;
            this.target = flushable;
        }

        final Flushable target;
        final FlushNode next;

    }

    private final ReentrantLock lock = new ReentrantLock();

}
