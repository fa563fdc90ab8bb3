/*
 * Keeps dirty objects on a write-back chain, a doubly linked list of LruEntry nodes that starts at
 * the chainHead sentinel, next to the entry table of ReferenceCache. putDirty stores a value,
 * moves its entry to the front of the chain and registers this cache with the flusher. flush later
 * passes every chained entry to saveEntry, while putIfChanged chains one entry and saves it at
 * once. In this class saveEntry only unlinks, so actual persisting comes from subclasses that
 * override it. The public methods change the chain only while holding the lock from getLock.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Store;
import com.norsato.tern.cache.FlushRegistry;
import com.norsato.tern.cache.ReferenceCache;

import java.util.concurrent.locks.Lock;

/**
 * 
 * 使用系统内存实现类似 L2 CACHE 功能，通过回写规则提高对象更新效率
 * 
 */

public class WriteBackCache extends ReferenceCache implements FlushRegistry.Flushable {

    /**
     * Set through setFlusher; while it is null, putDirty chains entries without scheduling a
     * flush.
     */
    transient FlushRegistry flusher;

    public final void setFlusher(FlushRegistry flusher) {
        this.flusher = flusher;
    }

/* ---------------------------------------------------------------- */
    public WriteBackCache() {
        this(16, 1073807360);
    }

    public WriteBackCache(final int capacity, final int maxCapacity) {
        super(capacity, maxCapacity, null);
        // chainHead is the chain sentinel. Its self-pointing prev makes it count as linked.
        this.chainHead.prev = this.chainHead;
    }

    /**
     * 将回写链中的全部entry进行持久化
     */
    @Override
    public final void flush() {
        // An unlocked check: an empty chain skips locking entirely.
        if (this.chainHead.chainNext != null) {
            final Lock l = getLock();
            l.lock();
            final long msec = System.currentTimeMillis();
            try {
                int cnt = 0;
                for (LruEntry cur = this.chainHead.chainNext, nxt = null; cur != null; cur = nxt) {
                    // The successor must be read first, because removing the entry nulls its
                    // chainNext.
                    nxt = cur.chainNext;
                    // In this class saveEntry only unlinks. Subclasses may override it to write
                    // the entry out.
                    if (saveEntry(cur)) {
                        ++cnt;
                    }
                }
                // Logs only when at least one entry was saved and tracing is on.
                if (cnt > 0 && Store.TRACE_ENABLED) {
                    Store.LOG.info(toString() + " => flush done(" + cnt + "/" + size() + ") use up(ms) " + (System.currentTimeMillis() - msec));
                }
            } finally {
                l.unlock();
            }
        }
    }

    /**
     * Null values are rejected. An unchained entry already holding this very object is left alone.
     * Otherwise the entry is chained and immediately passed to saveEntry. On failure the old
     * value is restored and false is returned.
     */
    public final boolean putIfChanged(final Object key, final Object newValue) {
        if (newValue == null) {
            throw new NullPointerException("param 'value' is null");
        }
        final Lock l = getLock();
        l.lock();
        LruEntry ent = null;
        Object old = null;
        boolean saved = false;
        try {
            ent = (LruEntry) getOrCreate(key, false);
            // An unchained entry already holding this exact object has nothing to save.
            if (!ent.isLinked() && ent.value == newValue) {
                if (Store.WARN_ENABLED) {
                    Store.LOG.warn("Ignore flush operation,object not changed " + key + " => " + newValue);
                }
                return true;
            }
            old = ent.value;
            // The same object on an entry that is still chained is not relinked; it is only saved
            // below.
            if (old != newValue) {
                ent.value = newValue;
                // Unlinking first moves an already chained entry to the front instead of linking
                // it twice.
                ent.unlink();
                ent.linkAfter(chainHead);
            }
            // In this class this call always succeeds, since the entry is chained at this point,
            // and it unlinks the entry again.
            if (saveEntry(ent)) {
                refresh(ent);
                saved = true;
            } else {
                Store.LOG.warn("saveEntry failed! " + key + " => " + newValue);
                return false;
            }
        } finally {
            // old is null for an entry that held no value, so there is nothing to restore.
            if (!saved && old != null) {
                // 保存未成功时恢复原值
                ent.value = old;
            }
            l.unlock();
        }
        return true;
    }

