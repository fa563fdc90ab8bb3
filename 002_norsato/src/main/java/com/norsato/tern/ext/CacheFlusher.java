/*
 * Keeps a cache whose entries can be queued for a write-back. Entries made through createEntry
 * carry links into a pending list anchored at m_UpdatingHead, and putUpdating or flush(key, obj)
 * place an entry at its front. flush() walks that list under the cache lock and hands each entry
 * to saveEntry, which unlinks it. flushHold and flushCommit count nested holds so that only the
 * last commit flushes. When a Flusher is set, putUpdating marks this cache with it so the flush
 * can run later, outside the caller.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Persister;
import com.norsato.tern.util.Cache;
import com.norsato.tern.util.Flusher;

import java.util.concurrent.locks.Lock;

/**
 * 支持flush能力的缓存对象
 * 
 * 
 */
public class CacheFlusher<K, V> extends Cache<K, V> implements Flusher.Flushing {
	public static final String VERSION_UPDATING = "...";

        /**
         * 延迟刷新
         *
         */
        transient Flusher m_Flusher;
        /**
         * @param flusher
         */
        public void setFlusher(Flusher flusher) {
            m_Flusher = flusher;
        }

	/**
	 * Count of open flushHold calls; it is changed only under the cache lock and read back by
	 * flushCommit.
	 */
	transient volatile int m_RefCount;

	public CacheFlusher() {
		this(16, 0x40010000);
	}

	/**
	 * @param initSize
	 * @param maxSize
	 */
	public CacheFlusher(int initSize, int maxSize) {
		super(initSize, maxSize, DEFAULT_LOAD_FACTOR, null);
		// The field initializer for m_UpdatingHead runs after super returns and before this line,
		// so the sentinel exists here; giving it a non-null updatingBefore makes its own
		// isUpdating() report true.
		m_UpdatingHead.updatingBefore = m_UpdatingHead;
	}

	/**
	 * Sentinel of the pending list; it holds no key or value, and its updatingAfter is the most
	 * recently queued entry, or null when nothing waits.
	 */
	final transient EntryExt<K, V> m_UpdatingHead = new EntryExt<K, V>(0, null, null, null);

