/*
 * LRU cache guarded by a reentrant lock, whose values on a miss come from the overridable create
 * hook. Each entry sits in a hash bucket, chained through a final next link, and in a doubly
 * linked recency list between head and tail sentinels, with the newest right after head. Because
 * next cannot change, eviction and resize copy entries instead of relinking them. When the size
 * limit is reached, the eldest entries are evicted through saveEntry. Flag bits in maxCapacity
 * decide whether the cache registers with GcCleaner so it halves itself after a collection, and
 * whether evicted values are kept weakly for reuse.
 */
package com.norsato.tern.cache;

import logging.core.LifeLog;
import logging.core.LogFactory;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 引用缓存
 */

public class ReferenceCache implements GcCleaner.Cleanable {

    public static final LifeLog logger = LogFactory.getLog(ReferenceCache.class);

    public static final boolean traceEnabled = logger.isTraceEnabled();

    public static final boolean debugEnabled = logger.isDebugEnabled();

    public static final boolean infoEnabled = logger.isInfoEnabled();

    public static final boolean warnEnabled = logger.isWarnEnabled();

    private static final Entry[] EMPTY_TABLE = new Entry[0];

    /**
     * Weakly held values of evicted entries, consulted before create on a miss; null unless flag
     * bit 30 of maxCapacity is set and bit 31 is clear, and bit 31 also stops GcCleaner
     * registration and cleanup.
     */
    private final List discards;

    /**
     * Table length chosen by the constructor; later resizes leave it unchanged, and cleanup acts
     * only when count exceeds it.
     */
    private final int tableSize;

    /**
     * head.before points to head and tail.after points to tail, which marks the list ends.
     */
    protected final transient Entry head;

    protected final transient Entry tail;

    protected final transient ReentrantLock lock;

    private volatile int count;

    // 低29位为容量上限，高3位为标志位
    protected volatile int maxCapacity;

    /**
     * Count at which newEntry grows the table: 75% of its length, so 12 for 16 slots.
     */
    protected volatile int threshold;

    /**
     * A percentage, not a fraction: thresholds are length * 75 / 100 in integer math.
     */
    protected final short loadFactor;

    private volatile Entry[] table;

    private String name;

    /**
     * Default limit 268435456 (2^28) with no flag bits set, so the cache registers with GcCleaner
     * and keeps no discards.
     */
    public ReferenceCache() {
        this(16, 268435456,
                "Cache-" + CacheUtils.formatDate(new Date()));
    }

    public ReferenceCache(int initialCapacity, int maxCapacity, String nm) {
        if (initialCapacity < 0)
            throw new IllegalArgumentException("Illegal initial capacity: "
                    + initialCapacity);

        this.maxCapacity = maxCapacity;
        int max = 268435456;
        // A limit above 2^28 keeps its flag bits but has its low bits replaced by 0x10000000, so
        // 0x5FFFFFFF becomes 0x50000000.
        int size = this.maxCapacity & 0x1fffffff;
        if (size > max) {
            this.maxCapacity = this.maxCapacity & 0xe0000000
                    | 0x10000000;// 实际上限
        } else {
            max = size;
        }

        if (initialCapacity > max) {// 不超过上限
            initialCapacity = max;
        }

        loadFactor = 75;
        lock = new ReentrantLock();

        int capacity = 0;
        if (initialCapacity == 0) {
            table = EMPTY_TABLE;
            threshold = 0;
        } else {
            // Rounds up to a power of two so that hash & (length - 1) picks a bucket; 20 becomes
            // 32.
            capacity = 1;
            while (capacity < initialCapacity)
                capacity <<= 1;
            table = new Entry[capacity];
            // When the table already equals the limit, it fills completely before newEntry evicts;
            // otherwise the 75% rule applies.
            if (table.length == max) {
                threshold = table.length;
            } else {
                threshold = capacity * loadFactor / 100;
            }
        }
        tableSize = capacity;
        head = new Entry(0, null, null, null);
        tail = new Entry(0, null, null, null);
        head.after = tail;
        head.before = head;
        tail.before = head;
        tail.after = tail;

        this.name = nm;

        if (Integer.MIN_VALUE != (this.maxCapacity & 0x80000000)
                && 0x40000000 == (this.maxCapacity & 0x40000000)) {
            this.discards = new ArrayList(0);
        } else {
            this.discards = null;
        }

        if (Integer.MIN_VALUE != (this.maxCapacity & 0x80000000)) {
            GcCleaner.register(this);
        }
    }

