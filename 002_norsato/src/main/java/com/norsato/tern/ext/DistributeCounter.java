/*
 * Counts integer totals per string key and keeps them ranked. A power-of-two hash table with
 * immutable chain links finds entries. A doubly linked list between a head sentinel (total
 * Integer.MAX_VALUE) and a tail sentinel (Integer.MIN_VALUE) keeps them in descending order of
 * total. Every change runs under m_Lock and moves the entry up or down the list; get reads the
 * table without the lock and takes it only to create a missing entry. New keys enter at the tail,
 * and at capacity the coldest tail entries are flushed and evicted. loadEntry, flushEntry and
 * syncEntrys connect to a data source; the defaults here load nothing and only record snapshots.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Counter;
import com.norsato.tern.ResultPage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 排行榜:基于hash,实现访问,排序一次完成<br>
 * 带写入缓存,数据同步更新能力<br>
 * 访问热点在前，冷计数在末尾，满容量后支持自动清晰最冷数据的能力<br>
 * 
 */
abstract public class DistributeCounter implements Counter {

	/**
	 * Upper bound on table slots; rehash never grows the table past it.
	 */
	protected static final int MAXIMUM_CAPACITY = 0x10000;

	protected class ResultPageTops extends AbstractResultPage<String> {

		ResultPageTops(int options) {
			// The cursor starts on the first real entry, and the count covers every entry unless
			// only positive totals are requested.
			nextEntry = m_Head.after;
			size = m_Size;
			// 只统计计数大于0的前100项
			if (OPTION_GREATER_ZERO == (OPTION_GREATER_ZERO & options)) {
				size = 0;
				EntryExt e = m_Head.after;
				// Counts leading entries with a positive total, at most 100; the list is sorted,
				// so the first total of zero or less ends the run, and the self-linked tail ends
				// it too.
				while (e != e.after && e.getTotal() > 0 && size < 100) {
					++size;
					e = e.after;
				}
			}
		}
		
		@Override
		protected String get(int idx) {
			// An earlier index restarts from the head; forward requests walk on from the last
			// position, so ascending reads cost one step each.
			if (idx < pos) {
				pos = 0;
				nextEntry = m_Head.after;
			}
			while (pos < idx && nextEntry != nextEntry.after) {
				++pos;
				nextEntry = nextEntry.after;
			}
			// An index past the last entry lands on the tail and yields null.
			return nextEntry != nextEntry.after ? nextEntry.id : null;
		}

		@Override
		public int getCount() {
			return size;
		}
		EntryExt nextEntry;
		int pos;
		int size;

	}

	/**
	 * Zero-length table installed by removeAll until rehash replaces it.
	 */
	protected static EntryExt[] _nil = new EntryExt[0]; // 空值

	protected volatile EntryExt[] m_Table; // 初始化为空值

	/**
	 * 统计元素个数 不包含头尾的首尾元素
	 */
	protected volatile int m_Size;
	protected volatile int m_Threshold;
	/**
	 * Entry count at which creating a key evicts cold entries; it is independent of the table
	 * size.
	 */
	protected final int m_MaxCapacity;

	protected transient volatile EntryExt m_Head;
	protected transient volatile EntryExt m_Tail;

	protected final transient Lock m_Lock;

	/**
	 * 内部控制项目，是否是客户端调用，如果是客户端调用则此为TRUE 从数据源读取数据后需要向表中增加 中间节点
	 * 此方法使用时待确定，仅用作设计思想的执行以及相关编码提醒
	 */
	protected static final int OPTION_AUTO_CREATED = 0x01;
	protected static final int OPTION_SAFE = 0x02;
	protected static final int OPTION_NONE = 0x00;
	/**
	 * Entries scanned per locked batch in sync.
	 */
	static final int SYNC_MAX_SIZE = 1024;

	public DistributeCounter() {
		this(16, MAXIMUM_CAPACITY);
	}

	/**
	 * @param initialCapacity
	 */
	public DistributeCounter(int initialCapacity) {
		this(initialCapacity, MAXIMUM_CAPACITY);
	}

	/**
	 * @param initialCapacity
	 * @param maxCapacity
	 */
	public DistributeCounter(int initialCapacity, int maxCapacity) {
		m_MaxCapacity = maxCapacity;
		// Rounds up to a power of two, which indexFor needs: 20 gives 32 slots and a threshold of
		// 24.
		int capacity = 1;
		while (capacity < initialCapacity) {
			capacity <<= 1;
		}

		m_Table = new EntryExt[capacity];
		m_Lock = new ReentrantLock();
		m_Threshold = (int) (capacity * 0.75f);
		m_Head = new EntryExt(0, null, null, Integer.MAX_VALUE);
		m_Tail = new EntryExt(0, null, null, Integer.MIN_VALUE);
		m_Head.after = m_Tail;
		// The sentinels point to themselves at the open ends; loops detect an end with e ==
		// e.before or e == e.after.
		m_Head.before = m_Head;
		m_Tail.before = m_Head;
		m_Tail.after = m_Tail;
	}

