/*
 * Shutdown hook that destroys every still-reachable registered object, newest registration first,
 * then empties the registry's list. Collected references are dropped along the way, and a failing
 * destroy is logged so the others still run.
 */
package com.norsato.tern.cache;

import java.lang.ref.WeakReference;

final class ShutdownHookThread extends Thread {

    final DestroyableRegistry registry;

    ShutdownHookThread(DestroyableRegistry registry) {
        super();
        this.registry = registry;
    }

    @Override
    public final void run() {

        DestroyableRegistry.logger.info("#" + Thread.currentThread().hashCode() + " " + this.registry
                + " at JVM shutdown hook.");
        synchronized (this.registry.destroyables) {
            DestroyableRegistry.logger.info("#" + Thread.currentThread().hashCode() + " " + this.registry
                    + " cleanup items:" + this.registry.destroyables.size());

            // Walks from the end so that remove(i) does not shift entries still to be visited.
            for (int i = this.registry.destroyables.size() - 1; i >= 0; i--) {
                Destroyable destroyable = (Destroyable) ((WeakReference) this.registry.destroyables
                        .get(i)).get();
                if (destroyable == null) {
                    this.registry.destroyables.remove(i);
                    DestroyableRegistry.logger.warn("Destroyables remove null element at " + i);
                } else {
                    try {
                        DestroyableRegistry.logger.info("Destroy... " + destroyable);
                        destroyable.destroy();
                    } catch (Exception ex) {
                        DestroyableRegistry.logger.warn(CacheUtils
                                .describe(ex, new StringBuilder("destroy failed:").append(destroyable)).toString());
                    }
                }
            }

            this.registry.destroyables.clear();
        }
    }
}
