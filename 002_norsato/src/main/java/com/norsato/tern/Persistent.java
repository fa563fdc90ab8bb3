package com.norsato.tern;

/**
 * 能够被持久化存储的对象
 */
public interface Persistent {
	/**
	 * 返回此已存储在数据库中的对象Id
	 */
	UniteId getPersistenceId();
	/**
	 * 扁平化
	 */
	void flush();
}
