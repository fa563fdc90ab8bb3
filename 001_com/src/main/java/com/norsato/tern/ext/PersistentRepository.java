/*
 * Base for repositories that each serve one named entity type over a shared write-back cache. The
 * constructor registers the instance with the given RepositoryRegistry, which rejects an empty
 * name. attach and detach put entities into the cache under their key id, and find and load read
 * them back. Subclasses supply write and read, and createKey issues new keys for this type.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Addressable;
import com.norsato.tern.EntityKey;
import com.norsato.tern.Store;
import com.norsato.tern.cache.CacheUtils;

import java.security.InvalidParameterException;

public abstract class PersistentRepository implements Store {
    public final String getName() {
        return name;
    }
    
    protected final Object lock = new Object();
    
    protected volatile int sequence;
    protected int nodeId;
    
    // 返回值的低2个字节
    private int nextSuffix() {
        // sequence steps by 256 and wraps from 65280 back to 256, so bits 8 to 15 cycle through 1
        // to 255 before nodeId is ORed in.
        synchronized (lock) {
            sequence += 256;
            if (sequence > 65535) sequence = 256;
            return sequence | nodeId;
        }
    }
    
    /**
     * The key is the hex of elapsed time in 4000 ms units since a fixed offset, then a dash, then
     * the hex of the suffix, typed with this repository's name.
     */
    public final EntityKey createKey() {
        StringBuilder builder = new StringBuilder(13);
        CacheUtils.appendHexInt(
            (int)((System.currentTimeMillis() - 946721219851L) / 4000L), builder);
        builder.append('-');
        CacheUtils.appendHexShort((short)nextSuffix(), builder);
        return EntityKey.of(builder.toString(), name);
    }
    
    protected final WriteBackCache store;
    protected final String name;
    
    protected PersistentRepository(RepositoryRegistry store, String name) {
        this.store = store;
        this.name = name;
        
        store.register(this);
    }
    
    protected abstract String write(Addressable t);
    protected abstract Addressable read(String fullId);
    
    public final void clear() {
        store.clear();
    }
    
    public final void detach(final Addressable t) {
        if (null == t) throw new NullPointerException("param 'object' is null");
        // Fails when putIfChanged returns false.
        if (!store.putIfChanged(t.getKey().getId(), t)) throw new InvalidParameterException("flush failed => "+t.getKey());
    }
    
    public final Addressable find(String fullId) {
        if (null == fullId || fullId.length() == 0) return null;
        // The parsed key is retyped to this repository's name before the lookup.
        return load(EntityKey.parse(fullId).withType(name));
    }
    
    public final Addressable load(EntityKey id) {
        return null == id ? null : (Addressable)store.get(id.getId());
    }

    public final void attach(final Addressable t) {
        if (null == t) throw new NullPointerException("param 'object' is null");
        final EntityKey key = t.getKey();
        EntityKey.checkKey(key);
        store.putDirty(key.getId(), t);
    }
    
    public String toString() {
        return name;
    }
    
    /**
     * True only for the same instance or a String equal to name, so another repository is not
     * equal even when it has the same name.
     */
    public boolean equals(Object obj) {
        return this == obj ? true : (obj instanceof String ? ((String)obj).equals(name) : false);
    }
}
