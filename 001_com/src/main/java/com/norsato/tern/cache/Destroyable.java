/*
 * A one-method contract for objects that must release what they hold when the process ends.
 */
package com.norsato.tern.cache;

/**
 * Registered with DestroyableRegistry. destroy() runs once from the JVM shutdown hook.
 */
public interface Destroyable {

    public void destroy();

}
