/*
 * Maps names to ValueAccessor instances with copy-on-write: register copies the map under a lock
 * and swaps the volatile reference, so lookups read without locking.
 */
package com.norsato.tern;

import java.util.HashMap;
import java.util.Map;

public final class AccessorRegistry {
    volatile Map accessors = new HashMap();

    public final void register(ValueAccessor accessor, Class clazz) {
        register(accessor, clazz.getName());
    }

    public final void register(ValueAccessor accessor, String name) {
        synchronized (this) {
            Map newer = new HashMap(accessors);
            newer.put(name, accessor);
            accessors = newer;
        }
    }

    public final ValueAccessor getByName(String name) {
        return (ValueAccessor) accessors.get(name);
    }

    public final ValueAccessor getByClass(Class clazz) {
        ValueAccessor out = (ValueAccessor) accessors.get(clazz.getName());
        // Tries the full class name first, then the simple name, e.g. "com.x.Order" then "Order".
        return out == null ? (ValueAccessor) accessors.get(clazz.getSimpleName()) : out;
    }
}
