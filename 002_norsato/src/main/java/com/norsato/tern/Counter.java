/*
 * Declares named integer counters and an adapter that turns a page of ids into a page of loaded
 * objects.
 */
package com.norsato.tern;

import com.norsato.tern.util.Misc;

import java.util.Comparator;
import java.util.Iterator;

public interface Counter {

	static final int OPTION_NONE = 0;
	/**
	 * A bit flag passed in the options of getTops.
	 */
	static final int OPTION_GREATER_ZERO = 0x01;

	public int get(String name);

	public int inc(String name);

	public int dec(String name);

	public int set(String name, int count);

	public ResultPage<String> getTops(int options);

	public boolean remove(String name);

	public ResultPage<String> startsWith(String nameStarts);
	
	/**
	 * Every paging call is forwarded to the id page; only the values returned by move, prev and
	 * next are turned into objects.
	 */
	public static class ResultPageWrap<E extends Persistent> implements
			ResultPage<E> {
		protected Persister<E> m_Persister;
		protected ResultPage<String> m_Result;

		public static <E extends Persistent> ResultPage<E> wrap(
				ResultPage<String> rp, Persister<E> persister) {
			// A null or empty id page yields the shared empty page.
			if (rp == null || rp.getCount() == 0)
				return Empty.getEmpty();
			return new ResultPageWrap<E>(rp, persister);
		}

		private ResultPageWrap(ResultPage<String> rp, Persister<E> persister) {
			m_Result = rp;
			m_Persister = persister;
		}


		public int getCount() {
			return m_Result.getCount();
		}

		public int getPage() {
			return m_Result.getPage();
		}

		public int getPageCount() {
			return m_Result.getPageCount();
		}

		public int getPageSize() {
			return m_Result.getPageSize();
		}

		public boolean gotoPage(int page) {
			return m_Result.gotoPage(page);
		}

		public boolean hasPrev() {
			return m_Result.hasPrev();
		}

		public E move(int pos) {
			return getObject(m_Result.move(pos));
		}

		public E prev() {
			return getObject(m_Result.prev());
		}

		public void setPageSize(int size) {
			m_Result.setPageSize(size);
		}

		public boolean hasNext() {
			return m_Result.hasNext();
		}

		public E next() {
			return getObject(m_Result.next());
		}

		public void remove() {
			m_Result.remove();
		}

		/**
		 * The iterator is this object, so iterating moves the same cursor as next and prev.
		 */
		public Iterator<E> iterator() {
			return this;
		}

		/**
		 * A null or empty id gives null without a lookup. An id the Persister cannot resolve also
		 * gives null, logged as a warning when warnings are enabled.
		 */
		protected E getObject(String id) {
			if (id == null || id.length() == 0)
				return null;
			E obj = m_Persister.get(id);
			if (Misc.WarnEnabled && obj == null)
				Misc._Logger.warn("无对象：" + id);
			return obj;
		}

		public void sort(Comparator<E> c, int limit) {
			throw UNSUPPORTED;
		}

		public void setPage(int page) {
			gotoPage(page);
		}

	}

}