    /**
     * The lock is reentrant, so a caller holding it across several calls can still use get and the
     * other locking methods.
     */
    public final Lock getLock() {
        return this.lock;
    }

    public final int size() {
        return this.count;
    }

    /**
     * A miss inserts an entry even when create yields null; only entries with a value are moved to
     * the front, and a new entry is already placed there.
     */
    public final Object get(Object key) {
        lock.lock();
        try {
            Entry e = this.getOrCreate(key, true);
            if (e.value != null) {
                this.refresh(e);
            }
            return e.value;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void cleanup() {
        // Invoked by GcCleaner after a collection signal: when bit 31 is clear and count exceeds
        // the initial table size, it evicts half the entries, so 40 entries over a 16-slot start
        // leaves 20.
        if (Integer.MIN_VALUE != (maxCapacity & 0x80000000)
                && count > tableSize) {
            lock.lock();
            try {
                int old = count;
                evictEntries(count / 2);
                if (traceEnabled) {
                    logger.info("cleanup cache entry:" + "(" + this.name + ")"
                            + count + "/" + old);
                }
            } finally {
                lock.unlock();
            }
        }
    }

    public void clear() {
        lock.lock();
        try {
            Entry entry = head.after;
            // Stops at tail, whose after points to itself; each entry goes through the save and
            // discard hooks before its value is dropped.
            while (entry.after != entry) {
                Entry next = entry.after;
                saveEntry(entry);
                addDiscard(entry);
                entry.value = null;
                entry = next;
            }

            removeAll();
        } finally {
            lock.unlock();
        }
    }

    public final void removeAll() {
        lock.lock();
        try {
            table = EMPTY_TABLE;
            threshold = 0;
            count = 0;
            head.after = tail;
            head.before = head;
            tail.before = head;
            tail.after = tail;
            // Gives a fresh 16-slot table with threshold 12, because resize treats the empty table
            // as length 0.
            resize();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Evicts up to limit eldest entries and stops early when only the sentinels remain. Because
     * next is final, an entry cannot be unlinked from its bucket in place; the entries before it
     * are rebuilt.
     */
    private void evictEntries(int limit) {
        Entry[] tab;
        int off = 0;
        while (off < limit) {
            // Only the sentinels are left when tail.before is head, because head.before is head
            // itself.
            if (tail.before != tail.before.before) {
                Entry p = tail.before;
                saveEntry(p);
                addDiscard(p);

                p = tail.before;
                tab = table;
                int hash = p.hash;
                int index = hash & (tab.length - 1);
                Entry first = tab[index];
                if (first != null) {
                    Entry x = null;

                    // Rebuilds the bucket: each entry ahead of p is copied onto p's successor and
                    // takes the original's place in the recency list, so the bucket ends up
                    // without p.
                    x = p.next;

                    Entry e = first;
                    while (true) {
                        if (e == p) {
                            tab[index] = x;
                            count--;
                            p.clear();
                            break;
                        } else if (e == null) {
                            p.clear();
                            logger.warn("Notfind entry(" + this.name
                                    + ".2): " + p.key + "(" + index + "/" + hash
                                    + ")");
                            tab[index] = x;
                            count--;
                            break;
                        }

                        x = createEntry(e.hash, x, e.key, e.value);
                        x.insertAfter(e);
                        e.clear();

                        e = e.next;
                    }
                } else {
                    p.clear();
                    logger.warn("Notfind entry(" + this.name + ".1): "
                            + p.key + "(" + index + "/" + hash + ")");
                }
            } else {
                break;
            }
            off++;
        }
    }

    protected final Entry getOrCreate(Object key, boolean autoCreate) {
        // The key must be non-null because its hashCode is called directly; the shifts below
        // spread the bits so that masking with the table length uses more of the hash.
        int hash = key.hashCode();

        hash += (hash << 9) ^ 0xffffffff;
        hash ^= (hash >>> 14);
        hash += (hash << 4);
        hash ^= (hash >>> 10);

        Entry[] tab = this.table;
        Entry e = tab.length == 0 ? null : tab[hash & (tab.length - 1)];

        while (e != null) {
            if (e.hash == hash && key.equals(e.key)) {
                break;
            }
            e = e.next;
        }

        // On a miss an entry is always inserted; autoCreate only decides whether discards and
        // create supply its value.
        if (e == null) {
            if (autoCreate) {
                Object value = null;
                // Searches the discards newest first for the key; a hit empties its slot, and if
                // the value was already collected, create is used instead.
                if (this.discards != null) {
                    int j = this.discards.size() - 1;
                    while (j >= 0) {
                        DiscardEntry d = ((DiscardEntry) this.discards.get(j));
                        if (d != null && key.equals(d.key)) {
                            value = d.get();
                            this.discards.set(j, null);
                            if (traceEnabled) {
                                if (value != null) {
                                    logger.info("retrieve element from discards"
                                            + ":" + key.toString());
                                } else {
                                    logger.info("too late,element be GC:"
                                            + key.toString());
                                }
                            }
                            // Trailing empty slots are trimmed as the scan passes them; empty
                            // slots elsewhere stay for addDiscard to reuse.
                            if (j + 1 == this.discards.size()) {
                                this.discards.remove(j);
                                if (traceEnabled) {
                                    logger.info("Remove last element at discards: "
                                            + d.key.toString());
                                }
                            }
                            break;
                        } else if (d == null || d.get() == null) {
                            if (j + 1 == this.discards.size()) {
                                this.discards.remove(j);
                                if (traceEnabled) {
                                    logger.info("Remove last <null> element at discards");
                                }
                            }
                        }
                        j--;
                    }
                }

                if (value == null) {
                    value = this.create(key);
                }
                e = newEntry(tab, hash, key);
                e.value = value;
            } else {
                e = newEntry(tab, hash, key);
            }
        }
        return e;
    }

    /**
     * 新建缓存，或重建存储区
     */
    private Entry newEntry(Entry[] tab, int hash, Object key) {
        int size = 8;
        int max = maxCapacity & 0x1fffffff;
        // Here count is at least max, so max - count is never positive and this always evicts the
        // 8 eldest entries.
        if (count >= max && count > 0) {
            int r = max - count;
            evictEntries(r >= size ? r : size);
        } else if (count >= this.threshold) {
            tab = resize();
        }
        // Eviction edits the same array in place, so tab is still current on that path; only
        // resize replaces it.
        int index = hash & (tab.length - 1);
        Entry e = createEntry(hash, tab[index], key, null);
        tab[index] = e;
        count++;
        e.insertAfter(head);
        return e;
    }

    protected final void refresh(Entry e) {
        // Unlinks e and reinserts it right after head, marking it most recently used.
        e.remove();
        e.insertAfter(head);
    }

    private Entry[] resize() {
        Entry[] tab = this.table;
        int old = tab.length;
        // At 2^28 slots the table stops growing and threshold is left as it is.
        if (old >= 268435456) {
            return tab;
        }
        int size = old <= 0 ? 16 : old << 1;

        Entry[] newTable = new Entry[size <= 268435456 ? size
                : 268435456];
        threshold = newTable.length * loadFactor / 100;
        int newCapacity = newTable.length;
        for (int j = 0; j < old; j++) {
            Entry e = tab[j];
            if (e == null)
                continue;
            Entry e1 = e.next;
            int hash = e.hash;
            int idx = hash & (newCapacity - 1);
            if (e1 == null) {
                newTable[idx] = e;
            } else {
                // Since next is final, the tail run of a chain whose entries all land in one new
                // bucket is reused as it is; only the entries before it are copied.
                Entry end = e;
                int endIdx = idx;
                for (Entry n = e1; n != null; n = n.next) {
                    int k = n.hash & (newCapacity - 1);
                    if (k != endIdx) {
                        endIdx = k;
                        end = n;
                    }
                }
                newTable[endIdx] = end;
                for (Entry e2 = e; e2 != end; e2 = e2.next) {
                    // Each copy is prepended to its new bucket and swapped into the old entry's
                    // place in the recency list; going from 16 to 32 slots, hash 53 moves from
                    // bucket 5 to bucket 21.
                    int k = e2.hash & (newCapacity - 1);
                    Entry newNext = newTable[k];
                    newTable[k] = createEntry(e2.hash, newNext, e2.key, e2.value);
                    newTable[k].insertAfter(e2);
                    e2.clear();
                }
            }
        }
        this.table = newTable;
        return newTable;
    }

    protected Entry createEntry(int hash, Entry next, Object key,
                                Object value) {
        return new Entry(hash, next, key, value);
    }

    /**
     * Supplies the value on a miss; returning null leaves a cached entry with no value.
     */
    protected Object create(Object key) {
        return null;
    }

    /**
     * Hook called with each entry about to be evicted or cleared, and by WriteBackCache to write an
     * entry back.
     */
    protected boolean saveEntry(Entry entry) {
        return true;
    }

    @Override
    public String toString() {
        return this.name == null ? super.toString() : this.name;
    }

    private void addDiscard(Entry eldest) {
        // Nothing is kept when discards are off or the value is already null.
        if (this.discards == null || eldest.value == null) {
            return;
        }

        int slot = -1;
        Object element = eldest.value;

        int j = this.discards.size() - 1;
        // Scans newest first: a value already kept, by identity, is skipped, and empty or
        // collected slots are nulled, with slot ending at the lowest one for reuse.
        while (j >= 0) {
            DiscardEntry de = ((DiscardEntry) this.discards.get(j));
            if (de != null && de.get() == element) {
                if (warnEnabled)
                    logger.warn("discard element(exist at " + j + "):"
                            + eldest.key.toString());
                return;
            } else if (de == null || de.get() == null) {
                if (de != null) {
                    this.discards.set(j, null);
                }
                slot = j;
            }
            j--;
        }

        if (-1 == slot) {
            // Appends only while the list holds at most 131072 slots; past that the value is not
            // kept.
            if (this.discards.size() > 131072) {
                logger.warn("discard list oversize: " + this.discards.size());
                return;
            }
            this.discards.add(new DiscardEntry(eldest.key, element));
            if (traceEnabled)
                logger.info("discard element(add at " + this.discards.size()
                        + "):" + eldest.key.toString());
        } else {
            this.discards.set(slot, new DiscardEntry(eldest.key, element));
            if (traceEnabled)
                logger.info("discard element(replace at " + slot + "):"
                        + eldest.key.toString());
        }
    }

    /**
     * A node in both a bucket chain through next and the recency list through before and after; a
     * fresh entry links to itself until it is inserted.
     */
    public static class Entry {

        public volatile Object value;

        public final Object key;

        private final int hash;

        private final Entry next;

        private volatile Entry before;

        private volatile Entry after;

        protected Entry(int hash, Entry next, Object key, Object value) {
            this.hash = hash;
            this.next = next;
            this.key = key;
            this.value = value;
            this.before = this;
            this.after = this;
        }

        /**
         * Leaves before and after null, so a removed entry stays out of the list until it is
         * inserted again.
         */
        protected final void remove() {
            if (before != null) {
                before.after = this.after;
            }
            if (after != null) {
                after.before = this.before;
            }
            before = null;
            after = null;
        }

        protected final void insertAfter(Entry existingEntry) {
            before = existingEntry;
            after = existingEntry.after;
            if (before != null) {
                before.after = this;
            }
            if (after != null) {
                after.before = this;
            }
        }

        protected final void clear() {
            remove();
            value = null;
        }
    }

    /**
     * A weak reference to an evicted value plus a strong key, so a later miss on that key can
     * recover the value if it has not been collected.
     */
    private static final class DiscardEntry extends WeakReference {

        public final Object key;

        public DiscardEntry(Object key, Object value) {
            super(value);
            this.key = key;
        }

    }

}
