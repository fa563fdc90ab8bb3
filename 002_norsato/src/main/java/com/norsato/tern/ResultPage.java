/*
 * Defines a paged cursor over results that is both Iterator and Iterable, with page navigation and
 * moves by position. OnlyOne holds a single element, Empty is a shared element-free singleton, and
 * OnList keeps a List behind AbstractResultPage's paging. Wrap converts each element of another
 * page through wrap() as it is read. OnlyOne, Empty and Wrap return themselves from iterator(), so
 * a second for-each loop continues from the current position instead of restarting.
 */
package com.norsato.tern;

import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public interface ResultPage<E> extends Iterator<E>, Iterable<E> {
	/** 等同于Integer.MAX_VALUE */
	final static int LIMIT_NONE = 0x7fffffff;
	/**
	 * OnList.sort treats this value like LIMIT_NONE and keeps every element.
	 */
	final static int LIMIT_DEFAULT = -1;
	final static UnsupportedOperationException UNSUPPORTED = Misc.UNSUPPORTED;
	/**
	 * A single shared Empty instance. Since it holds no elements, getEmpty can hand it out under
	 * any element type.
	 */
	static final ResultPage<?> _nil = new Empty<Object>();

	/**
	 * 排序
	 * @param c
	 *            排序函数
	 * @param limit
	 *            限制最大个数
	 */
	void sort(Comparator<E> c, int limit);

	int getPageCount();

	int getCount();

	/**
	 * 分页显示时，每页条数
	 */
	int getPageSize();

	/**
	 * 分页显示时，每页条数
	 */
	void setPageSize(int size);

	/**
	 * 跳转到指定分页
	 */
	void setPage(int page);

	/**
	 * 跳转到指定分页
	 * @return 是否成功跳转
	 */
	boolean gotoPage(int page);

	/**
	 * 返回上一个
	 */
	E prev();

	/**
	 * 是否存在上一个
	 */
	boolean hasPrev();

	/**
	 * 跳转到指定下标
	 */
	E move(int pos);

	/**
	 * 当前分页
	 */
	public int getPage();

	public static final class OnlyOne<E> implements ResultPage<E> {
		public static <E> ResultPage<E> wrap(E element) {
			return new OnlyOne<E>(element);
		}

		protected E element;
		/**
		 * Holds 0 before the element and 1 after it has been returned.
		 */
		protected int pos;

		private OnlyOne(E element) {
			this.element = element;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public int getPage() {
			return 1;
		}

		@Override
		public int getPageCount() {
			return 1;
		}

		@Override
		public int getPageSize() {
			return 1;
		}

		@Override
		public boolean gotoPage(int page) {
			// Only page 1 exists. Going to it rewinds to before the element, so next() returns the
			// element again.
			if (1 == page) {
				pos = 0;
				return true;
			}
			return false;
		}

		@Override
		public boolean hasPrev() {
			return false;
		}

		@Override
		public E move(int pos) {
			// Only position 1 returns the element. That leaves pos at 1, so hasNext() is false
			// afterwards; any other position returns null.
			if (1 == pos) {
				this.pos = 1;
				return element;
			}
			return null;
		}

		@Override
		public E prev() {
			// Stepping back from 1 to 0 lets the following next() return the element again.
			if (1 == pos) {
				pos = 0;
				return element;
			}
			return null;
		}

		@Override
		public void setPageSize(int size) {
			// NOP
		}

		@Override
		public boolean hasNext() {
			if (pos == 0) {
				return true;
			}
			return false;
		}

		@Override
		public E next() {
			// Once exhausted, this returns null instead of throwing.
			if (pos == 0) {
				pos++;
				return element;
			}
			return null;
		}

		@Override
		public void remove() {
			// NOP
		}

		@Override
		public Iterator<E> iterator() {
			return this;
		}

		@Override
		public void sort(Comparator<E> c, int limit) {
			// NOP
		}

		@Override
		public void setPage(int page) {
			// For page 2 the message reads "over page 2 at 1~1".
			if (!gotoPage(page)) {
				throw new IndexOutOfBoundsException(new StringBuilder("over page ").append(page).append(" at 1~").append(getPageCount()).toString());
			}
		}
	}

	public static final class OnList<E> extends AbstractResultPage<E> {
		public static <E> ResultPage<E> wrap(List<E> ls) {
			return new OnList<E>(ls);
		}

		/**
		 * Builds the list with toList(rp, limit), then sorts that list in place with c.
		 */
		public static <E> ResultPage<E> wrap(ResultPage<E> rp, Comparator<E> c, int limit) {
			OnList<E> ls = new OnList<E>(toList(rp, limit));
			Collections.sort(ls.m_Elements, c);
			return ls;
		}

		private List<E> m_Elements;

		private OnList(List<E> ls) {
			// Keeps the caller's list as given. sort() works on a copy, so it never reorders the
			// caller's list.
			m_Elements = ls;
		}

		@Override
		protected E get(int idx) {
			return m_Elements.get(idx);
		}

		@Override
		public int getCount() {
			return m_Elements.size();
		}

		@Override
		public void sort(Comparator<E> c, int limit) {
			// The cut happens before sorting, so it keeps the first limit elements in current
			// order, not the smallest ones. For example, 10 elements with limit 3 keeps the first
			// 3, calls reinit() and then sorts them. Limit 0 leaves the list empty. A negative
			// limit other than -1 makes subList throw IndexOutOfBoundsException.
			if (LIMIT_NONE == limit || LIMIT_DEFAULT == limit || limit >= m_Elements.size()) {
				m_Elements = new ArrayList<E>(m_Elements);
			} else {
				m_Elements = new ArrayList<E>(m_Elements.subList(0, limit));
				reinit();
			}
			Collections.sort(m_Elements, c);
		}
	}

	/**
	 * Holds no state, so the single _nil instance can serve every element type.
	 */
	public static final class Empty<E> implements ResultPage<E> {
		@SuppressWarnings("unchecked")
		public static <E> ResultPage<E> getEmpty() {
			// 技巧
			return (ResultPage<E>) _nil;
		}

		/** @see #getEmpty() */
		public static <E> ResultPage<E> empty() {
			return getEmpty();
		}

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public int getPage() {
			return 0;
		}

		@Override
		public int getPageCount() {
			return 0;
		}

		@Override
		public int getPageSize() {
			return 0;
		}

		@Override
		public boolean gotoPage(int page) {
			return false;
		}

		@Override
		public boolean hasPrev() {
			return false;
		}

		@Override
		public E move(int pos) {
			return null;
		}

		@Override
		public E prev() {
			return null;
		}

		@Override
		public void setPageSize(int size) {
			// NOP
		}

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public E next() {
			return null;
		}

		@Override
		public void remove() {
			// NOP
		}

		@Override
		public Iterator<E> iterator() {
			return this;
		}

		@Override
		public void sort(Comparator<E> c, int limit) {
			// NOP
		}

		@Override
		public void setPage(int page) {
			// Throws for every page number, including 0 and 1.
			throw new IndexOutOfBoundsException(new StringBuilder("over page ").append(page).append(" at empty").toString());
		}

	}

	/**
	 * 返回的ResultPage不支持{@link #sort(Comparator, int)}
	 */
	public static abstract class Wrap<T, S> implements ResultPage<T> {
		/**
		 * All paging and position calls pass through to this page. Only the elements from next,
		 * prev and move go through wrap().
		 */
		private ResultPage<S> m_Reference;

		public abstract T wrap(S source);

		public Wrap(ResultPage<S> rp) {
			m_Reference = rp;
		}

		@Override
		public int getCount() {
			return m_Reference.getCount();
		}

		@Override
		public int getPage() {
			return m_Reference.getPage();
		}

		@Override
		public int getPageCount() {
			return m_Reference.getPageCount();
		}

		@Override
		public int getPageSize() {
			return m_Reference.getPageSize();
		}

		@Override
		public boolean gotoPage(int page) {
			return m_Reference.gotoPage(page);
		}

		@Override
		public boolean hasPrev() {
			return m_Reference.hasPrev();
		}

		@Override
		public T move(int pos) {
			// wrap() also receives whatever null the source returns, for example from an exhausted
			// OnlyOne, so implementations must accept null.
			return wrap(m_Reference.move(pos));
		}

		@Override
		public T prev() {
			return wrap(m_Reference.prev());
		}

		@Override
		public void setPageSize(int size) {
			m_Reference.setPageSize(size);
		}

		@Override
		public void sort(Comparator<T> c, int limit) {
			// Throws the same shared exception object on every call.
			throw UNSUPPORTED;
		}

		@Override
		public boolean hasNext() {
			return m_Reference.hasNext();
		}

		@Override
		public T next() {
			return wrap(m_Reference.next());
		}

		@Override
		public void remove() {
			m_Reference.remove();
		}

		@Override
		public Iterator<T> iterator() {
			// Returns this rather than the source's iterator, so iteration continues from the
			// shared position.
			return this;
		}
	}
}
