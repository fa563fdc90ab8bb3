package com.norsato.tern.ext;

/**
 * 排行榜缓存对象
 * 
 * 
 */
public class CounterEntry {

	/**
	 * 记录最小缓存单元
	 */
	public final String id;

	/**
	 * 当前值,用于排序
	 */
	public volatile int value;

	/**
	 * 短暂写入时的临时数据,等待写入成功后清零,并累加到递增字段
	 */
	public volatile int hold;

	/**
	 * 保存快照值
	 */
	public volatile int snapshot;

	public CounterEntry(String id) {
		this.id = id;
	}

	/**
	 * @param id
	 * @param value
	 */
	public CounterEntry(String id, int value) {
		this.id = id;
		this.value = value;
	}

	/**
	 * 本地值与保持值的累加和(保持值需要更新到数据源)
	 * @return
	 */
	public int getTotal() {
		return value + hold;
	}

	public int inc() {
		return ++value + hold;
	}

	/**
	 * @return
	 */
	public int dec() {
		return --value + hold;
	}

	/**
	 * @param add
	 * @return
	 */
	public int addAndGet(final int add) {
		value += add;
		return value + hold;
	}

	/**
	 * 设置新的值,并不是累加
	 * @param v
	 */
	public void set(int v) {
		// Stores v minus hold so that getTotal returns v; with hold 3, set(10) leaves value 7.
		value = v - hold;
	}

	/**
	 * 判断脏引用，即与快照值不符合
	 * @return
	 */
	public boolean isDirty() {
		// Compares only value against snapshot; hold is not considered.
		if (snapshot != value) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 更新快照值
	 * 
	 * @param snapshot
	 */
	public void flushed(int snapshot) {
		this.snapshot = snapshot;
	}

	/**
	 * 排行数据是否改变过
	 * 
	 * @return
	 */
	public boolean isChanged() {
		// Any non-zero value counts, whatever the snapshot.
		if (value != 0) {
			return true;
		}
		return false;
	}

}
