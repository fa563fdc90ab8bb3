/*
 * With no records and a page size of -1, the iterator reports no first page, no next element and a
 * current page of 0.
 */
package com.norsato.tern.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PagedIteratorTest {

    @Test
    public void singlePageOfNoRecordsHasNoPage() {
        PagedIterator none = new PagedIterator() {
            protected Object get(int idx) {
                return null;
            }

            public int getCount() {
                return 0;
            }
        };
        none.setPageSize(-1);
        assertFalse(none.hasPage(1));
        assertFalse(none.hasNext());
        assertEquals(0, none.getPage());
    }
}
