/*
 * Wraps a string key for some entity class. valueOf returns null for a null key and reuses shared
 * instances for "", "0" and "00000000", so those keys yield the same object whatever class is
 * asked for.
 */
package com.norsato.tern;

/**
 * 表示对象的主键
 */
public final class WhoId<E> { 
	public static final WhoId<?> _empty = new WhoId<Object>("", Object.class); 
	public static final WhoId<?> _zero = new WhoId<Object>("0", Object.class); 
	public static final WhoId<?> _zero8 = new WhoId<Object>("00000000", Object.class); 
	
	public final String id;

	/**
	 * Unchecked casts let the shared Object instances serve any E.
	 */
	@SuppressWarnings("unchecked")
	public static <E> WhoId<E> valueOf(Class<E> classOf, String id) {
		if (id==null) return null;
		if (id.length()==0) return (WhoId<E>) _empty;
		if (1==id.length() && _zero.id.equals(id)) return (WhoId<E>) _zero;
		if (8==id.length() && _zero8.id.equals(id)) return (WhoId<E>) _zero8;
		return new WhoId<E>(id, classOf);
	}
	
	private WhoId(String id, Class<E> classOf) {
		this.id = id;
	}
	
	public String getId() {return id;}
	public String toString() {return id;}
}
