/*
 * Keeps counter entries in an in-memory hash cache, saves changed ones to an SQLite table named
 * counter_ plus the cache name, and can push pending increments to a remote service. Rows are
 * written through writeEntry, which updates or inserts a row and records the written value;
 * commit, commitBatch and flush all call it. flush walks the cache's node list under the cache
 * lock inside one transaction. prepareBatch sends each slot's current value, then, under the lock,
 * stores the returned hold and subtracts what was sent. SyncTask and FlushTask run sync and flush
 * on the shared executor, and destroy flushes one last time.
 */
package com.norsato.mobile.counter;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.norsato.mobile.remote.Param;
import com.norsato.mobile.remote.RemoteClient;
import com.norsato.mobile.remote.Response;
import com.norsato.tern.DataType;
import com.norsato.tern.FieldDef;
import com.norsato.tern.RecordType;
import com.norsato.tern.SchemaSource;
import com.norsato.tern.TypedValue;
import com.norsato.tern.ValueAccessor;
import com.norsato.tern.cache.CacheUtils;
import com.norsato.tern.cache.Destroyable;
import com.norsato.tern.cache.DestroyableRegistry;
import com.norsato.tern.cache.GcCleaner;
import com.norsato.tern.cache.ScheduledExecutor;
import com.norsato.tern.ext.CacheSlot;
import com.norsato.tern.ext.HashCache;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

/**
 * 用于计数器的Cache
 * 
 */
public final class CounterCache extends HashCache implements GcCleaner.Cleanable, Destroyable {
	String name;
	String tableName;
	SQLiteDatabase database;
	RemoteClient remote;
	/**
	 * Volatile so that a write on one thread is seen by the others; in this class it is only
	 * cleared, by cleanup.
	 */
	volatile boolean needsFlush = false;
	/**
	 * The tasks currently scheduled are kept so that rescheduling can cancel the previous task
	 * first, which leaves at most one of each kind from this cache.
	 */
	protected transient TimerTask syncTask;
	protected transient TimerTask flushTask;
	ScheduledExecutor timer;