	public int size() {
		return m_Size;
	}

	@Override
	public int inc(String key) {
		int v;
		m_Lock.lock();
		try {
			EntryExt e = getEntry(key, OPTION_AUTO_CREATED);
			v = e.inc();
			e.orderUp();
		} finally {
			m_Lock.unlock();
		}
		return v;
	}

	@Override
	public int dec(String key) {
		int v;
		m_Lock.lock();
		try {
			EntryExt e = getEntry(key, OPTION_AUTO_CREATED);
			v = e.dec();
			e.orderDown();
		} finally {
			m_Lock.unlock();
		}
		return v;
	}

	@Override
	public int set(String key, int value) {
		m_Lock.lock();
		try {
			EntryExt e = getEntry(key, OPTION_AUTO_CREATED);
			final int old = e.getTotal();
			// CounterEntry.set stores v minus hold, so the total becomes exactly value; the entry
			// moves only if its total changed.
			e.set(value);
			if (old > value) {
				e.orderDown();
			} else if (old < value) {
				e.orderUp();
			}
			return value;
		} finally {
			m_Lock.unlock();
		}
	}

	@Override
	public int get(String key) {
		// A missing key is created here, under the lock because of OPTION_SAFE, so reading a key
		// adds an entry and may call loadEntry.
		EntryExt e = getEntry(key, OPTION_AUTO_CREATED | OPTION_SAFE);
		return e == null ? 0 : e.getTotal();
	}
	
	/**
	 * 累加并返回结果
	 * @param key
	 * @param add
	 * @return
	 */
	public int addAndGet(String key, int add) {
		int v;
		m_Lock.lock();
		try {
			EntryExt e = getEntry(key, OPTION_AUTO_CREATED);
			v = e.addAndGet(add);
			// An add of zero takes the upward branch and the entry keeps its position.
			if (add < 0) {
				e.orderDown();
			} else {
				e.orderUp();
			}
		} finally {
			m_Lock.unlock();
		}
		return v;
	}

	@Override
	public ResultPage<String> getTops(int options) {
		return new ResultPageTops(options);
	}

	@Override
	public boolean remove(String key) {
		m_Lock.lock();
		try {
			EntryExt e = getEntry(key, OPTION_NONE);
			if (e == null) {
				return false;
			}
			// The entry leaves the table and the ranking before removeEntry reports the deletion.
			remove(e);
			removeEntry(e);
		} finally {
			m_Lock.unlock();
		}
		return true;
	}

	public void removeAll() {
		if (size() == 0) {
			return;
		}
		m_Lock.lock();
		try {
			// Dirty entries are written out before everything is dropped.
			flush();
			m_Table = _nil;
			m_Threshold = 0;
			m_Size = 0;
			m_Head.after = m_Tail;
			m_Head.before = m_Head;
			m_Tail.before = m_Head;
			m_Tail.after = m_Tail;
			// Starting from the empty table, rehash builds a fresh 16-slot table with a threshold
			// of 12.
			rehash();
		} finally {
			m_Lock.unlock();
		}
	}

	/**
	 * 调用前必须锁定
	 * @param e
	 */
	protected void remove(EntryExt e) {
		final EntryExt[] tab = m_Table;
		int hash = e.hash;
		int index = indexFor(hash, tab.length);
		EntryExt first = tab[index];
		EntryExt newFirst = e.next;
		// Chain links are final, so the nodes ahead of e are copied onto e.next in reverse, and
		// each copy takes over its original's ranking position; readers still on the old chain see
		// it unchanged. Example: A, B, e, C becomes B', A', C.
		for (EntryExt p = first; p != e; p = p.next) {
			final EntryExt clone = new EntryExt(p.hash, p.id, newFirst,
					p.value, p.hold);
			clone.snapshot = p.snapshot;
			newFirst = clone;
			clone.addAfter(p);
			p.remove();
		}
		tab[index] = newFirst;
		e.remove();
		--m_Size;
	}