    @Override
    public final void clear() {
        final Lock l = getLock();
        l.lock();
        try {
            // In this class flushing empties the chain, because saveEntry unlinks every entry.
            flush();
            super.removeAll();
            final LruEntry ent = this.chainHead;
            LruEntry nxt = ent.chainNext;
            ent.chainNext = null;// 整个引用链就会被全部断开了
            // Entries still chained after the flush are recreated in the emptied table with their
            // values and relinked. Each goes right after chainHead, so the order reverses, e.g. a
            // chain A, B becomes B, A.
            while (nxt != null) {
                final LruEntry cur = nxt;
                nxt = cur.chainNext;
                final LruEntry mine = (LruEntry) getOrCreate(cur.key, false);
                mine.value = cur.value;
                mine.linkAfter(ent);
            }
        } finally {
            l.unlock();
        }
    }

    /**
     * 将对象放入回写链，并登记到延迟刷新器
     */
    public final boolean putDirty(final Object key, final Object value) {
        // The entry is chained right after chainHead, so the newest dirty entry comes first. register
        // is called after the lock is released.
        if (value == null) {
            throw new NullPointerException("param 'value' is null");
        }
        final Lock l = getLock();
        l.lock();
        try {
            LruEntry ent = null;
            ent = (LruEntry) getOrCreate(key, false);
            ent.value = value;
            refresh(ent);
            ent.unlink();
            ent.linkAfter(chainHead);
        } finally {
            l.unlock();
        }
        // With FlushQueue as the registry, registering the same cache again is ignored, so the
        // cache is queued at most once until the queue flushes.
        if (flusher != null) {
            flusher.register(this);
        }
        return true;
    }

/* ---------------------------------------------------------------- */

    final transient LruEntry chainHead = new LruEntry(0, null, null, null);

    @Override
    protected final Entry createEntry(final int hash, final Entry next, final Object key, final Object refValue) {
        // The superclass builds entries through this factory, which is why the casts to LruEntry
        // in this class hold.
        return new LruEntry(hash, next, key, refValue);
    }

    /**
     * 从回写链中移除entry，返回它此前是否在链中
     */
    @Override
    protected boolean saveEntry(final Entry entry) {
        final LruEntry ent = (LruEntry) entry;
        // Unchained entries report false, so flush counts only entries it actually removed from
        // the chain.
        if (!ent.isLinked()) {
            return false;
        }
        ent.unlink();
        return true;
    }

    /**
     * 
     * 引用对象容器
     * 
     */
    static final class LruEntry extends Entry {

        protected LruEntry(final int hash, final Entry next, final Object key, final Object refValue) {
            super(hash, next, key, refValue);
        }

        final boolean isLinked() {
            // The last chained entry has a null chainNext but a non-null prev, so both pointers
            // are checked.
            return this.prev != null || this.chainNext != null;
        }

        /**
         * Inserts this entry directly after before and fixes the successor's back pointer when
         * there is one.
         */
        protected final void linkAfter(final LruEntry before) {
            this.prev = before;
            this.chainNext = before.chainNext;
            this.prev.chainNext = this;
            if (this.chainNext != null) {
                this.chainNext.prev = this;
            }
        }

        /**
         * Splices the neighbours together. Clearing both pointers afterwards makes isLinked false,
         * which saveEntry and putIfChanged rely on.
         */
        protected final void unlink() {
            if (this.prev != null) {
                this.prev.chainNext = this.chainNext;
            }
            if (this.chainNext != null) {
                this.chainNext.prev = this.prev;
            }
            // help GC
            this.chainNext = null;
            this.prev = null;
        }

        volatile LruEntry prev;
        volatile LruEntry chainNext;
        volatile String label;
    }

}
