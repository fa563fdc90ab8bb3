/*
 * Keeps weak references to Destroyable objects and calls destroy on those still alive when the JVM
 * exits, through a shutdown hook that the shared instance installs. Registration throws on null
 * and returns false for an object already present by identity. Because the references are weak,
 * registering an object does not stop it from being collected.
 */
package com.norsato.tern.cache;

import logging.core.LifeLog;
import logging.core.LogFactory;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class DestroyableRegistry {

    static final LifeLog logger = LogFactory.getLog(DestroyableRegistry.class);

    final List destroyables = new ArrayList();

    /**
     * Declared after logger so the constructor's log call finds it initialized; only this instance
     * installs a shutdown hook, and objects built with the public constructor get none.
     */
    static final DestroyableRegistry INSTANCE = new DestroyableRegistry((byte) 0);

    public static boolean register(Destroyable destroyable) {
        return INSTANCE.doRegister(destroyable);
    }

    public DestroyableRegistry() {
    }

    private DestroyableRegistry(byte flag) {
        this();

        // 添加关闭钩子线程
        Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(this));
        logger.info("#" + Thread.currentThread().hashCode() + " " + this + " init _ShutdownHook");
    }

    private boolean doRegister(Destroyable destroyable) {
        if (destroyable == null) {
            throw new IllegalArgumentException("destroyable is null!");
        }
        synchronized (this) {
            // Compares by identity, newest first, and returns false on a duplicate without adding
            // it.
            for (int j = this.destroyables.size() - 1; j >= 0; j--) {
                WeakReference ref = ((WeakReference) this.destroyables.get(j));
                if (ref.get() == destroyable) {
                    return false;
                }
            }
            this.destroyables.add(new WeakReference(destroyable));
            logger.info("Destroyables add(" + this.destroyables.size() + ")#" + destroyable.hashCode());
            return true;
        }
    }
}
