/*
 * Runs registered cleanups whenever the garbage collector reclaims a sentinel object. The sentinel
 * is a FinalizeHook held only through a SoftReference. When it is collected, its finalize starts a
 * GcSignalThread, which calls cleanupAll and then init to arm a new sentinel and thread.
 * Cleanables are held weakly, and collected ones are pruned during each cleanup pass.
 */
package com.norsato.tern.cache;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class GcCleaner {

    private static final GcCleaner INSTANCE = new GcCleaner();

    final ArrayList cleanables = new ArrayList();

    transient SoftReference sentinel;

    /**
     * Created fresh by each init because a Thread object can be started only once; the hook's
     * finalize starts it.
     */
    private volatile Thread gcSignal;

    public static boolean register(Cleanable cleanable) {
        return INSTANCE.doRegister(cleanable);
    }

    GcCleaner() {
        this.init();
    }

    private boolean doRegister(Cleanable cleanable) {
        if (cleanable == null) {
            return false;
        }
        synchronized (this.cleanables) {
            for (int j = this.cleanables.size() - 1; j >= 0; j--) {
                WeakReference ref = ((WeakReference) this.cleanables.get(j));
                if (ref != null && ref.get() == cleanable) {
                    return false;
                }
            }
            this.cleanables.add(new WeakReference(cleanable));
            if (CacheUtils.DEBUG_ENABLED) {
                CacheUtils.logger.debug("Cleanables add(" + this.cleanables.size() + "):" + cleanable.hashCode());
            }
            return true;
        }
    }

    final void init() {
        this.gcSignal = new GcSignalThread(this, "GcSignal.finalize");
        this.sentinel = new SoftReference(new FinalizeHook());

        if (CacheUtils.DEBUG_ENABLED) {
            CacheUtils.logger.debug("GcSignal.reinit (" + this.cleanables.size() + ") memory(KB): "
                    + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 + "/"
                    + Runtime.getRuntime().totalMemory() / 1024);
        }
    }

    final void cleanupAll() {
        ArrayList snapshot = null;
        // Prunes collected references and copies live ones while holding the lock, then runs the
        // cleanups outside it so registrations from other threads are not held up meanwhile.
        synchronized (this.cleanables) {
            snapshot = new ArrayList(this.cleanables.size());
            for (int j = this.cleanables.size() - 1; j >= 0; j--) {
                Cleanable cleanable = (Cleanable) ((WeakReference) this.cleanables.get(j)).get();
                if (cleanable == null) {
                    CacheUtils.logger.warn("Cleanables remove null element at " + j);
                    this.cleanables.remove(j);
                } else {
                    snapshot.add(cleanable);
                }
            }
        }

        // The snapshot was filled back to front, so reading it from its end runs cleanups in
        // registration order: list [A, B, C] gives snapshot [C, B, A], which runs as A, B, C; a
        // failing cleanup is logged and the rest still run.
        for (int j = snapshot.size() - 1; j >= 0; j--) {
            Cleanable cleanable = (Cleanable) snapshot.get(j);
            try {
                cleanable.cleanup();
            } catch (Throwable t) {
                CacheUtils.logger.error(cleanable.toString() + " cleanupAtGC failed.", t);
            }
        }
    }

    /**
     * 被GC回收时启动清理线程
     */
    protected final class FinalizeHook {

        @Override
        protected final void finalize() throws Throwable {
            gcSignal.start();
        }
    }

    public interface Cleanable {

        void cleanup();

    }
}
