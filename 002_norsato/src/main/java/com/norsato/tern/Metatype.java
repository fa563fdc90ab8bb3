/*
 * Keeps a registry of predefined metadata types, keyed by name, and maps Java classes and type
 * names onto them. Each constant adds itself to m_Values as it is built. Because of that,
 * valueOf(String) and getBaseType(String) return the shared instance for a known name, while an
 * unknown name gives a new instance that is not registered. Equality goes by name, so such an
 * instance equals a predefined one with the same name.
 */
package com.norsato.tern;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

/**
 * 元数据类型定义
 *
 */
public class Metatype {
	/**
	 * This must stay declared before the constants. Static fields initialize in textual order, and
	 * each constant's constructor puts itself into this map, which would otherwise still be null.
	 */
	static final HashMap<String, Metatype> m_Values = new HashMap<String, Metatype>();
	public static final Metatype NULL = new Metatype("null", true);
	public static final Metatype BYTE = new Metatype("byte", true);
	public static final Metatype INT16 = new Metatype("int16", true);
	public static final Metatype INT32 = new Metatype("int32", true);
	public static final Metatype INT64 = new Metatype("int64", true);
	public static final Metatype DOUBLE = new Metatype("double", true);
	public static final Metatype DATE = new Metatype("date", true);
	public static final Metatype STRING = new Metatype("string", true);
	public static final Metatype VARIANT = new Metatype("variant", true);
	public static final Metatype OBJECT = new Metatype("object", true);
	public static final Metatype BYTES = new Metatype("array.byte", true);
	public static final Metatype ID = new Metatype("id", true);
	public static final Metatype KEY = new Metatype("key", true);
	public static final Metatype MAPPED = new Metatype("mapped", true);

	public static final Metatype ARRAY = new Metatype("array", true);
	public static final Metatype ARRAY_INT16 = new Metatype("array.int16", true);
	public static final Metatype ARRAY_INT32 = new Metatype("array.int32", true);
	public static final Metatype ARRAY_INT64 = new Metatype("array.int64", true);
	public static final Metatype ARRAY_STRING = new Metatype("array.string", true);
	public static final Metatype ARRAY_DATE = new Metatype("array.date", true);
	public static final Metatype ARRAY_ID = new Metatype("array.id", true);

	private final String m_Name;

	/**
	 * Only instances built with isFinal true enter the registry. valueOf(String) passes false, so
	 * looking up unknown names never makes values() grow.
	 */
	Metatype(String name, boolean isFinal) {
		m_Name = name;
		if (isFinal) {
			m_Values.put(m_Name, this);
		}
	}

	public String getName() {
		return m_Name;
	}

	/**
	 * 返回名称
	 * @see #getName()
	 */
	@Override
	public String toString() {
		return m_Name;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof Metatype) {
			return m_Name.equals(((Metatype) obj).m_Name);
		} else {
			return false;
		}
	}

	/**
	 * 类型对应的Class
	 */
	public Class<?> getBaseTypeClass() {
		// These are identity checks, so only the registered constants match. Seven types get a
		// class here: the integer types map to primitives, while DOUBLE maps to the boxed Double.
		if (this == INT16) {
			return short.class;
		} else if (this == INT32) {
			return int.class;
		} else if (this == INT64) {
			return long.class;
		} else if (this == STRING) {
			return String.class;
		} else if (this == DATE) {
			return Date.class;
		} else if (this == BYTES) {
			return byte[].class;
		} else if (this == DOUBLE) {
			return Double.class;
		}
		return null;
	}

	/**
	 * 是否是基本类型，例如：int16,int32,int64,string,date
	 */
	public boolean isBaseType() {
		// True for INT16, INT32, INT64, STRING, DATE, BYTES and DOUBLE. False for ID, KEY, every
		// array kind and any name that is not registered.
		if (getBaseTypeClass() != null) {
			return true;
		}
		return false;
	}

	public final static boolean isBaseType(Class<?> clazz) {
		if (short.class != clazz && int.class != clazz && long.class != clazz && String.class != clazz && Date.class != clazz && byte[].class != clazz) {
			return false;
		}
		return true;
	}

	public static Collection<Metatype> values() {
		return m_Values.values();
	}

	public static Metatype valueOf(Class<?> clazz) {
		// Order matters: byte[] is caught here as BYTES before the array branch runs. For example,
		// int[].class gives ARRAY_INT32, Object[].class gives ARRAY and ArrayList gives ARRAY. Any
		// other class is looked up by its simple name.
		Metatype mt = getBaseType(clazz);
		if (mt != null) {
			return mt;
		} else if (clazz.isArray()) {
			if (short[].class == clazz) {
				return ARRAY_INT16;
			} else if (int[].class == clazz) {
				return ARRAY_INT32;
			} else if (long[].class == clazz) {
				return ARRAY_INT64;
			} else if (String[].class == clazz) {
				return ARRAY_STRING;
			} else if (Date[].class == clazz) {
				return ARRAY_DATE;
			} else {
				return ARRAY;
			}
		} else if (Collection.class.isAssignableFrom(clazz)) {
			return ARRAY;
		} else {
			return valueOf(clazz.getSimpleName());
		}
	}

	public static Metatype valueOf(String name) {
		Metatype item = m_Values.get(name);
		if (item == null) {
			// Each miss builds a new instance. A null name also lands here, because HashMap allows
			// a null key, and the result reports isNull() as true.
			item = new Metatype(name, false);
		}
		return item;
	}

	/**
	 * 取得基本类型
	 */
	public static Metatype getBaseType(String name) {
		Metatype mt = m_Values.get(name);
		// Filters the registry down to base types. For example, "int32" gives INT32 and
		// "array.byte" gives BYTES, but "array.int32" gives null.
		if (mt != null && mt.isBaseType()) {
			return mt;
		}
		return null;
	}

	/**
	 * 取得基本类型
	 */
	public static Metatype getBaseType(Class<?> clazz) {
		if (clazz == short.class) {
			return INT16;
		} else if (clazz == int.class) {
			return INT32;
		} else if (clazz == long.class) {
			return INT64;
		} else if (clazz == String.class) {
			return STRING;
		} else if (clazz == Date.class) {
			return DATE;
		} else if (clazz == byte[].class) {
			return BYTES;
		}
		return null;
	}

	public boolean isArray() {
		// BYTES does not count as an array here, even though its name is "array.byte".
		if (ARRAY == this || ARRAY_DATE == this || ARRAY_ID == this || ARRAY_INT16 == this || ARRAY_INT32 == this || ARRAY_INT64 == this || ARRAY_STRING == this) {
			return true;
		}
		return false;
	}

	public boolean isBaseArrayType() {
		// The same set as isArray, minus the untyped ARRAY.
		if (ARRAY_DATE == this || ARRAY_ID == this || ARRAY_INT16 == this || ARRAY_INT32 == this || ARRAY_INT64 == this || ARRAY_STRING == this) {
			return true;
		}
		return false;
	}

	public boolean isNull() {
		// Covers NULL itself and any instance that is not registered and has a null or empty name.
		if (m_Name == null || m_Name.length() == 0 || NULL.equals(this)) {
			return true;
		}
		return false;
	}
}
