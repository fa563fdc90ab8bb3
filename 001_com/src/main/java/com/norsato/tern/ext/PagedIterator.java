/*
 * Iterates one page at a time over an indexed record source given by get and getCount. setPageSize
 * recomputes the page count and deselects the page. hasPage selects a page by setting the index
 * window from pageStart to pageEnd, and hasNext and next then step pageStart through that window.
 * toList uses the same calls to copy up to max records into a list, in pages of at most 128.
 */
package com.norsato.tern.ext;

import com.norsato.tern.PageIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 分页迭代器的抽象实现，默认分页值为10。
 */
public abstract class PagedIterator implements PageIterator {

/* ---------------------------------------------------------------- */

    /**
     * 取指定序号的记录
     */
    protected abstract Object get(final int idx);

    /**
     * 当前分页
     */
    protected int page;

/* ---------------------------------------------------------------- */

    @Override
    public final boolean hasPage(final int page) {
        // Pages are numbered from 1; 0 and negative numbers are rejected.
        if (page > 0) {
            // -1 means the page count was never computed, so it is worked out on first use.
            if (-1 == this.pageCount) {
                recalcPages();
            }
            if (page <= this.pageCount) {
                // Example: 25 records at page size 10 give 3 pages, and page 3 sets pageStart 20
                // and pageEnd 30, clamped to 25.
                this.pageStart = (page - 1) * this.pageSize;
                this.startIndex = this.pageStart;
                // Selecting the current page again only rewinds pageStart; pageEnd keeps the value
                // from the first selection.
                if (page != this.page) {
                    this.page = page;
                    this.pageEnd = this.pageStart + this.pageSize;
                    if (this.pageEnd > getCount()) {
                        this.pageEnd = getCount();
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setPageSize(final int pageSize) {
        if (this.pageSize != pageSize) {
            // -1 means a single page holding every record (size 1 when there are none).
            // Recalculating resets to no selected page, so hasPage must be called before iterating.
            this.pageSize = (-1 == pageSize ? Math.max(getCount(), 1) : pageSize);
            recalcPages();
        }
    }

    @Override
    public boolean hasNext() {
        return this.pageStart < pageEnd;
    }

    @Override
    public Object next() {
        // Past the end of the page it returns null instead of throwing.
        return hasNext() ? get(this.pageStart++) : null;
    }

    @Override
    public void remove() {
        throw UNSUPPORTED;
    }

    @Override
    public final int getPage() {
        return page;
    }

    @Override
    public Iterator iterator() {
        return this;
    }

/* ---------------------------------------------------------------- */

    protected int startIndex;
    /** 当前分页的开始执行序号 */
    protected int pageStart;
    /** 当前分页的结束值 */
    protected int pageEnd;

    protected int pageSize = 10;
    protected int pageCount = -1;

    private void recalcPages() {
        // Ceiling division, e.g. 21 records at size 10 give 2 full pages plus 1 partial page.
        this.pageCount = (getCount() / this.pageSize);
        if (getCount() % this.pageSize > 0) {
            ++this.pageCount;
        }
        // Page 0 is never a valid page, so the next successful hasPage call always sets pageEnd
        // again.
        this.page = 0;
        startIndex = 0;
        pageStart = 0;
        pageEnd = 0;
    }

/* ---------------------------------------------------------------- */

    public static final List toList(PageIterator source, int max) {
        if (source == null || source.getCount() == 0) {
            return Collections.emptyList();
        }
        // A max of zero or less, or one above the count, means all records.
        if (max <= 0 || (max > source.getCount() && source.getCount() > 0)) {
            max = source.getCount();
        }

        // A List source is returned as it is or as a subList view, without copying.
        if (List.class.isInstance(source)) {
            final List list = (List) source;
            if (list.size() == max) {
                return list;
            }
            return list.subList(0, max);
        }

        final ArrayList list = new ArrayList(max);
        int pageNo = 0;
        // Example: max 300 gives pages of 128 and 128, then 44 records from the third page before
        // max reaches 0.
        final int pageSize = (max <= 128 ? max : 128);
        source.setPageSize(pageSize);
        // The ++pageNo > 0 test ends the loop if the page number overflows.
        while (++pageNo > 0 && max > 0 && source.hasPage(pageNo)) {
            for (final Iterator iter = source.iterator(); iter.hasNext();) {
                list.add(iter.next());
                if (--max <= 0) {
                    break;
                }
            }
        }
        return list;
    }

/* ---------------------------------------------------------------- */

}