	public CounterCache(SQLiteDatabase db, String name, RemoteClient remote, ScheduledExecutor timer) {
		this.database = db;
		this.name = name;
		// For example, the name "likes" gives the table counter_likes.
		this.tableName = "counter_" + name;
		this.remote = remote;
		// The serializer lets the remote client encode the SyncItem array that prepareBatch sends;
		// without a remote, no sync call is ever made.
		if (remote != null)
			remote.getAccessors().register(new CounterSyncSerializer(), SyncItem.class);
		this.timer = timer;
		// One row per counter key, holding the local value, the hold returned by the remote and
		// the time of the last write as text.
		database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + "(id TEXT PRIMARY KEY,[value] INTEGER,hold INTEGER,lastupdate TEXT)");
		GcCleaner.register(this);
		DestroyableRegistry.register(this);
	}

	public final void scheduleSync() {
		if (syncTask != null) {
			syncTask.cancel();
		}
		syncTask = new SyncTask(this);
		timer.schedule(syncTask, 536887296, 120000, 120000);
	}

	public final void scheduleFlush() {
		if (flushTask != null) {
			flushTask.cancel();
		}
		flushTask = new FlushTask(this);
		timer.schedule(flushTask, 0, 300000, 300000);
	}

	@Override
	public final void commit(CacheSlot slot) {
		// Slots that are not dirty are skipped, so unchanged counters cause no database write.
		if (slot.isDirty())
			writeEntry(slot, new Date());
	}

	@Override
	public final void commitBatch(List all) {
		// All rows share one transaction and one timestamp; if a write throws,
		// setTransactionSuccessful is never reached, so endTransaction rolls the whole batch back.
		database.beginTransaction();
		Date timepoint = new Date();
		try {
			Iterator i = all.iterator();
			while (i.hasNext()) {
				CacheSlot se = (CacheSlot) i.next();
				if (se.isDirty()) {
					writeEntry(se, timepoint);
				}
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	@Override
	protected final void prepareBatch(List all) {
		// There is nothing to do without a remote client or when the list is empty.
		if (remote == null || all.size() == 0)
			return;
		SyncItem[] items = new SyncItem[all.size()];
		for (int n = 0; n < items.length; n++) {
			// Each SyncItem snapshots the slot's value at this moment, so the amount later
			// subtracted is exactly the amount sent.
			items[n] = new SyncItem((CacheSlot) all.get(n));
		}
		Response res = remote.call(REMOTE_SYNC_METHOD, Param.of(REMOTE_SYNC_PARAM_LIST, items), Param.UNNOTIFY);
		if (!res.isSuccess()) {
			CacheUtils.logger.warn("同步计数器项(" + all.size() + ")失败:" + res.result);
			return;
		}
		List results = (List) res.getResult();
		// Results are matched to slots by position, so the counts must agree; on a mismatch no
		// slot is changed and the increments stay to be sent again.
		if (results == null || results.size() != items.length) {
			CacheUtils.logger.warn("同步计数器项(" + all.size() + ")失败，因为返回结果项数不匹配" + (results == null ? 0 : results.size()));
			return;
		}
		// The lock is held because other threads may have changed slot values during the remote
		// call.
		lock.lock();
		try {
			for (int i = 0; i < results.size(); i++) {
				CacheSlot se = (CacheSlot) all.get(i);
				// For example, if 7 was sent and the slot has since grown to 9, the slot keeps the
				// new hold and its value drops to 2, the increment not yet synced.
				se.hold = ((Integer) results.get(i)).intValue();
				// 扣除已同步的增量
				se.value -= items[i].value;
			}
		} finally {
			lock.unlock();
		}
		if (CacheUtils.verbose)
			CacheUtils.logger.info("同步成功，项数：" + all.size());
	}

	@Override
	public final void flush() {
		// The list is empty when the head node links back to itself.
		if (head.getNext() == head)
			return;
		lock.lock();
		Date timepoint = new Date();
		database.beginTransaction();
		try {
			int counter = 0;
			// The cap guards against a cyclic list: with size 10 the limit is 15, and the loop
			// stops after 17 nodes at most and logs a warning.
			int limit = size() + size() / 2;
			HashNode e = head.getNext();
			for (; e != e.getNext(); e = e.getNext()) {
				if (e.isDirty()) {
					// Each dirty entry gets its own write time, unlike commitBatch, which uses one
					// time for the whole batch.
					timepoint.setTime(System.currentTimeMillis());
					writeEntry(e, timepoint);
				}
				if (counter > limit) {
					CacheUtils.logger.warn(name + " flush closed-loop!");
					break;
				}
				counter++;
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			// The lock is released only after the transaction has ended, so no slot changes while
			// rows are still being written.
			lock.unlock();
		}
	}

	@Override
	public final void destroy() {
		flush();
	}

	@Override
	public final void cleanup() {
		// Only caches holding 128 or more entries are emptied; smaller ones are left alone.
		if (size() >= 128) {
			removeAll();
			needsFlush = false;
		}
	}

	private void writeEntry(CacheSlot se, Date timepoint) {
		ContentValues val = new ContentValues();
		// The value is read once, so the row and savedValue agree even if the slot changes during
		// the write.
		int value = se.value;
		val.put("value", value);
		val.put("hold", se.hold);
		val.put("lastupdate", CacheUtils.formatDate(timepoint));
		// This is an upsert: when no row matched the key, the row is inserted with its id.
		if (database.update(tableName, val, "id=?", new String[] { se.key }) == 0) {
			val.put("id", se.key);
			database.insert(tableName, null, val);
		}
		se.savedValue = value;
	}

	@Override
	public final String toString() {
		return name != null ? name : super.toString();
	}

	/**
	 * The remote method name and parameter name used by prepareBatch.
	 */
	static final String REMOTE_SYNC_METHOD = "syncCounter";
	static final String REMOTE_SYNC_PARAM_LIST = "list";

	public static final class CounterSyncSerializer implements ValueAccessor {
		@Override
		public final Object read(SchemaSource ss) {
			return new SyncItem(ss.lookup("id").getString(), ss.lookup("value").getInt());
		}

		@Override
		public final void write(Object obj, SchemaSource ss) {
			SyncItem item = (SyncItem) obj;
			ss.register("id", TypedValue.ofString(item.itemId));
			ss.register("value", TypedValue.ofInt(item.value));
		}

		@Override
		public final RecordType getType() {
			// Describes the wire record: a string id field and a 32-bit integer value.
			return RecordType.of("CounterSync", FieldDef.STRING_ID_FIELD, FieldDef.of(DataType.INT32, "value"));
		}
	}

	/**
	 * An id and value pair sent to the remote, built from a slot or decoded by
	 * CounterSyncSerializer.
	 */
	static class SyncItem {
		public final String itemId;
		public final int value;

		SyncItem(String itemId, int value) {
			this.itemId = itemId;
			this.value = value;
		}

		SyncItem(CacheSlot se) {
			itemId = se.key;
			value = se.value;
		}
	}
}
