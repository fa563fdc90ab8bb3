package com.norsato.tern.ext;

import com.norsato.tern.cache.CacheUtils;

final class FlusherThread extends Thread {

    FlusherThread(final FlushQueue flusher, final String name) {
        super(name);
        this.owner = flusher;
        this.delaySeconds = 300;
    }

    @Override
    public final void run() {
        // 300 seconds gives a 300000 ms wait between flushes.
        final long delayMs = this.delaySeconds * 1000L;
        while (this.owner.thread == this) {
            // This waits on itself, the monitor that restartThread notifies when it replaces this
            // thread, which then ends. An interrupt is logged and the flush still runs.
            synchronized (this) {
                if (this.owner.thread != this) {
                    break;
                }
                try {
                    this.wait(delayMs);
                } catch (final InterruptedException e) {
                    CacheUtils.logger.warn(CacheUtils.describe(e, null).toString());
                }
            }
            this.owner.flush();
        }
    }

    private final int delaySeconds;
    final FlushQueue owner;

}
