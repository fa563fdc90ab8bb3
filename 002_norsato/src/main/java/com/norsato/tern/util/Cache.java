/*
 * Implements an LRU cache: entries sit in a power-of-two hash table with immutable bucket chains,
 * and each entry is also linked into a doubly linked list between head and tail sentinels, with
 * the most recently used next to the head. Public operations take m_Lock, look the key up, then
 * either move a hit to the front with top or insert through addEntry. addEntry grows the table at
 * the threshold, or trims the least recently used entries once the maximum capacity is reached.
 * Evicted values can be kept as weak references in m_Discards and revived by retrieve on a later
 * miss, before loadEntry is asked. Unless an option says otherwise, the cache registers with
 * CleanerForGC, and its cleanupAtGC hook trims about half the entries.
 */
package com.norsato.tern.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>带LRU淘汰机制的缓存。</b>
 * <p/>
 * <pre>
 * 本类采用类似于HashMap的散列表保存元素，并以双端链表维护使用顺序提供LRU功能支持；
 * 超过最大容量时从链尾剔除最近未使用的对象；
 * 最大容量的高位作为选项位：
 * 采用OPTION_DISCARD机制把剔除的对象以弱引用保存，提供超限回收对象的再生手段；
 * 采用OPTION_NOT_CLEANUPATGC机制关闭GC时的清理；
 * 默认初始容量16，最大容量268435456，负载因子75%；
 * get方法不提供超时回收机制，需要开发人员实现；
 * </pre>
 */
public class Cache<K, V> implements CleanerForGC.Cleanable {

    public static final Logger _Logger = LoggerFactory.getLogger(Cache.class);

    /**
     * The log level flags are read once when the class loads, so later changes to the logger level
     * are not seen by the guarded log calls.
     */
    public static final boolean _TraceEnabled = _Logger.isTraceEnabled();

    public static final boolean _DebugEnabled = _Logger.isDebugEnabled();

    public static final boolean _InfoEnabled = _Logger.isInfoEnabled();

    public static final boolean _WarnEnabled = _Logger.isWarnEnabled();

    /**
     * Upper bound for the table length and for the capacity part of the maximum capacity; it stays
     * clear of the three option bits above it.
     */
    public static final int MAXIMUM_CAPACITY = 1 << 28;

    /**
     * Load factor as a percentage: thresholds are length * 75 / 100, so a 16-slot table grows at
     * 12 entries.
     */
    public static final short DEFAULT_LOAD_FACTOR = 75;

    public static final int DEFAULT_INIT_CAPACITY = 1 << 4;

    /**
     * The top three bits of the maximum-capacity value are options; code strips them with
     * ~OPTION_MASK before comparing against sizes.
     */
    public static final int OPTION_MASK = 0xe0000000;

    /**
     * When set, no discard list is kept, the cache is not registered with CleanerForGC, and
     * cleanupAtGC returns at once.
     */
    public static final int OPTION_NOT_CLEANUPATGC = 0x80000000;

    /**
     * Turns on the weak-reference discard list, but only when OPTION_NOT_CLEANUPATGC is clear; the
     * list is chosen once, in the constructor.
     */
    public static final int OPTION_DISCARD = 0x40000000;

    /**
     * Per-call value source for getHintLoad(K, Loader); it is called only on a miss the discard
     * list can't satisfy, and its result is cached even when null.
     */
    public interface Loader<K, V> {

        public V load(K k);
    }

    private String m_Name;

    /**
     * Bucket array kept at a power-of-two length so indexFor can mask the hash.
     */
    private volatile HashEntry<K, V>[] m_Table;

    /**
     * Entry count, including entries whose value is null; size reads it without the lock.
     */
    private volatile int m_Size;

    /**
     * Table length chosen at construction (0 when built with initial capacity 0); cleanupAtGC
     * trims only when the size exceeds it.
     */
    private final int m_InitialCapacity;

    /**
     * Size at which addEntry doubles the table.
     */
    protected volatile int m_Threshold;

    /**
     * Capacity in the low bits and option flags in the high bits; setMaxCapacity replaces both at
     * once.
     */
    protected volatile int m_MaxCapacity;

    protected final short m_LoadFactor;