	/**
	 * 
	 * 
	 * @param key
	 * @param options
	 * @return
	 */
	protected EntryExt getEntry(String key, int options) {
		int hash = hash(key);
		EntryExt[] tab = m_Table;
		int index = indexFor(hash, tab.length);
		// removeAll installs the empty table until its rehash; a lock-free reader then finds nothing.
		EntryExt first = tab.length == 0 ? null : tab[index];
		EntryExt e;
		// Lock-free lookup on a snapshot of the table.
		for (e = first; e != null; e = e.next) {
			if (e.hash == hash && key.equals(e.id)) {
				break;
			}
		}
		if (e == null && OPTION_AUTO_CREATED == (OPTION_AUTO_CREATED & options)) {
			Lock lock = null;
			// Without OPTION_SAFE the caller must already hold m_Lock, as the write methods do.
			if (OPTION_SAFE == (OPTION_SAFE & options)) {
				lock = m_Lock;
				lock.lock();
			}
			try {
				// Looks again under the lock: a lock-free caller may have missed an entry that
				// another thread created meanwhile.
				tab = m_Table;
				for (e = tab[indexFor(hash, tab.length)]; e != null; e = e.next) {
					if (e.hash == hash && key.equals(e.id)) {
						return e;
					}
				}
				// Growing the table comes before the eviction check.
				if (m_Size >= m_Threshold) {
					rehash();
				}
				// At the size limit, up to four entries are taken from the tail (the lowest
				// totals), each flushed before removal; the loop stops early once only the head
				// remains before the tail.
				if (m_Size >= m_MaxCapacity) {
					for (int i = 0; i < 4; ++i) {
						if (m_Tail.before == m_Tail.before.before) {
							break;
						}
						flushEntry(m_Tail.before);
						remove(m_Tail.before);
					}
				}
				// 扩容或淘汰后表及桶可能已变化
				tab = m_Table;
				index = indexFor(hash, tab.length);
				first = tab[index];
				// New entries start at 0, head their bucket chain and join the ranking just before
				// the tail.
				e = new EntryExt(hash, key, first, 0);
				tab[index] = e;
				e.addBefore(m_Tail);
				++m_Size;
				// Only a loaded entry can have a non-zero total, so only then is it moved up.
				if (loadEntry(e)) {
					e.orderUp();
				}
			} finally {
				if (lock != null) {
					lock.unlock();
				}
			}
		}
		return e;
	}

	protected void rehash() {
		final EntryExt[] oldTable = m_Table;
		int oldCapacity = oldTable.length;
		// At the largest size no growth happens and the threshold stays as it is.
		if (oldCapacity >= MAXIMUM_CAPACITY) {
			return;
		}
		// An empty table becomes 16 slots; otherwise the size doubles, e.g. 16 to 32 with a
		// threshold of 24.
		int newCapacity = oldCapacity < 1 ? 16 : oldCapacity << 1;
		if (newCapacity > MAXIMUM_CAPACITY) {
			newCapacity = MAXIMUM_CAPACITY;
		}
		final EntryExt newTable[] = new EntryExt[newCapacity];
		m_Threshold = (int) (newTable.length * 0.75f);
		int sizeMask = newTable.length - 1;
		for (int i = 0; i < oldCapacity; i++) {
			// We need to guarantee that any existing reads of old Map can
			// proceed. So we cannot yet null out each bin.
			EntryExt e = oldTable[i];
			if (e != null) {
				EntryExt next = e.next;
				int idx = e.hash & sizeMask;

				// Single node on list
				if (next == null) {
					newTable[idx] = e;
				} else {
					// Reuse trailing consecutive sequence at same slot
					EntryExt lastRun = e;
					int lastIdx = idx;
					// Finds the last node where the new index changes; that node and all nodes
					// after it share one slot and move without copying.
					for (EntryExt last = next; last != null; last = last.next) {
						int k = last.hash & sizeMask;
						if (k != lastIdx) {
							lastIdx = k;
							lastRun = last;
						}
					}
					newTable[lastIdx] = lastRun;

					// Clone all remaining nodes
					for (EntryExt p = e; p != lastRun; p = p.next) {
						int k = p.hash & sizeMask;
						EntryExt n = newTable[k];
						newTable[k] = new EntryExt(p.hash, p.id, n, p.value, p.hold);
						newTable[k].snapshot = p.snapshot;
						// The copy replaces p in the ranking list at the same position.
						newTable[k].addAfter(p);

						// Try to gc while old table is still live
						p.remove();
					}
				}
			}
		}
		// Readers switch to the new table only once it is complete.
		m_Table = newTable;
	}

	/**
	 * 从数据源装载数据
	 * @param entry,一般会对entry.value、entry.hold赋值
	 * @return
	 */
	protected boolean loadEntry(CounterEntry entry) {
		// By default nothing is loaded, so new entries stay at 0.
		return false;
	}

	/**
	 * 从数据源中删除
	 * @param entry
	 * @return
	 */
	protected boolean removeEntry(CounterEntry entry) {
		// Stores the negated total as the value, e.g. value 5 with hold 2 becomes -7, then flushes
		// it.
		entry.value = -entry.getTotal();
		flushEntry(entry);
		return true;
	}

	/**
	 * 更新数据源
	 * @param entry
	 */
	protected void flushEntry(CounterEntry entry) {
		// The default only records value as the snapshot, so isDirty turns false.
		entry.flushed(entry.value);
	}

