/*
 * Thread started when the GC hook is finalized: it logs heap use if tracing is on, runs every
 * registered cleanup, then re-arms a fresh hook and thread.
 */
package com.norsato.tern.cache;

final class GcSignalThread extends Thread {

    final GcCleaner owner;

    GcSignalThread(GcCleaner owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (CacheUtils.finalizeTrace) {
            CacheUtils.logger.warn("GcSignal.finalize (" + this.owner.cleanables.size() + ") memory(KB): "
                    + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 + "/"
                    + Runtime.getRuntime().totalMemory() / 1024);
        }

        this.owner.cleanupAll();
        // Must come after cleanupAll, since the next signal needs a new hook and a new, unstarted
        // thread.
        this.owner.init();
    }

}
