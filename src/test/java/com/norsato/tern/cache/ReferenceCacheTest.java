/*
 * Checks that ReferenceCache loads values through create at both capacity extremes.
 */
package com.norsato.tern.cache;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Under Robolectric, as the library's logger writes to android.util.Log. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReferenceCacheTest {

    /**
     * create builds the value from the key, so a hit and a fresh load return equal text and only
     * size tells them apart.
     */
    static ReferenceCache cache(int initialCapacity, int maxCapacity) {
        return new ReferenceCache(initialCapacity, maxCapacity, "test") {
            protected Object create(Object key) {
                return "value of " + key;
            }
        };
    }

    @Test
    public void emptyStartAndZeroCapLoadOnGet() {
        ReferenceCache empty = cache(0, 100);
        assertEquals("value of a", empty.get("a"));
        assertEquals("value of a", empty.get("a"));
        // The second get found the stored entry, leaving one.
        assertEquals(1, empty.size());

        ReferenceCache zeroCap = cache(16, 0);
        assertEquals("value of a", zeroCap.get("a"));
        assertEquals("value of b", zeroCap.get("b"));
        // With a maximum of 0 the cache still holds one entry: after a then b, size is 1.
        assertEquals(1, zeroCap.size());
    }
}