	/**
	 * 将快照以及改变的数据更新到数据源
	 * @param entrys
	 */
	protected void flushEntrys(List<CounterEntry> entrys) {
		for (CounterEntry e : entrys) {
			// Only entries with a non-zero value are flushed.
			if (e.isChanged()) {
				flushEntry(e);
			}
		}
	}

	/**
	 * 将数据同步至远程
	 * 不建议直接覆盖此方法以实现同步功能,应该使用后台线程模式<br>
	 * @param entrys
	 */
	protected void syncEntrys(List<CounterEntry> entrys) {
	}

	/**
	 * 同步到数据源,同步时解锁写入加锁分为<br>
	 * 两个状态,同步及保存<br>
	 * 避免同步过程长时间占用写锁
	 */
	public void sync() {
		List<CounterEntry> entrys = new ArrayList<CounterEntry>();
		EntryExt last = m_Tail.before;
		// Runs until last reaches the head, so the entry right after the head is collected too.
		while (last != last.before) {
			m_Lock.lock();
			try {
				// Scans from the tail towards the head, at most SYNC_MAX_SIZE entries per lock
				// hold; last keeps its place between batches.
				for (int i = 0; i < SYNC_MAX_SIZE && last != last.before; ++i, last = last.before) {
					if (last.isChanged()) {
						entrys.add(last);
					}
				}
			} finally {
				m_Lock.unlock();
			}
			// A batch with no changed entry ends the walk, even if entries remain closer to the
			// head.
			if (entrys.size() == 0) {
				break;
			}
			// syncEntrys runs without the lock, so writers are not held up during it; flushEntrys
			// then runs under the lock.
			syncEntrys(entrys);
			m_Lock.lock();
			try {
				flushEntrys(entrys);
			} finally {
				m_Lock.unlock();
			}
			entrys.clear();
		}
	}

	/**
	 * 将快照以及改变的数据更新到数据源
	 */
	public void flush() {
		m_Lock.lock();
		try {
			EntryExt first = m_Head.after;
			// Walks from the first real entry to the tail and writes only entries whose value
			// differs from their snapshot.
			while (first.after != first) {
				if (first.isDirty()) {
					flushEntry(first);
				}
				first = first.after;
			}
		} finally {
			m_Lock.unlock();
		}
	}

	protected static final int indexFor(int h, int length) {
		// Keeps the low bits; length must be a power of two.
		return h & (length - 1);
	}

	protected static final int hash(Object x) {
		int h = x.hashCode();
		// Spreads the key's hash so that its high bits affect the low bits that indexFor keeps.
		h += ~(h << 9);
		h ^= (h >>> 14);
		h += (h << 4);
		h ^= (h >>> 10);
		return h;
	}

	protected static class EntryExt extends CounterEntry {
		protected EntryExt(int h, String id, EntryExt n, int v) {
			this(h, id, n, v, 0);
		}
		protected EntryExt(int h, String id, EntryExt n, int v, int hold) {
			super(id);
			next = n;
			hash = h;
			this.value = v;
			this.hold = hold;
			// A fresh entry links to itself until it is placed in the ranking.
			before = after = this;
		}
		/**
		 * Final chain link; removal and rehashing copy nodes instead of changing it.
		 */
		final EntryExt next;
		final int hash;

		volatile EntryExt before;
		volatile EntryExt after;

		public EntryExt getAfter() {
			return after;
		}

		public EntryExt getBefore() {
			return before;
		}

		protected void orderUp() {
			EntryExt e = before;
			// Moves past predecessors with a smaller total, and the head's MAX_VALUE total stops
			// the walk. Example: for head, A(5), B(3), C(2) with C raised to 4, the walk passes B,
			// stops at A, and C is put right after A.
			while (e != e.before && e.getTotal() < getTotal()) {
				e = e.before;
			}
			if (this != e.before) {
				remove();
				addAfter(e);
			}
		}

		protected void orderDown() {
			EntryExt e = after;
			// Moves past successors with an equal or larger total, so a lowered entry goes below
			// its ties; the tail's MIN_VALUE stops the walk.
			while (e != e.after && e.getTotal() >= getTotal()) {
				e = e.after;
			}
			if (this != e.after) {
				remove();
				addBefore(e);
			}
		}

		private void remove() {
			// Only the neighbours are relinked; this entry's own links stay stale until addBefore
			// or addAfter sets them.
			before.after = after;
			after.before = before;
		}

		private void addBefore(EntryExt entry) {
			after = entry;
			before = entry.before;
			before.after = this;
			after.before = this;
		}

		private void addAfter(EntryExt entry) {
			before = entry;
			after = entry.after;
			before.after = this;
			after.before = this;
		}

		@Override
		public String toString() {
			return new StringBuilder().append(Integer.toHexString(hashCode()))
					.append('#').append(id).append('(').append(value)
					.append(')').toString();
		}
	}
}
