package com.norsato.tern.ext;

import com.norsato.tern.Addressable;
import com.norsato.tern.EntityKey;
import com.norsato.tern.PhaseListener;
import com.norsato.tern.Store;
import com.norsato.tern.cache.ReferenceCache;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A write-back cache keyed by full id strings. The type part of each key selects the repository
 * that loads or writes the entry.
 */
public final class RepositoryRegistry extends WriteBackCache {
    public RepositoryRegistry() {
        super();
    }

    public RepositoryRegistry(byte lru) {
        super(32, 1073742848);
    }

    /**
     * Releases the cached entries and drops the writer; call flush() first to keep them.
     */
    public final void close() {
        clear();
        setFlusher(null);
    }
    
    final CopyOnWriteArrayList repositories = new CopyOnWriteArrayList();
    
    final void register(final PersistentRepository r) {
        String matchName = r.getName();
        if (null == matchName || matchName.length() == 0) {
            throw new IllegalArgumentException("要注册的持久器没有持久对象类型名："+ r);
        }
        if (!repositories.addIfAbsent(r)) throw new IllegalArgumentException("已有重复的持久器："+r+" => "+matchName);
    }
    
    /**
     * Linear scan by name. Throws NoSuchElementException when no repository matches.
     */
    private PersistentRepository findRepository(String matchName) {
        for (Iterator iter = repositories.iterator(); iter.hasNext();) {
            final PersistentRepository r = (PersistentRepository)iter.next();
            if (matchName.equals(r.getName())) return r;
        }
        throw new NoSuchElementException("没找到持久器："+matchName);
    }
    
    protected final boolean saveEntry(ReferenceCache.Entry e) {
        // The lookup runs before the linked check, so an entry of an unregistered type throws even
        // when it is unchanged.
        final PersistentRepository r = findRepository(EntityKey.getType((String)e.key));
        
        boolean removing;
        final LruEntry c = (LruEntry)e;
        // Unlinked entries are logged as not changed and return false. Linked ones go through
        // write, are unlinked and return true.
        if (!c.isLinked()) {
            if (Store.TRACE_ENABLED) Store.LOG.info(e.key + " not changed.");
            removing = false;
        } else {
            if (null != e.value) {
                // label is "..." only while write runs. If write throws, the label stays set and
                // onClose is not called.
                c.label = "...";
                PhaseListener listener = e.value instanceof PhaseListener ? (PhaseListener)e.value : null;
                if (null != listener) listener.onOpen();
                r.write((Addressable)e.value);
                c.label = null;
                if (null != listener) listener.onClose();
            } else {
                if (Store.WARN_ENABLED) Store.LOG.warn(e.key + " is value null.");
            }
            
            removing = true;
            c.unlink();
        }
        return removing;
    }
    
    /**
     * Loads a missing entry through read using the full id. onFlush is called on the loaded
     * object, and null may be returned.
     */
    protected final Object create(Object key) {
        final String fullId = (String)key;
        final String type = EntityKey.getType(fullId);
        final PersistentRepository r = findRepository(type);
        
        final Addressable object = (Addressable)r.read(fullId);
        if (null != object && object instanceof PhaseListener) ((PhaseListener)object).onFlush();
        return object;
    }
}
