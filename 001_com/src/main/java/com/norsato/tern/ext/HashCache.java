/*
 * Counter cache whose HashNode slots sit both in hash buckets (table) and in a doubly linked list
 * between the head and tail sentinels; flush and sync walk that list. flush commits each dirty
 * slot under the lock. sync walks from tail toward head in blocks of 1024: it collects set slots
 * under the lock, lets prepareBatch work on them without the lock, then commits them under the
 * lock again. commit, commitBatch and prepareBatch are overridable hooks, and by default commit
 * only copies value into savedValue. removeAll flushes and then resets both structures.
 */
package com.norsato.tern.ext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 每一个槽(slot) 对应一个多增量槽和基于LRU算法更新的存储空间模型
 */
public abstract class HashCache {

    public HashCache() {
        // Starts with 16 buckets and threshold 12 (75 percent). The sentinels are chained head to
        // tail, with head's prev and tail's next pointing at themselves, which is how list walks
        // detect the ends.
        this.table = new HashNode[16];
        this.threshold = 12;
        this.head.next = this.tail;
        this.head.prev = this.head;
        this.tail.prev = this.head;
        this.tail.next = this.tail;
    }

    protected static HashNode[] EMPTY_TABLE = new HashNode[0];
    /**
     * Upper bound on the bucket array length when the table is rebuilt.
     */
    protected final int maxCapacity = 65536;
    protected volatile int count;

    /**
     * Returns the number of map-slot.
     */
    public final int size() {
        return this.count;
    }

    public final void removeAll() {
        if (this.count != 0) {
            this.lock.lock();
            try {
                // Pending changes are committed before the slots are discarded.
                flush();
                this.table = EMPTY_TABLE;
                this.threshold = 0;
                this.count = 0;
                this.head.next = this.tail;
                this.head.prev = this.head;
                this.tail.prev = this.head;
                this.tail.next = this.tail;
                // 重建散列表
                final HashNode[] oldTable = this.table;
                final int oldCapacity = oldTable.length;
                if (oldCapacity < this.maxCapacity) {
                    // Doubles the capacity, or starts at 16 from an empty table, capped at
                    // maxCapacity. The threshold is 75 percent of the result, e.g. 32 buckets give
                    // 24.
                    final int newCapacity = (oldCapacity <= 0) ? 16 : (oldCapacity << 1);
                    final HashNode[] newTable = new HashNode[newCapacity <= this.maxCapacity ? newCapacity : this.maxCapacity];
                    this.threshold = newTable.length * 75 / 100;
                    final int mask = newTable.length - 1;
                    for (int i = 0; i < oldCapacity; i++) {
                        HashNode node = oldTable[i];
                        if (node != null) {
                            HashNode next = node.bucketNext;
                            final int index = node.hash & mask;
                            // For a chain, finds lastRun, the start of the trailing run whose
                            // nodes all map to one new bucket. That run is moved as it is, and
                            // only the nodes before it are copied, because bucketNext is final.
                            if (next != null) {
                                HashNode lastRun = node;
                                int lastIndex = index;
                                while (next != null) {
                                    final int k = next.hash & mask;
                                    if (k != lastIndex) {
                                        lastRun = next;
                                        lastIndex = k;
                                    }
                                    next = next.bucketNext;
                                }
                                newTable[lastIndex] = lastRun;
                                for (; node != lastRun; node = node.bucketNext) {
                                    final int k = node.hash & mask;
                                    final HashNode first = newTable[k];
                                    newTable[k] = new HashNode(node.hash, node.key, first, node.value);
                                    final HashNode copy = newTable[k];
                                    // 在LRU链中以副本替换原节点
                                    copy.prev = node;
                                    copy.next = node.next;
                                    copy.prev.next = copy;
                                    copy.next.prev = copy;
                                    // The original is unlinked only after the copy sits right
                                    // after it, so the slot keeps its place in the list order.
                                    node.prev.next = node.next;
                                    node.next.prev = node.prev;
                                }
                                continue;
                            }
                            // A single-node bucket is moved without copying.
                            newTable[index] = node;
                        }
                    }
                    this.table = newTable;
                }
            } finally {
                this.lock.unlock();
            }
        }
    }

    public void flush() {
        this.lock.lock();
        try {
            HashNode node = this.head.next;
            // Stops at tail, the only node whose next is itself; starting at head.next skips head.
            while (node.next != node) {
                if (node.isDirty()) {
                    commit(node);
                }
                node = node.next;
            }
        } finally {
            this.lock.unlock();
        }
    }

    protected void commit(final CacheSlot ref) {
        // Only marks the slot clean; overriding subclasses can write the value out here.
        ref.savedValue = ref.value;
    }

    protected void commitBatch(final List list) {
        for (final Iterator iter = list.iterator(); iter.hasNext();) {
            final CacheSlot ref = (CacheSlot) iter.next();
            // Checked again because the lock is released for prepareBatch, so a slot may change
            // between collection and commit.
            if (ref.isSet()) {
                commit(ref);
            }
        }
    }

    public final void sync() {
        final List cache = new ArrayList();
        // Limits how many slots are visited per lock hold, so other threads can take the lock
        // between blocks.
        final int blockCount = (1 << 10);// every slice lock 1024 refs.
        HashNode node = this.tail.prev;
        // Walks backward from tail.prev and stops at head, the only node whose prev is itself.
        while (node != node.prev) {
            this.lock.lock();
            try {
                for (int i = 0; i < blockCount && node != node.prev; ++i, node = node.prev) {
                    if (node.isSet()) {
                        cache.add(node);
                    }
                }
            } finally {
                this.lock.unlock();
            }
            // A block without any set slot ends the whole sync, even if older slots remain.
            if (cache.size() == 0) {
                return;
            }
            // Runs without the lock, so slow work on the batch does not block other threads.
            prepareBatch(cache);
            this.lock.lock();
            try {
                commitBatch(cache);
            } finally {
                this.lock.unlock();
            }
            cache.clear();
        }
    }

    protected void prepareBatch(final List list) {
        // do nothing
    }

    protected volatile HashNode[] table;

    protected final transient Lock lock = new ReentrantLock();
    protected volatile int threshold;
    /**
     * Sentinels. Their extreme values count as set, but neither flush nor sync visits them.
     */
    protected transient volatile HashNode head = new HashNode(0, null, null, Integer.MAX_VALUE);
    protected transient volatile HashNode tail = new HashNode(0, null, null, Integer.MIN_VALUE);

/* ---------------------------------------------------------------- */

    /**
     * HashNode
     */
    public static final class HashNode extends CacheSlot {

        /**
         * New nodes are unlinked: prev and next point at the node itself until it is placed in the
         * list.
         */
        protected HashNode(final int hash, final String key, final HashNode next, final int defaultValue) {
            super(key);
            this.bucketNext = next;
            this.prev = this;
            this.next = this;
            this.hash = hash;
            this.value = defaultValue;
            this.hold = 0;
        }

        /**
         * Bucket chains cannot be relinked, which is why rebuilding the table copies nodes.
         */
        final HashNode bucketNext;
        final int hash;
        volatile HashNode prev;
        volatile HashNode next;

        public final HashNode getNext() {
            return this.next;
        }

        @Override
        public final String toString() {
            return new StringBuilder(Integer.toHexString(hashCode())).append('#').append(this.key).append('(').append(this.value).append(')').toString();
        }
    }
}