	@Override
	public void flush() {
		// Unlocked fast path: with nothing queued the lock is never taken.
		if (m_UpdatingHead.updatingAfter == null) {
			return;
		}
		final Lock lock = getLock();
		lock.lock();
		final long now = System.currentTimeMillis();
		try {
			int count = 0;
			EntryExt<K, V> entry = m_UpdatingHead.updatingAfter;
			while (entry != null) {
				final EntryExt<K, V> flushing = entry;
				// The next link is read before saveEntry, because saving unlinks the entry and
				// clears its updatingAfter.
				entry = entry.updatingAfter;
				// Only entries that saveEntry reports as saved are counted for the trace line.
				if (saveEntry(flushing)) {
					++count;
				}
			}
			if (count > 0 && Persister._TraceEnabled) {
				Persister._Logger.info(toString() + " => flush done(" + count
						+ "/" + size() + ") use up(ms) " + (System.currentTimeMillis() - now));
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 刷新指定数据到数据库,速度上快于flush
	 * 
	 * @param key
	 * @param obj
	 *            缓存对象,此对象参数与缓存中对象一致则不更新数据库
	 * @return 是否成功
	 */
	public boolean flush(K key, V obj) {
		if (obj == null) {
			throw new NullPointerException("param 'value' is null");
		}
		final Lock lock = getLock();
		lock.lock();
		EntryExt<K, V> entry = null;
		V old = null;
		try {
			entry = (EntryExt<K, V>) getEntryAlways(key, false);
			// If the same object is already cached and not queued, there is nothing new to write,
			// so the call succeeds without saving.
			if (!entry.isUpdating() && entry.value == obj) {
				if (Persister._WarnEnabled) {
					Persister._Logger
							.warn("Ignore flush operation,object not changed "
									+ key + " => " + obj);
				}
				return true;
			}
			old = entry.value;
			// A different object replaces the cached one and the entry moves to the front of the
			// pending list; the same object that is already queued is saved where it stands.
			if (old != obj) {
				entry.value = obj;
				entry.removeUpdating();
				entry.addUpdatingAfter(m_UpdatingHead);
			}
			if (saveEntry(entry)) {
				top(entry);
				// Clearing old marks success, so the finally block keeps the new value.
				old = null;
				return true;
			}
			Persister._Logger.warn("saveEntry failed! " + key + " => " + obj);
			return false;
		} finally {
			// On failure or exception the previous value is put back; in the same-object case old
			// equals obj, so this write changes nothing.
			if (old != null) {
				entry.value = old;
			}
			lock.unlock();
		}
	}

	/**
	 * 清除缓存对象,将内部自动刷新更新到数据库
	 */

        @Override
        public void cleanup() {
            final Lock lock = getLock();
            lock.lock();
            try {
                // Pending entries are saved first; any entry whose save did not unlink it stays in
                // the list and is carried into the emptied cache below.
                flush();
                super.removeAll();
                EntryExt<K, V> entry = m_UpdatingHead.updatingAfter;
                // The head is detached before the walk so that re-inserted entries start a fresh
                // list; the old chain is still reachable through entry.
                m_UpdatingHead.updatingAfter = null;
                while (entry != null) {
                    final EntryExt<K, V> temp = entry;
                    entry = entry.updatingAfter;
                    // Each remaining key gets a new entry holding the old value; inserting at the
                    // front reverses the order, e.g. pending A then B comes back as B then A.
                    EntryExt<K, V> newOne = (EntryExt<K, V>) getEntryAlways(
                            temp.key, false);
                    newOne.value = temp.value;
                    newOne.addUpdatingAfter(m_UpdatingHead);
                }
            } finally {
                lock.unlock();
            }
        }

	/**
	 * 刷新指定的缓存到数据库,并置顶
	 * 
	 * @param key
	 * @param obj
	 * @return
	 */
	public boolean putUpdating(K key, V obj) {
		if (obj == null) {
			throw new NullPointerException("param 'value' is null");
		}
		final Lock lock = getLock();
		lock.lock();
		try {
			EntryExt<K, V> entry = (EntryExt<K, V>) getEntryAlways(key, false);
			entry.value = obj;
			top(entry);
			// Unlinking first means an entry that is already queued is moved, not linked twice.
			entry.removeUpdating();
			entry.addUpdatingAfter(m_UpdatingHead);
		} finally {
			lock.unlock();
		}
		// The flusher is marked after the lock is released.
		if (m_Flusher != null) {
			m_Flusher.mark(this);
		}
		return true;
	}
	
	/**
	 * 移出指定的对象
	 * 
	 * @param key
	 * @return
	 */
	public boolean removeUpdating(K key) {
		final Lock lock = getLock();
		lock.lock();
		try {
			EntryExt<K, V> entry = (EntryExt<K, V>) getEntry(key);
			// Returns false when the key has no entry or the entry is not queued; only the queue
			// link is dropped, and the cached value stays.
			if (entry == null || !entry.isUpdating()) {
				return false;
			}
			entry.removeUpdating();
			
		} finally {
			lock.unlock();
		}
		return true;
	}
	
	/**
	 * 返回是否在等待更新中
	 * @param key
	 * @return
	 */
	public boolean isUpdating(K key) {
		EntryExt<K, V> entry = (EntryExt<K, V>) getEntry(key);
		if (entry != null && !entry.isUpdating()) {
			return false;
		}
		return true;
	}

	/**
	 * 从缓存中丢弃指定的对象,需要匹配版本号
	 * @param key
	 * @param version
	 * @return
	 */
	public V discard(K key, String version) {
		if (version == null) {
			// A null version discards without any version check.
			return discard(key);
		}
		EntryExt<K, V> entry = (EntryExt<K, V>) getEntry(key);
		if (entry != null) {
			String entryVersion = entry.getVersion();
			if (VERSION_UPDATING != entryVersion && !version.equals(entryVersion)) {
				return discard(key);
			}
		}
		return null;
	}

	/**
	 * 等待在更新队列 
	 * @param entry
	 * @return
	 */
	protected boolean isUpdating(HashEntry<K, V> entry) {
		// Entries not made by createEntry fall back to a lookup by key.
		if (entry instanceof EntryExt) {
			return ((EntryExt<K,V>) entry).isUpdating();
		} else {
			return isUpdating(entry.key);
		}
	}

	/**
	 * 带有时间版本的缓存对象
	 * 
	 * 
	 */
	static class EntryExt<K, V> extends HashEntry<K, V> {
		/**
		 * Starts with both queue links null, that is, not queued.
		 */
		protected EntryExt(int h, HashEntry<K, V> n, K k, V v) {
			super(h, n, k, v);
		}

		/**
		 * 版本编号,可以是时间戳或其它
		 */
		volatile String version;

		final void setVersion(String version) {
			this.version = version;
		}

		final String getVersion() {
			return version;
		}

		/**
		 * Links in the pending list: both null means not queued, and any non-null link means
		 * queued.
		 */
		volatile EntryExt<K, V> updatingBefore;
		volatile EntryExt<K, V> updatingAfter;

		final boolean isUpdating() {
			if (updatingBefore == null && updatingAfter == null) {
				return false;
			}
			return true;
		}

		/**
		 * @param entry
		 */
		protected void addUpdatingAfter(EntryExt<K, V> entry) {
			// Inserts this entry right after the given node; the entry must not already be linked,
			// which callers ensure by calling removeUpdating first.
			this.updatingBefore = entry;
			this.updatingAfter = entry.updatingAfter;

			updatingBefore.updatingAfter = this;
			if (updatingAfter != null) {
				updatingAfter.updatingBefore = this;
			}
		}

		protected void removeUpdating() {
			// Splices the neighbours together and clears both links; on an unlinked entry it does
			// nothing.
			if (updatingBefore != null) {
				updatingBefore.updatingAfter = updatingAfter;
			}
			if (updatingAfter != null) {
				updatingAfter.updatingBefore = updatingBefore;
			}
			updatingAfter = null;
			updatingBefore = null;
		}
	}

	@Override
	protected HashEntry<K, V> createEntry(int h, HashEntry<K, V> n, K k, V v) {
		// Every cache entry is an EntryExt, which the casts in this class rely on.
		return new EntryExt<K, V>(h, n, k, v);
	}
	@Override
	public void flushHold() {
		Lock lock = getLock();
		lock.lock();
		try {
			++m_RefCount;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void flushCommit() {
		int ret;
		Lock lock = getLock();
		lock.lock();
		try {
			ret = --m_RefCount;
		} finally {
			lock.unlock();
		}
		// Only the commit that brings the count back to zero flushes, and it does so after
		// releasing the lock; with two holds, the first commit leaves 1 and the second flushes.
		if (ret == 0) {
			flush();
		}
	}


	@Override
	protected boolean saveEntry(HashEntry<K, V> flushing) {
		final EntryExt<K, V> flushingExt = (EntryExt<K, V>) flushing;
		// Returns true only for a queued entry, after unlinking it; this method itself writes
		// nothing anywhere.
		if (!flushingExt.isUpdating()) {
			return false;
		}
		flushingExt.removeUpdating();
		return true;
	}

}
