/*
 * Maps simple class names to Store instances and routes loads by the type part of an EntityKey.
 * Each change copies the map under the object lock and swaps the volatile field, so lock-free
 * readers only see whole maps, and destroy clears every store in the current map.
 */
package com.norsato.tern;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.tern.cache.Destroyable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class StoreManager implements Destroyable {
    protected AccessorRegistry accessors;
    protected volatile Map stores = new HashMap();

    public StoreManager(AccessorRegistry accessors) {
        this.accessors = accessors;
    }

    public StoreManager() {
        this(null);
    }

    public final AccessorRegistry getAccessors() {
        return this.accessors;
    }

    /** Copy-on-write so that lookups read the map without locking; the replaced store is cleared. */
    public final Store replace(String simpleName, Store m) {
        Store old;
        synchronized (this) {
            Map storesNewer = new HashMap(this.stores);
            // A null store removes the entry; whatever store was displaced is cleared and
            // returned, or null if none.
            if (m == null) {
                old = (Store) storesNewer.remove(simpleName);
            } else {
                old = (Store) storesNewer.put(simpleName, m);
            }
            this.stores = storesNewer;
            if (old != null) {
                old.clear();
            }
        }
        return old;
    }

    /**
     * Classes sharing a simple name in different packages map to the same store.
     */
    public final Store getStore(Class type) {
        return findStore(type.getSimpleName());
    }

    private Store findStore(String name) {
        return (Store) this.stores.get(name);
    }

    public final Addressable load(String address) {
        EntityKey addr = EntityKey.parse(address);
        // The text before '$' picks the store, and a type with no store gives null without calling
        // any store.
        Store s = findStore(addr.getType());
        if (s == null) {
            return null;
        }
        return s.load(addr);
    }

    public final void clearAll() {
        // Iterates the map read at loop start; a store whose clear throws is logged and the
        // remaining stores are still cleared.
        for (Map.Entry e : (Set<Map.Entry>) this.stores.entrySet()) {
            Store store = (Store) e.getValue();
            if (store != null) {
                try {
                    store.clear();
                } catch (Exception er) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Persister.clearup failed: ").append(store).append('(').append(store.getName()).append(')');
                    CacheUtils.logger.error(CacheUtils.describe(er, sb).toString());
                }
            }
        }
    }

    /**
     * A view of the map current at the call; later replace calls install new maps that it does not
     * reflect.
     */
    public final Collection allStores() {
        return this.stores.values();
    }

    public final void destroy() {
        clearAll();
    }
}
