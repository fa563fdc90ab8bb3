/*
 * Checks that formatDate writes fourteen digits, year down to second, and that parseDate reads
 * them back to the same instant. parseDate returns null, not an exception, for empty or
 * differently shaped text.
 */
package com.norsato.tern.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

public class CacheUtilsTest {

    @Test
    public void dateTextRoundTrips() {
        Date date = new Date(1781580645000L);
        assertEquals("20260616033045", CacheUtils.formatDate(date));
        assertEquals(date, CacheUtils.parseDate(CacheUtils.formatDate(date)));
        assertEquals(new Date(0L), CacheUtils.parseDate("19700101000000"));
        assertNull(CacheUtils.parseDate(""));
        assertNull(CacheUtils.parseDate("2026-06-16"));
    }
}