    /**
     * Guards the table, the size and the LRU list. getLock exposes it so callers can hold it
     * across several calls, and because it is reentrant they can still call the locked methods
     * meanwhile.
     */
    protected final transient ReentrantLock m_Lock;

    /**
     * 在链头保存先头使用过的元素
     */
    protected final transient HashEntry<K, V> m_Head;

    /**
     * The entry just before the tail is the least recently used, and trim evicts from there;
     * head.before == head and tail.after == tail mark the two ends.
     */
    protected final transient HashEntry<K, V> m_Tail;

    /**
     * Node that is in a bucket chain through next and in the LRU list through before/after at the
     * same time.
     */
    protected static class HashEntry<K, V> {

        /**
         * Final, so a chain can't be unlinked in place; removeEntry and rehash clone the nodes in
         * front of a change instead.
         */
        private final HashEntry<K, V> next;

        private final int hash;

        public final K key;

        public volatile V value;

        private volatile HashEntry<K, V> before;

        private volatile HashEntry<K, V> after;

        protected HashEntry(int h, HashEntry<K, V> n, K k, V v) {
            hash = h;
            next = n;
            key = k;
            value = v;
            // A new node points to itself until addAfter links it into the list.
            before = this;
            after = this;
        }

        /**
         * Null neighbours are skipped, so on a node that was already cleared this only resets its
         * own links.
         */
        protected final void remove() {
            if (before != null) {
                before.after = after;
            }
            if (after != null) {
                after.before = before;
            }
            before = null;
            after = null;
        }

        /**
         * 加入指定的to前面
         */
        protected final void addBefore(HashEntry<K, V> to) {
            // Unlike addAfter this does no null checks, so to must already be linked on both
            // sides.
            after = to;
            before = to.before;
            before.after = this;
            after.before = this;
        }

        /**
         * 加到指定的to后面
         */
        protected final void addAfter(HashEntry<K, V> to) {
            // Takes the slot right after to; this both moves entries to the head and lets a clone
            // take over its original's position.
            before = to;
            after = to.after;
            if (before != null) {
                before.after = this;
            }
            if (after != null) {
                after.before = this;
            }
        }

        /**
         * Leaves next intact, so loops that clear a node can still step to p.next afterwards.
         */
        protected final void clear() {
            remove();
            value = null;
        }

        public final HashEntry<K, V> getBefore() {
            return before;
        }

        public final HashEntry<K, V> getAfter() {
            return after;
        }

        public final HashEntry<K, V> getNext() {
            return next;
        }
    }

    /**
     * Shared zero-length table, in place only until rehash installs a real one.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final HashEntry[] _nil = new HashEntry[0];

    @SuppressWarnings("unchecked")
    private static final <K, V> HashEntry<K, V>[] emptyTable() {
        return _nil;
    }

    /**
     * Appends the current time, formatted by Misc.formatCompactGMT, to the prefix; a null prefix
     * becomes "Cache-".
     */
    public static final String genName(String name) {
        if (name == null) {
            return "Cache-" + Misc.formatCompactGMT(new Date());
        }
        return name + Misc.formatCompactGMT(new Date());
    }

    public Cache() {
        this(DEFAULT_INIT_CAPACITY, MAXIMUM_CAPACITY, DEFAULT_LOAD_FACTOR, genName(null));
    }

    public Cache(String name) {
        this(DEFAULT_INIT_CAPACITY, MAXIMUM_CAPACITY, DEFAULT_LOAD_FACTOR, name);
    }

    public Cache(int initialCapacity) {
        this(initialCapacity, MAXIMUM_CAPACITY, DEFAULT_LOAD_FACTOR, genName(null));
    }

    public Cache(int initialCapacity, int maxcapacity) {
        this(initialCapacity, maxcapacity, DEFAULT_LOAD_FACTOR, genName(null));
    }

