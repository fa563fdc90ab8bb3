/*
 * Defines the contract for a store of Persistent objects. It covers lookup and removal by UniteId
 * or by string id, update and flush, new-id allocation, and queries that return a ResultPage.
 * Constants shared by implementations sit here too, such as the logger level flags.
 */
package com.norsato.tern;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 持久化提供者
 * @param <E> 所对应的持久化对象
 */
public interface Persister<E extends Persistent> {
	static final Logger _Logger = LoggerFactory.getLogger(Persister.class);
	/**
	 * These flags are read once, when the interface is initialized. A later change to the logger
	 * level does not show up in them.
	 */
	static final boolean _DebugEnabled = _Logger.isDebugEnabled();
	static final boolean _TraceEnabled = _Logger.isTraceEnabled();
	static final boolean _InfoEnabled = _Logger.isInfoEnabled();
	static final boolean _WarnEnabled = _Logger.isWarnEnabled();

	static final int MAX_TIME_UNIT = 4000;
	static final long MAX_TIME = 10413828843147L;
	static final long MIN_TIME = 946721219851L;

	E get(UniteId id);

	E get(String id);

	/** 移除 */
	boolean remove(UniteId id);

	/** 移除 */
	boolean remove(String id);

	void update(E o);

	/** 正在被更新(写入数据库) */
	boolean isUpdating(E o);

	/** 扁平化 */
	void flush(E o);

	/**
	 * 清理
	 */
	void cleanup();

	/**
	 * 持久化名称，通常等同于持久化对象名称
	 */
	String getName();

	UniteId getNewId();

	UniteId getNewId(String typeName);

	/** 搜索可能命中的结果 */
	ResultPage<E> search(String hint);

	long sizeOf(String hint);

	/** 搜索可能命中的结果 */
	ResultPage<E> search(Date from, Date to);

	ResultPage<E> startsWith(String prefix);
}
