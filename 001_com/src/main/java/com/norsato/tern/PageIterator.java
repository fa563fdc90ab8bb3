/*
 * Combines Iterable and Iterator with paging: a page count, current page and page size. EMPTY is a
 * shared instance with no elements whose setters and remove do nothing.
 */
package com.norsato.tern;

import com.norsato.tern.cache.CacheUtils;
import java.util.Iterator;

public interface PageIterator extends Iterable, Iterator {
    public static final UnsupportedOperationException UNSUPPORTED = CacheUtils.UNSUPPORTED;
    public static final PageIterator EMPTY = new EmptyPageIterator();

    boolean hasPage(int i);

    int getPage();

    int getCount();

    void setPageSize(int i);

    public final class EmptyPageIterator implements PageIterator {
        public static PageIterator empty() {
            return EMPTY;
        }

        public final int getCount() {
            return 0;
        }

        public final int getPage() {
            return 0;
        }

        public final boolean hasPage(int newPage) {
            return false;
        }

        public final void setPageSize(int newPageSize) {
        }

        public final boolean hasNext() {
            return false;
        }

        /**
         * Returns null rather than throwing, since there is never a next element.
         */
        public final Object next() {
            return null;
        }

        public final void remove() {
        }

        /**
         * Returning itself lets a for-each loop over EMPTY run zero times.
         */
        public final Iterator iterator() {
            return this;
        }
    }
}
