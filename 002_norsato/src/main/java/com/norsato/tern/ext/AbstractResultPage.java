/*
 * Pages through an indexed result set with a cursor and serves as its own Iterator over the
 * current page. Subclasses supply get(index), and getCount gives the total. reinit works out the
 * page count from the page size and resets the cursor. gotoPage sets the half-open range [begin,
 * end) that hasNext, next, prev and move walk. toList collects up to a limit of items by stepping
 * through pages.
 */
package com.norsato.tern.ext;

import com.norsato.tern.ResultPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractResultPage<E> implements ResultPage<E> {

    protected int m_PageSize = 10;
    /**
     * -1 means the page count has not been computed yet, and getPageCount then calls reinit.
     */
    protected int m_PageCount = -1;
    /**
     * Pages are numbered from 1. Zero means no page is selected, and hasNext stays false until
     * gotoPage.
     */
    protected int m_CurrentPage;
    protected int m_CurrentPos;
    protected int m_CurrentPageEnd;
    protected int m_CurrentPageBegin;

    protected abstract E get(int index);

    @Override
    public int getPageCount() {
        if (-1 == m_PageCount) {
            this.reinit();
        }
        return m_PageCount;
    }

    @Override
    public int getPageSize() {
        return m_PageSize;
    }

    @Override
    public void setPage(int page) {
        if (!this.gotoPage(page)) {
            throw new IndexOutOfBoundsException("over page " + page + " at 1~" + this.getPageCount());
        }
    }

    @Override
    public boolean gotoPage(int page) {
        if (page < 1 || page > this.getPageCount()) {
            return false;
        }
        // Begin is (page-1)*size, e.g. page 3 with size 10 starts at 20. Going back to the current
        // page only rewinds the cursor and keeps the stored end.
        m_CurrentPageBegin = m_CurrentPos = (page - 1) * this.getPageSize();
        if (page == m_CurrentPage) {
            return true;
        } else {
            m_CurrentPage = page;
        }
        m_CurrentPageEnd = m_CurrentPos + this.getPageSize();
        // The last page is clipped to the count, e.g. with 25 items and size 10, page 3 covers 20
        // to 25.
        if (m_CurrentPageEnd > this.getCount()) {
            m_CurrentPageEnd = this.getCount();
        }
        return true;
    }

    @Override
    public void setPageSize(int size) {
        if (m_PageSize != size) {
            // A size of -1 means one page holding every item (size 1 when there are none).
            m_PageSize = -1 == size ? Math.max(getCount(), 1) : size;
            // Recomputes the page count and deselects the current page.
            this.reinit();
        }
    }

    @Override
    public boolean hasNext() {
        if (m_CurrentPos < m_CurrentPageEnd) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public E next() {
        // Returns null instead of throwing once the page end is reached.
        return this.hasNext() ? this.get(m_CurrentPos++) : null;
    }

    @Override
    public void remove() {
        throw UNSUPPORTED;
    }

    @Override
    public boolean hasPrev() {
        if (m_CurrentPos > m_CurrentPageBegin) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public E prev() {
        return this.hasPrev() ? this.get(--m_CurrentPos) : null;
    }

    @Override
    public E move(int pos) {
        // pos is relative to the start of the page and must fall inside the page.
        if (pos >= 0 && pos < m_CurrentPageEnd - m_CurrentPageBegin) {
            m_CurrentPos = m_CurrentPageBegin + pos;
            return this.get(m_CurrentPos);
        } else {
            return null;
        }
    }

    @Override
    public int getPage() {
        return m_CurrentPage;
    }

    @Override
    public Iterator<E> iterator() {
        return this;
    }

    @Override
    public void sort(Comparator<E> c, int limit) {
        throw UNSUPPORTED;
    }

    protected void reinit() {
        // Rounds up, e.g. 25 items with size 10 give 2 full pages plus 1 for the remainder, 3 in
        // all; zero items give 0 pages.
        m_PageCount = this.getCount() / m_PageSize;
        if (this.getCount() % m_PageSize > 0) {
            m_PageCount++;
        }
        m_CurrentPage = 0;
        m_CurrentPos = 0;
        m_CurrentPageBegin = 0;
        m_CurrentPageEnd = 0;
    }

    public static final <E> List<E> toList(ResultPage<E> rp, int limit) {
        if (null == rp || rp.getCount() == 0) {
            return Collections.emptyList();
        }
        // A limit below 1 or above the count means take everything.
        if (limit < 1 || limit > rp.getCount() && rp.getCount() > 0) {
            limit = rp.getCount();
        }
        // A ResultPage that is also a List is returned whole, or as a view of its first limit
        // items.
        if (List.class.isInstance(rp)) {
            List<E> ls = (List<E>) rp;
            return ls.size() == limit ? ls : ls.subList(0, limit);
        }
        ArrayList<E> ls = new ArrayList<E>(limit);
        // Walks pages of at most 128 items from page 1 until limit items are gathered or gotoPage
        // fails past the last page. This changes rp's page size and position.
        rp.setPageSize(limit > 128 ? 128 : limit);
        for (int i = 1; limit > 0 && rp.gotoPage(i); i++) {
            for (E e : rp) {
                ls.add(e);
                if (--limit <= 0) {
                    break;
                }
            }
        }
        return ls;
    }

}
