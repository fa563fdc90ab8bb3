/*
 * Builds HashCache lists by hand and checks that sync clears the dirty flag of the newest slot.
 * This holds both when it is the only slot and when it starts a second slice of 1024.
 */
package com.norsato.tern.ext;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class HashCacheTest {

    /** Links a set slot in at the front of the LRU list, as the newest entry. */
    static HashCache.HashNode add(HashCache cache, String key, int value) {
        HashCache.HashNode node = new HashCache.HashNode(key.hashCode(), key, null, value);
        node.prev = cache.head;
        node.next = cache.head.next;
        // Relies on head already being linked to tail, since the old first node's prev is
        // rewritten.
        node.next.prev = node;
        cache.head.next = node;
        return node;
    }

    @Test
    public void syncCommitsTheSlotNextToHead() {
        HashCache single = new HashCache() {
        };
        HashCache.HashNode only = add(single, "only", 5);
        single.sync();
        assertFalse(only.isDirty());

        // The second slice of 1024 starts at the first slot after head.
        HashCache slices = new HashCache() {
        };
        for (int i = 0; i < 1024; i++) {
            add(slices, "old" + i, 1);
        }
        HashCache.HashNode newest = add(slices, "newest", 2);
        slices.sync();
        assertFalse(newest.isDirty());
        // With 1025 slots the newest sits first and old0, added first, sits last before tail; both
        // are clean after sync.
        assertFalse(slices.tail.prev.isDirty());
    }
}
