/*
 * Maps names to Mappers. Class-based calls register under the full class name and look up by full
 * name, then by simple name.
 */
package com.norsato.tern;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapperSet {

	/**
	 * Copy-on-write: writers replace the whole map, so getMapper reads the volatile field without
	 * locking. Writers lock this set, not the map they replace.
	 */
	volatile Map<String, Mapper<?>> m_Mappers = new HashMap<String, Mapper<?>>();
	
	public <E> void register(Mapper<? extends E> mapper, Class<E> classOf){
		register(mapper, classOf.getName());
	}

	/**
	 * Replaces any mapper already held under the same name.
	 */
	public void register(Mapper<?> mapper, String name) {
		synchronized (this) {
			final Map<String, Mapper<?>> newMappers = new HashMap<String, Mapper<?>>(
					m_Mappers);
			newMappers.put(name, mapper);
			m_Mappers = newMappers;
		}		
	}
	
	/**
	 * Matches by identity, so a mapper registered under several names is removed from all of them.
	 */
	public void unregister(Mapper<?> mapper){
		synchronized (this) {
			final Map<String, Mapper<?>> newMappers = new HashMap<String, Mapper<?>>(
					m_Mappers);
			for(Iterator<Map.Entry<String, Mapper<?>>> i = newMappers.entrySet().iterator();i.hasNext();){
				Map.Entry<String, Mapper<?>> n = i.next();
				if(n.getValue()==mapper){
					i.remove();
					newMappers.remove(n.getKey());
				}
			}
			m_Mappers = newMappers;
		}
	}	
	
	public Mapper<?> unregister(String name){
		synchronized (this) {
			final Map<String, Mapper<?>> newMappers = new HashMap<String, Mapper<?>>(
					m_Mappers);
			// Returns the removed mapper, or null when the name was not registered.
			final Mapper<?> m = newMappers.remove(name);
			m_Mappers = newMappers;
			return m;
		}
	}

	public Mapper<?> getMapper(String name) {
		return m_Mappers.get(name);
	}
	
	/**
	 * A mapper registered under "User" is found for a class whose full name is not registered but
	 * whose simple name is "User". The unchecked cast relies on the registrant's types.
	 */
	public <E> Mapper<E> getMapper(Class<E> classOf){
		Mapper<?> mapper = m_Mappers.get(classOf.getName());
		if(mapper==null){
			mapper = m_Mappers.get(classOf.getSimpleName());
		}
		return (Mapper<E>) mapper;
	}
}