    /**
     * maxcapacity may carry option bits. initialCapacity is rounded up to a power of two: 10
     * becomes a 16-slot table with threshold 16 * 75 / 100 = 12.
     */
    public Cache(int initialCapacity, int maxcapacity, short loadFactor, String name) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal initial capacity: " + initialCapacity);
        }
        m_MaxCapacity = maxcapacity;//控制位在高位
        // The capacity is clamped to MAXIMUM_CAPACITY while the option bits are kept.
        maxcapacity = m_MaxCapacity & ~OPTION_MASK;
        if (maxcapacity > MAXIMUM_CAPACITY) {
            maxcapacity = MAXIMUM_CAPACITY;
            m_MaxCapacity = maxcapacity | (m_MaxCapacity & OPTION_MASK);
        }
        if (initialCapacity > maxcapacity) {
            initialCapacity = maxcapacity;
        }
        if (loadFactor <= 0) {
            throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
        }
        m_LoadFactor = loadFactor;
        m_Lock = new ReentrantLock();
        int c = 1;
        if (initialCapacity != 0) {
            while (c < initialCapacity) {
                c <<= 1;
            }
            m_Table = new HashEntry[c];
            // When the rounded table length equals the maximum capacity, the threshold is the full
            // length, so addEntry trims instead of growing.
            if (m_Table.length == maxcapacity) {//满负载
                m_Threshold = m_Table.length;
            } else {
                m_Threshold = c * m_LoadFactor / 100;
            }
        } else {
            m_Table = emptyTable();
            m_Threshold = 0;
            c = 0;
            // As in removeAll, rehash builds the first table of DEFAULT_INIT_CAPACITY, so no lookup
            // indexes the empty one.
            rehash();
        }
        //在清理时进行检查
        m_InitialCapacity = c;
        // The sentinels carry no key or value; linking them to each other makes the list start
        // empty.
        m_Head = new HashEntry<K, V>(0, null, null, null);
        m_Tail = new HashEntry<K, V>(0, null, null, null);
        m_Head.after = m_Tail;
        m_Head.before = m_Head;
        m_Tail.before = m_Head;
        m_Tail.after = m_Tail;
        m_Name = name;
        // The discard list exists only with OPTION_DISCARD set and OPTION_NOT_CLEANUPATGC clear;
        // it is final, so option changes made later through setMaxCapacity neither create it nor
        // drop it.
        if (OPTION_NOT_CLEANUPATGC == (m_MaxCapacity & OPTION_NOT_CLEANUPATGC)) {
            m_Discards = null;
        } else if (OPTION_DISCARD == (m_MaxCapacity & OPTION_DISCARD)) {
            m_Discards = new ArrayList<DiscardEntry<K, V>>(0);
        } else {
            m_Discards = null;
        }
        if (OPTION_NOT_CLEANUPATGC != (m_MaxCapacity & OPTION_NOT_CLEANUPATGC)) {
            CleanerForGC.register(this);
        }
    }

    public void setName(String name) {
        // Synchronizes on this rather than m_Lock, so it doesn't wait for cache operations.
        synchronized (this) {
            m_Name = name;
        }
    }

    public String getName() {
        return m_Name;
    }

    public Lock getLock() {
        return m_Lock;
    }

    /**
     * Returns the previous value with its option bits. Surplus entries are evicted through trim,
     * saved and discarded like any eviction: size 120 with a new capacity of 100 trims 20.
     */
    public int setMaxCapacity(int maxCapacity) {
        m_Lock.lock();
        try {
            int old = m_MaxCapacity;
            m_MaxCapacity = maxCapacity;
            maxCapacity = m_MaxCapacity & ~OPTION_MASK;
            if (size() > maxCapacity) {
                trim(size() - maxCapacity);
            }
            return old;
        } finally {
            m_Lock.unlock();
        }
    }

    public int size() {
        return m_Size;
    }

    /**
     * A hit moves the entry to the head; a miss returns null without loading. Keys must be
     * non-null because hash calls hashCode.
     */
    public V get(K key) {
        m_Lock.lock();
        try {
            HashEntry<K, V> e = getEntry(key);
            if (null == e) {
                return null;
            }
            top(e);
            return e.value;
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * A hit returns the value without changing the LRU order. On a miss only the discard list is
     * consulted: a revived value is re-inserted at the head, loadEntry is not called, and nothing
     * is inserted when retrieve finds nothing.
     */
    public V getAllowRecycle(K key) {
        m_Lock.lock();
        try {
            int hash = hash(key);
            HashEntry<K, V>[] tab = m_Table;
            int index = indexFor(hash, tab.length);
            HashEntry<K, V> first = tab[index];
            HashEntry<K, V> e = first;
            while (e != null && (e.hash != hash || !key.equals(e.key))) {
                e = e.next;
            }
            if (e != null) {
                return e.value;
            }
            V v = retrieve(key);
            if (null != v) {
                e = addEntry(tab, hash, key);
                e.value = v;
            }
            return v;
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * On a miss an entry is inserted even when neither the discard list nor loadEntry yields a
     * value; later calls then find that entry and return null without loading again.
     */
    public V getHintLoad(K key) {
        m_Lock.lock();
        try {
            HashEntry<K, V> e = getEntryAlways(key, true);
            if (null != e.value) {
                top(e);
            }
            return e.value;
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * Same as getHintLoad(K), with l in place of loadEntry; l is used only on a miss with no
     * revivable value.
     */
    public V getHintLoad(K key, Loader<K, V> l) {
        m_Lock.lock();
        try {
            HashEntry<K, V> e = getEntryAlways(key, l);
            if (null != e.value) {
                top(e);
            }
            return e.value;
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * 放入值并返回原值
     *
     * @param key
     * @param value
     * @return
     */
    public V put(K key, V value) {
        m_Lock.lock();
        try {
            // A miss inserts an empty entry, which may first trim or grow the table, so a new key
            // returns null as the old value; loadEntry is not consulted.
            HashEntry<K, V> e = getEntryAlways(key, false);
            V old = e.value;
            e.value = value;
            top(e);
            return old;
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * 直接移除对象，不调用discard
     *
     * @param key
     * @return
     */
    public V remove(K key) {
        m_Lock.lock();
        try {
            // The entry is unlinked from its bucket and from the LRU list; saveEntry is not called
            // either.
            HashEntry<K, V> e = getEntry(key);
            if (null == e) {
                return null;
            }
            V v = e.value;
            removeEntry(e);
            return v;
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * 移除对象，并使用discard保存到弱引用列表以便再生
     *
     * @param key
     * @return
     */
    public V discard(K key) {
        m_Lock.lock();
        try {
            HashEntry<K, V> e = getEntry(key);
            if (null == e) {
                return null;
            }
            V v = e.value;
            // Discarding must come before removeEntry, which clears the value the weak reference
            // needs.
            discard(e);
            removeEntry(e);
            return v;
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * @param key
     * @param value 不存在且loadEntry未加载到值时放入的值
     * @return 已存在的值，否则返回value
     */
    public V putIfAbsent(K key, V value) {
        m_Lock.lock();
        try {
            // A hit returns the present value without moving it; on a miss loadEntry is tried
            // before the given value is used.
            int hash = hash(key);
            int index = indexFor(hash, m_Table.length);
            HashEntry<K, V> first = m_Table[index];
            HashEntry<K, V> e = first;
            while (e != null && (e.hash != hash || !key.equals(e.key))) {
                e = e.next;
            }
            if (e != null) {
                return e.value;
            }
            V v = loadEntry(key);
            if (v == null) {
                e = addEntry(m_Table, hash, key);
                e.value = value;
            } else {
                e = addEntry(m_Table, hash, key);
                e.value = v;
            }
            top(e);
            // Returns the argument even when a loaded value was stored instead.
            return value;
        } finally {
            m_Lock.unlock();
        }
    }

    public boolean replace(K key, V oldValue, V newValue) {
        m_Lock.lock();
        try {
            HashEntry<K, V> e = getEntry(key);
            // Matches when the current value is the same reference as oldValue or equals it; a
            // null oldValue matches only a null current value.
            if (null != e && (oldValue == e.value || (null != oldValue && oldValue.equals(e.value)))) {
                e.value = newValue;
                top(e);
            } else {
                return false;
            }
        } finally {
            m_Lock.unlock();
        }
        return true;
    }

    public V replace(K key, V value) {
        m_Lock.lock();
        try {
            // Only an existing key is replaced; a missing key returns null and inserts nothing, so
            // null also comes back for a key mapped to null.
            HashEntry<K, V> e = getEntry(key);
            if (null == e) {
                return null;
            }
            V old = e.value;
            e.value = value;
            top(e);
            return old;
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * 完全按照引用判定,不提供事务版本机制，需要开发人员实现包裹同步。
     */
    public boolean contains(V value) {
        m_Lock.lock();
        try {
            // Visits every bucket, so the cost grows with the table length plus the size.
            HashEntry<K, V>[] tab = m_Table;
            for (int i = 0; i < tab.length; i++) {
                HashEntry<K, V> e = tab[i];
                if (null != e) {
                    while (null != e) {
                        if (value == e.value) {
                            return true;
                        }
                        e = e.next;
                    }
                }
            }
            return false;
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * 在GC的时候清理缓存，如果当前长度大于初始容量则剔除一半最近未使用的对象
     */
    @Override
    public void cleanupAtGC() {
        // Read without the lock, because setMaxCapacity can switch this option at runtime.
        if (OPTION_NOT_CLEANUPATGC == (OPTION_NOT_CLEANUPATGC & m_MaxCapacity)) {
            return;
        }
        // The size is checked before locking, and the trim amount is computed again under the
        // lock: 100 entries trims 50. With initial capacity 0, any non-empty cache is trimmed.
        if (size() > m_InitialCapacity) {
            m_Lock.lock();
            try {
                int size = size();
                trim(size() / 2);
                // Guarded by the trace flag, but written at info level.
                if (_TraceEnabled) {
                    _Logger.info("cleanup cache entry:(" + getName() + ")" + size() + "/" + size);
                }
            } finally {
                m_Lock.unlock();
            }
        }
    }

    /**
     * 清理所有存储对象
     */
    public void cleanup() {
        m_Lock.lock();
        try {
            // Walks from most to least recently used and stops at the tail, recognised by
            // tail.after == tail. Each value goes to saveEntry and to the discard list before it
            // is nulled, and the discard list survives removeAll, so values can still be revived
            // afterwards.
            HashEntry<K, V> e = m_Head.after;
            while (e.after != e) {//不处理dummy
                saveEntry(e);
                discard(e);
                e.value = null;
                e = e.after;
            }
            removeAll();
        } finally {
            m_Lock.unlock();
        }
    }

    public void removeAll() {
        m_Lock.lock();
        try {
            // Old entries are not unlinked one by one; dropping the table and resetting the
            // sentinels releases them. rehash then installs a fresh 16-slot table with threshold
            // 12, and m_InitialCapacity is left unchanged.
            m_Table = emptyTable();
            m_Threshold = 0;
            m_Size = 0;
            m_Head.after = m_Tail;
            m_Head.before = m_Head;
            m_Tail.before = m_Head;
            m_Tail.after = m_Tail;
            rehash();
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * 从链尾剔除最多size个最近未使用的对象
     *
     * @param size
     */
    public void trim(int size) {
        // Does not lock, so callers hold m_Lock. For each entry: saveEntry, then discard while the
        // value is still set, then removeEntry.
        for (int i = 0; i < size; i++) {
            // tail.before is the head exactly when the list is empty, since only the head points
            // back to itself.
            if (m_Tail.before == m_Tail.before.before) {
                return;
            }
            saveEntry(m_Tail.before);
            discard(m_Tail.before);
            removeEntry(m_Tail.before);
        }
    }

    public void dump() {
        m_Lock.lock();
        try {
            HashEntry<K, V>[] tab = m_Table;
            for (int i = 0; i < tab.length; i++) {
                HashEntry<K, V> e = tab[i];
                if (null != e) {
                    while (null != e) {
                        _Logger.debug(e.key + " => " + e.value);
                        // Reports any entry whose bucket doesn't match its hash for the current
                        // table length.
                        if (i != indexFor(e.hash, tab.length)) {
                            _Logger.warn("Illegal hash entry '" + e.hash + "'(" + indexFor(e.hash, tab.length) + ") on index " + i);
                        }
                        e = e.next;
                    }
                }
            }
        } finally {
            m_Lock.unlock();
        }
    }

    protected HashEntry<K, V> getHead() {
        return m_Head;
    }

    protected HashEntry<K, V> getTail() {
        return m_Tail;
    }

    /**
     * 根据Entry移除对象，同一桶中位于其前的元素会被复制到新的链上
     */
    protected boolean removeEntry(HashEntry<K, V> e) {
        // Example: in bucket A→B→C, removing B yields a clone A'→C; A' takes A's LRU position and
        // A is cleared, so any entry reference held elsewhere can go stale after a removal.
        HashEntry<K, V>[] tab = m_Table;
        int hash = e.hash;
        int index = indexFor(hash, tab.length);
        HashEntry<K, V> first = tab[index];
        // An empty bucket means e isn't in the table; e is still cleared and unlinked, but the
        // size is left alone.
        if (first == null) {
            e.clear();
            _Logger.warn("Notfind entry(" + getName() + ".1): " + e.key + "(" + index + "/" + hash + ")");
            return false;
        }
        HashEntry<K, V> newFirst = e.next;
        HashEntry<K, V> p = first;
        while (p != e) {//散开
            if (null == p) {
                e.clear();
                _Logger.warn("Notfind entry(" + getName() + ".2): " + e.key + "(" + index + "/" + hash + ")");
                break;
            }
            // Clones are pushed onto newFirst, so the copied prefix ends up in reverse order.
            newFirst = createEntry(p.hash, newFirst, p.key, p.value);
            newFirst.addAfter(p);
            //这些元素已经放到新位置了，并且addafter,老位不可再使用，清空
            p.clear();
            p = p.next;
        }
        tab[index] = newFirst;
        m_Size--;
        //清理这个元素
        e.clear();
        return true;
    }

    /**
     * Read-only lookup that touches neither the LRU order nor the discard list.
     */
    protected HashEntry<K, V> getEntry(K key) {
        int hash = hash(key);
        int index = indexFor(hash, m_Table.length);
        HashEntry<K, V> first = m_Table[index];
        HashEntry<K, V> e = first;
        while (e != null && (e.hash != hash || !key.equals(e.key))) {
            e = e.next;
        }
        return e;
    }

    /**
     * With load, a miss tries the discard list and then loadEntry, and the new entry lands at the
     * head either way; without load, the entry starts with a null value for the caller to fill.
     */
    protected HashEntry<K, V> getEntryAlways(K key, boolean load) {
        int hash = hash(key);
        HashEntry<K, V>[] tab = m_Table;
        int index = indexFor(hash, tab.length);
        HashEntry<K, V> first = tab[index];
        HashEntry<K, V> e = first;
        while (e != null && (e.hash != hash || !key.equals(e.key))) {
            e = e.next;
        }
        if (e == null) {
            if (load) {
                V v = retrieve(key);
                if (null == v) {
                    v = loadEntry(key);
                }
                e = addEntry(tab, hash, key);
                e.value = v;
            } else {
                e = addEntry(tab, hash, key);
            }
        }
        return e;
    }

    /**
     * Loader counterpart of the load branch above; the loader runs while m_Lock is held, so other
     * cache users wait for it.
     */
    protected HashEntry<K, V> getEntryAlways(K key, Loader<K, V> load) {
        int hash = hash(key);
        HashEntry<K, V>[] tab = m_Table;
        int index = indexFor(hash, tab.length);
        HashEntry<K, V> first = tab[index];
        HashEntry<K, V> e = first;
        while (e != null && (e.hash != hash || !key.equals(e.key))) {
            e = e.next;
        }
        if (e == null) {
            V v = retrieve(key);
            if (null == v) {
                v = load.load(key);
            }
            e = addEntry(tab, hash, key);
            e.value = v;
        }
        return e;
    }

    protected HashEntry<K, V> addEntry(HashEntry<K, V>[] tab, int hash, K key) {
        // At maximum capacity the table is trimmed, not grown. maxcapacity - m_Size is zero or
        // negative there, so at least 8 entries go: capacity 100 with 100 entries trims 8 and ends
        // at 93 after the insert.
        int maxcapacity = m_MaxCapacity & ~OPTION_MASK;
        if (m_Size >= maxcapacity) {//超过最大容量，准备清理
            int size = maxcapacity - m_Size;
            if (size < 8) {//至少清理8个
                size = 8;
            }
            trim(size);
        } else if (m_Size >= m_Threshold) {//达到阈值，扩容
            // rehash replaces m_Table, so tab is refreshed for the insert; in the trim branch
            // removeEntry edits the same array in place.
            tab = rehash();
        }
        int index = indexFor(hash, tab.length);
        HashEntry<K, V> first = tab[index];
        // New entries go to the front of their bucket chain and right after the head.
        HashEntry<K, V> e = createEntry(hash, first, key, null);
        tab[index] = e;
        m_Size++;
        e.addAfter(m_Head);
        return e;
    }

    protected void top(HashEntry<K, V> e) {
        //归顶
        e.remove();
        //维护链表一致性，必须包裹在外围线程同步中
        e.addAfter(m_Head);
    }

    protected HashEntry<K, V>[] rehash() {
        HashEntry<K, V>[] oldTable = m_Table;
        int oldCapacity = oldTable.length;
        // At the maximum length the threshold is not raised, so from then on every insert above it
        // calls rehash, which returns at once.
        if (oldCapacity >= MAXIMUM_CAPACITY) {
            return oldTable;
        }
        // An empty table grows to 16 slots; otherwise the length doubles: 16 becomes 32, with
        // threshold 32 * 75 / 100 = 24.
        int newCapacity = (oldCapacity < 1) ? DEFAULT_INIT_CAPACITY : (oldCapacity << 1); // double size
        if (newCapacity > MAXIMUM_CAPACITY) {
            newCapacity = MAXIMUM_CAPACITY;
        }
        HashEntry<K, V>[] newTable = new HashEntry[newCapacity];
        m_Threshold = newTable.length * m_LoadFactor / 100;

        for (int i = 0; i < oldCapacity; i++) {
            HashEntry<K, V> e = oldTable[i];
            if (e != null) {
                HashEntry<K, V> next = e.next;
                // Because the length doubles, the nodes of old bucket i land only in i or i +
                // oldCapacity, so no two old buckets fill the same new bucket.
                int idx = indexFor(e.hash, newTable.length);
                // Single node on list
                if (next == null) {
                    newTable[idx] = e;
                } else {
                    // 链尾落在同一位置的一段可直接复用
                    HashEntry<K, V> lastRun = e;
                    // lastRun ends at the start of the trailing run of nodes that all share one
                    // new index; that run is moved as it stands.
                    int lastIdx = idx;
                    HashEntry<K, V> last = next;
                    while (last != null) {
                        int k = indexFor(last.hash, newTable.length);
                        if (k != lastIdx) {
                            lastIdx = k;
                            lastRun = last;
                        }
                        last = last.next;
                    }
                    newTable[lastIdx] = lastRun;
                    // Clone all remaining nodes
                    HashEntry<K, V> p = e;
                    // Nodes before lastRun are cloned onto the front of their new bucket; each
                    // clone takes its original's LRU slot before the original is cleared.
                    while (p != lastRun) {
                        int k = indexFor(p.hash, newTable.length);
                        HashEntry<K, V> n = newTable[k];
                        n = createEntry(p.hash, n, p.key, p.value);
                        newTable[k] = n;
                        //clear oldtable ref
                        n.addAfter(p);
                        p.clear();
                        p = p.next;
                    }
                }
            }
        }
        m_Table = newTable;
        return newTable;
    }

    /**
     * 可继承的节点创建方法
     */
    protected HashEntry<K, V> createEntry(int h, HashEntry<K, V> n, K k, V v) {
        return new HashEntry<K, V>(h, n, k, v);
    }

    /**
     * 在缓存中不存在时加载key对应的值，默认返回null
     *
     * @param key
     * @return
     */
    protected V loadEntry(K key) {
        // Called under m_Lock on a miss by putIfAbsent and getHintLoad(K); getHintLoad caches a
        // null result as a null value.
        return null;
    }

    /**
     * 在剔除或清理前保存元素
     *
     * @param e
     */
    protected boolean saveEntry(HashEntry<K, V> e) {
        // Called while the value is still set, just before trim evicts an entry or cleanup wipes
        // it; callers here ignore the boolean result.
        return true;
    }

    static protected int indexFor(int h, int length) {
        // length must be a power of two; length 16 keeps the low 4 bits of h.
        return h & (length - 1);
    }

    /**
     * 采用移位方式对hashCode进行补充散列
     *
     * @param x
     * @return
     */
    static protected int hash(Object x) {
        // A null key throws NullPointerException. The shifts spread high bits downward, so masking
        // with a small table still depends on them.
        int h = x.hashCode();
        h += ~(h << 9);
        h ^= h >>> 14;
        h += h << 4;
        h ^= h >>> 10;
        return h;
    }

    @Override
    public String toString() {
        String name = getName();
        if (null != name) {
            return name;
        }
        return super.toString();
    }

    /**
     * Holds the key strongly and the value weakly, so the GC may clear the value while the slot
     * still keeps its key.
     */
    private static class DiscardEntry<K, V> extends WeakReference<V> {

        public final K key;

        public DiscardEntry(K k, V referent) {
            super(referent);
            this.key = k;
        }

    }

    /**
     * May contain null holes, left by retrieve and discard, for reuse; null when discarding is
     * off.
     */
    private final List<DiscardEntry<K, V>> m_Discards;

    private void discard(HashEntry<K, V> e) {
        if (null == m_Discards || null == e.value) {
            return;
        }
        // pos stays -1 when no slot can be reused.
        int pos = -1;
        final V v = e.value;
        for (int i = m_Discards.size() - 1; i >= 0; i--) {
            DiscardEntry<K, V> wr = m_Discards.get(i);
            if (wr != null && wr.get() == v) {
                if (_WarnEnabled) {
                    _Logger.warn("discard element(exist at " + i + "):" + e.key.toString());
                }
                return;
            }
            // Scanning runs downward, so pos ends at the lowest free slot. Cleared references, and
            // an outdated value discarded earlier under the same key, are nulled along the way, so
            // retrieve finds one value per key. A value that is already listed by identity is not
            // added twice.
            if ((wr == null) || (wr.get() == null) || e.key.equals(wr.key)) {
                if (wr != null) {
                    m_Discards.set(i, null);
                }
                pos = i;
            }
        }
        if (-1 == pos) {
            // With no reusable slot and more than 131072 entries, the value is not recorded.
            if (m_Discards.size() > 131072) {//列表过大，不再加入
                _Logger.warn("discard list oversize: " + m_Discards.size());
                return;
            }
            m_Discards.add(new DiscardEntry<K, V>(e.key, v));
            if (_TraceEnabled) {
                _Logger.info("discard element(add at " + m_Discards.size() + "):" + e.key.toString());
            }
        } else {
            // Reuses the lowest freed slot found in the scan.
            m_Discards.set(pos, new DiscardEntry<K, V>(e.key, v));
            if (_TraceEnabled) {
                _Logger.info("discard element(replace at " + pos + "):" + e.key.toString());
            }
        }
    }

    /**
     * Each recorded key is handed out at most once: its slot is emptied on a match even if the GC
     * already cleared the value, and then null is returned, so getEntryAlways falls back to its
     * loader.
     */
    private V retrieve(K key) {
        if (null == m_Discards) {
            return null;
        }
        for (int i = m_Discards.size() - 1; i >= 0; i--) {
            DiscardEntry<K, V> e = m_Discards.get(i);
            if (null != e && key.equals(e.key)) {
                V v = e.get();
                m_Discards.set(i, null);
                if (_TraceEnabled) {
                    if (v != null) {
                        _Logger.info("retrieve element from discards:" + key.toString());
                    } else {
                        _Logger.info("too late,element be GC:" + key.toString());
                    }
                }
                if ((1 + i) == m_Discards.size()) {//最后一个元素直接移除，否则留空位以便复用
                    m_Discards.remove(i);
                    if (_TraceEnabled) {
                        _Logger.info("Remove last element at discards: " + e.key.toString());
                    }
                }
                return v;
            }
            // Trailing holes are removed as the scan passes them: [A, null, null] shrinks to [A]
            // before A is checked.
            if ((e == null || e.get() == null) && ((1 + i) == m_Discards.size())) {
                m_Discards.remove(i);//移除尾部的空位
                if (_TraceEnabled) {
                    _Logger.info("Remove last <null> element at discards");
                }
            }
        }
        return null;
    }
}
