/*
 * Maps names to Persister instances and can also hold an optional MapperSet. The name used is a
 * class's simple name, persister.getName(), or the type part of a UniteId. Writers copy the map
 * under the set's lock, change the copy and publish it through the volatile field. Readers such as
 * getPersister, get and cleanup work on whatever snapshot is current. Replacing or removing
 * through register runs cleanup() on the displaced persister, while registerAll and unregister do
 * not.
 */
package com.norsato.tern;

import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.Misc;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PersisterSet implements Destroyable {
	/**
	 * Copy-on-write: writers copy the map, change the copy and swap this volatile reference, under
	 * the lock of this set. Readers never lock and never see a half-changed map.
	 */
	protected volatile Map<String, Persister<? extends Persistent>> m_Persisters = new HashMap<String, Persister<? extends Persistent>>();
	/**
	 * This may be null. getMapper and the three-argument register check it before use.
	 */
	protected MapperSet m_Mappers;

	/**
	 * @param mappers
	 *            可以是NULL
	 */
	public PersisterSet(MapperSet mappers) {
		m_Mappers = mappers;
	}

	public PersisterSet() {
		this(null);
	}

	/**
	 * 注意：可能为NULL
	 */
	public MapperSet getMapperSet() {
		return m_Mappers;
	}

	public <E extends Persistent> Mapper<E> getMapper(Class<E> classOf) {
		if (m_Mappers == null) {
			return null;
		}
		return m_Mappers.getMapper(classOf);
	}

	/**
	 * Passing a null persister removes the name. Whatever entry is replaced or removed gets
	 * cleanup() and is returned. For example, register("User", p1) and then register("User", p2)
	 * calls p1.cleanup() and returns p1.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public <E extends Persistent> Persister<E> register(String name, Persister<E> persister) {
		synchronized (this) {
			Map<String, Persister<? extends Persistent>> newPersisters = new HashMap<String, Persister<? extends Persistent>>(m_Persisters);
			final Persister<? extends Persistent> old;
			if (persister == null) {
				old = newPersisters.remove(name);
			} else {
				old = newPersisters.put(name, persister);
			}
			// The swap happens before the old persister's cleanup, so new readers no longer find
			// the persister being cleaned up.
			m_Persisters = newPersisters;
			if (old != null) {
				old.cleanup();
			}
			return (Persister) old;
		}
	}

	/** 注册 */
	public <E extends Persistent> Persister<E> register(Class<E> classOf, Persister<E> persister) {
		// The key is the simple name. Two classes with the same simple name in different packages
		// share one key, and the later registration replaces the earlier one.
		return register(classOf.getSimpleName(), persister);
	}

	/** 注册 */
	public <E extends Persistent> Persister<E> register(Persister<E> persister, Class<E> type, Mapper<E> mapper) {
		String name = type.getSimpleName();
		Persister<E> old = register(name, persister);
		// The mapper is registered under the same simple name only when this set has a MapperSet.
		if (m_Mappers != null) {
			m_Mappers.register(mapper, name);
		}
		return old;
	}

	public <E extends Persistent> Persister<E> register(Persister<E> persister) {
		// The key comes from the persister itself, so a null persister fails here rather than
		// unregistering.
		return register(persister.getName(), persister);
	}

	/**
	 * 注册所有持久化提供者
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void registerAll(PersisterSet persisters) {
		synchronized (this) {
			Map<String, Persister<?>> newPersisters = new HashMap<String, Persister<?>>(m_Persisters);
			// Takes the other set's current snapshot without its lock. Same-named entries from it
			// override the ones here, and the displaced persisters get no cleanup().
			newPersisters.putAll(persisters.m_Persisters);
			// 技巧的转换
			m_Persisters = (Map) newPersisters;
		}
	}

	/** 注销 */
	public boolean unregister(Persister<?> persister) {
		synchronized (this) {
			Map<String, Persister<? extends Persistent>> persisters = new HashMap<String, Persister<? extends Persistent>>(m_Persisters);
			// 技巧的转换
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Set<Map.Entry<String, Persister<?>>> entrys = (Set) persisters.entrySet();
			boolean ret = false;
			for (Iterator<Map.Entry<String, Persister<?>>> i = entrys.iterator(); i.hasNext();) {
				Map.Entry<String, Persister<?>> e = i.next();
				// Matches by identity and keeps scanning, so every name mapped to this persister
				// is dropped. It does not call cleanup().
				if (e.getValue() == persister) {
					i.remove();
					persisters.remove(e.getKey());
					ret = true;
				}
			}
			m_Persisters = persisters;
			return ret;
		}
	}

	/**
	 * 判空(NULL)
	 */
	public <E extends Persistent> Persister<E> getPersister(Class<E> type) {
		return getPersister(type.getSimpleName());
	}

	/**
	 * 判空(NULL)
	 * @see UniteId#getType()
	 */
	@SuppressWarnings("unchecked")
	public <E extends Persistent> Persister<E> getPersister(String name) {
		// Returns null for an unregistered name. The cast is unchecked, so the caller's E is not
		// verified against the stored persister.
		return (Persister<E>) m_Persisters.get(name);
	}

	/** shortcut of getPersister(o.getPersistenceId().getType()) */
	public <E extends Persistent> Persister<E> getPersister(E object) {
		// The object must have a non-null persistence id; its type part picks the persister.
		return getPersister(object.getPersistenceId().getType());
	}

	/** 快捷操作，判空(NULL) */
	public <E extends Persistent> E get(String id) {
		// The type part of the parsed id chooses the persister. The result is null when no
		// persister is registered for that type.
		UniteId uniteId = UniteId.valueOf(id);
		Persister<E> persister = getPersister(uniteId.getType());
		if (persister == null) {
			return null;
		}
		return persister.get(uniteId);
	}

	/** 执行 {@link Persister#cleanup()} */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void cleanup() {
		Set<Map.Entry<String, Persister<?>>> entrys = (Set) m_Persisters.entrySet();
		for (Map.Entry<String, Persister<?>> p : entrys) {
			Persister<?> persister = p.getValue();
			if (persister == null) {
				continue;
			}
			// Each failure is logged and the loop goes on, so one failing persister does not stop
			// cleanup of the rest.
			try {
				persister.cleanup();
			} catch (Exception e) {
				StringBuilder sb = new StringBuilder();
				sb.append("Persister.clearup failed: ").append(persister).append('(').append(persister.getName()).append(')');
				Misc._Logger.warn(Misc.printStackTrace(e, sb).toString());
			}
		}
	}

	/** 判空(NULL) */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Collection<Persister<?>> getPersisters() {
		// Holds the values of the snapshot current at the call. Later registrations publish a new
		// map and do not appear in this collection.
		return (Collection) m_Persisters.values();
	}

	/**
	 * 等同于
	 * {@link #cleanup()}
	 */
	@Override
	public void destroy() {
		// Registered entries stay in the map after this call; only cleanup() is run on them.
		cleanup();
	}
}
