/*
 * Converts between plain Java objects and Variant values in both directions for Mapper subclasses.
 * toVariant picks a form from the declared Metatype. It stores the IDs of Persistent objects,
 * builds typed arrays, maps nested Mapped children through a mapper from getMapper, or builds
 * Mapped arrays item by item by calling itself. fromVariant reverses this: it resolves IDs through
 * getPersistent and resolves mapped children through the mapper for their metadata. Every
 * getMapper overload ends in getMapper(String), which returns null here, so the lookup is left to
 * subclasses.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metatype;
import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.PersisterSet;
import com.norsato.tern.Variant;
import com.norsato.tern.exception.MappingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public abstract class AbstractMapper<E> implements Mapper<E> {

	protected final Metadata m_Metadata;

	protected AbstractMapper(Metadata metadata) {
		m_Metadata = metadata;
	}

	@Override
	public String toString() {
		// Falls back to the default Object string when there is no metadata.
		if (m_Metadata != null) {
			return m_Metadata.getName();
		}
		return super.toString();
	}
	
	protected Mapper<?> getMapper(Class<?> clazz) {
		return getMapper(clazz.getSimpleName());
	}
	
	protected Mapper<?> getMapper(Metatype type) {
		return getMapper(type.getName());
	}
	
	protected Mapper<?> getMapper(String name) {
		// TODO: system to hook ...
		return null;
	}

	protected Mapper<?> getMapper(Metatype type, Class<?> clazz) {
		// TODO：不同的元素类型可能是同一种类型上面表现出来的不同实现，做出了不同形式的继承
		return getMapper(type);
	}
	
	protected Persistent getPersistent(String id) {
		return null;
	}
	
	@Override
	public Metadata getMetadata() {
		return m_Metadata;
	}
	
	protected Variant toVariant(Mapped mapped, Object val, Metatype type) {
		if (val == null) {
			return Variant._nil;
		}
		Mapper<Object> mapper;
		// With no declared type, base-type values are wrapped and existing Variants are returned
		// unchanged; anything else falls through to the mapper lookup below.
		if (type == null) {
			// TODO: why this step ???
			if (Metatype.isBaseType(val.getClass())) {
				return new Variant(val, true);
			} else if (val instanceof Variant) {
				return (Variant) val;
			}
		} else if (Metatype.ID == type) {
			String id;
			if (val instanceof Persistent) {
				id = ((Persistent) val).getPersistenceId().getUuid();
			} else {
				id = null;
			}
			if (id == null) {
				throw new MappingException(val + " 未能获取对象的ID，映射无法完成");
			}
			return Variant.valueOf(id);
		} else if (Metatype.ARRAY_ID == type) {
			Object[] array;
			// Accepts a Collection or an Object array. Null entries stay null, e.g. [a, null, b]
			// yields [uuidA, null, uuidB].
			if (Collection.class.isInstance(val)) {
				array = ((Collection<?>) val).toArray();
			} else {
				array = (Object[]) val;
			}
			String[] idList = new String[array.length];
			for (int i = 0; i < array.length; i++) {
				Object o = array[i];
				if (o == null) {
					idList[i] = null;
					continue;
				}
				String id;
				if (o instanceof Persistent) {
					id = ((Persistent) o).getPersistenceId().getUuid();
				} else {
					id = null;
				}
				if (id == null) {
					throw new MappingException(o + " 未能获取对象的ID，映射无法完成");
				}
				idList[i] = id;
			}
			return Variant.arrayOf(idList);
		}
		// 缺省类型
		mapper = (Mapper<Object>) getMapper(val.getClass());
		if (mapper != null) {
			Metadata md = mapper.getMetadata();
			if (md == null) {
				md = new TransientMetadata(val.getClass());
			}
			Mapped child = mapped.createChildMapped(md);
			mapper.toMapped(val, child);
			return Variant.valueOf(child, Metatype.MAPPED);
		}
		// Collections and object arrays are handled here only when the type is absent or is an
		// array type; empty ones map to nil.
		if (type == null || type.isArray()) {
			if (val instanceof Collection<?>) {
				Collection<?> coll = (Collection<?>) val;
				if (coll.size() == 0) {
					return Variant._nil;
				}
				Object arrayObj = null;
				// Typed collections become typed arrays; ARRAY_INT16 is stored as int[], and each
				// Short is widened.
				if (Metatype.ARRAY_INT16 == type) {
					int[] array = new int[coll.size()];
					int i = 0;
					for (Short s : (Collection<Short>) coll) {
						array[i++] = s;
					}
					arrayObj = array;
				} else
				if (Metatype.ARRAY_INT32 == type) {
					int[] array = new int[coll.size()];
					int i = 0;
					for (Integer s : (Collection<Integer>) coll) {
						array[i++] = s;
					}
					arrayObj = array;
				} else
				if (Metatype.ARRAY_INT64 == type) {
					long[] array = new long[coll.size()];
					int i = 0;
					for (Long s : (Collection<Long>) coll) {
						array[i++] = s;
					}
					arrayObj = array;
				} else
				if (Metatype.ARRAY_STRING == type) {
					String[] array = new String[coll.size()];
					coll.toArray(array);
					arrayObj = array;
				} else
				if (Metatype.ARRAY_DATE == type) {
					Date[] array = new Date[coll.size()];
					coll.toArray(array);
					arrayObj = array;
				}
				if (arrayObj != null) {
					return Variant.arrayOf(arrayObj);
				}
				// Any other collection becomes an array-shaped Mapped child. Its items are
				// converted with no declared type, so nested objects go through the same mapper
				// lookup.
				Mapped child = mapped.createChildMapped(Metadata.ARRAY);
				for (Object o : coll) {
					child.put(null, toVariant(child, o, null));
				}
				return Variant.valueOf(child, Metatype.MAPPED);
			} else if (val.getClass().isArray()) {
				Object[] array = (Object[]) val;
				if (array.length == 0) {
					return Variant._nil;
				}
				// A base-array type is wrapped directly; other arrays become a Mapped child in the
				// same way as collections.
				if (type != null && type.isBaseArrayType()) {
					return Variant.arrayOf(val);
				}
				Mapped child = mapped.createChildMapped(Metadata.ARRAY);
				for (Object o : array) {
					child.put(null, toVariant(child, o, null));
				}
				return Variant.valueOf(child, Metatype.MAPPED);
			}
		}
		// Anything left over is wrapped with the same flag that is used for base types.
		return new Variant(val, true);
	}

	/**
	 * Reverses toVariant. collation is the declared target type, and once base values and base
	 * arrays have returned their raw object, the Variant's own type chooses the branch.
	 */
	protected Object fromVariant(Variant var, Metatype collation) {
		if (var.isNull()) {
			return null;
		}
		if (var.isBaseType() || var.isBaseArray()) {
			return var.getObject();
		}
		Metatype type = var.getType();
		// A null or empty ID string resolves to null without calling getPersistent.
		if (Metatype.ID == collation) {
			String id = var.getString();
			if (id == null || id.length() == 0) {
				return null;
			}
			return getPersistent(id);
		} else if (Metatype.ARRAY_ID == type) {
			String[] ids = var.getIdArray();
			List<Object> ls = new ArrayList<Object>(ids.length);
			for (String s : ids) {
				ls.add(getPersistent(s));
			}
			return ls;
		} else if (type.isArray()) {
			List<Object> array = null;
			Object[] items = var.getArray((Object[]) null);
			// The mapper for the declared type is tried first. If it is null, the first Mapped
			// item's metadata supplies one, which is then reused for the remaining items.
			Mapper<?> subMapper = getMapper(collation);
			// 实施挨个映射
			array = new ArrayList<Object>(items.length);
			for (int k = 0; k < items.length; k++) {
				Object obj = items[k];
				if (obj == null) {
					array.add(null);
				} else {
					Mapped subMapped = null;
					// An item may be a Variant wrapping a Mapped, another Variant that gets
					// unwrapped, or a Mapped itself; anything else is added as it is.
					if (obj instanceof Variant) {
						Variant v = (Variant) obj;
						if (Metatype.MAPPED == v.getType()) {
							subMapped = (Mapped) v.getObject();
						} else {
							obj = v.getObject();
						}
					} else
					if (obj instanceof Mapped) {
						subMapped = (Mapped) obj;
					}
					if (subMapped != null) {
						if (subMapper == null) {
							subMapper = getMapper(subMapped.getMetadata());
							if (subMapper == null) {
								throw new MappingException("未能获取数组中对象的映射器：" + subMapped.getMetadata());
							}
						}
						obj = subMapper.fromMapped(subMapped);
					}
					array.add(obj);
				}
			}
			return array;
		} else if (Metatype.MAPPED == type) {
			Mapped subMapped = (Mapped) var.getObject();
			Mapper<?> subMapper = getMapper(collation);
			// The mapper is taken from the child's own metadata, and a missing one raises
			// MappingException.
			subMapper = getMapper(subMapped.getMetadata());
			if (subMapper == null) {
				throw new MappingException("对象的映射器：" + (subMapped).getMetadata());
			}
			return subMapper.fromMapped(subMapped);
		}
		return var.getObject();
	}

	/**
	 * Joins the IDs with Variant.ID_SEPARATOR, e.g. three objects give id1, sep, id2, sep, id3,
	 * and an empty list gives an empty string. The 16 characters per entry is only a starting
	 * capacity.
	 */
	public static String toIdArrayString(List<? extends Persistent> objects) {
		if (objects.size() == 0) {
			return "";
		}
		if (objects.size() == 1) {
			return objects.get(0).getPersistenceId().toString();
		}
		StringBuilder sb = new StringBuilder(16 * objects.size());
		sb.append(objects.get(0).getPersistenceId().toString());
		for (int i = 1; i < objects.size(); i++) {
			sb.append(Variant.ID_SEPARATOR).append(objects.get(i).getPersistenceId().toString());
		}
		return sb.toString();
	}

	/**
	 * Looks each ID up in order and keeps one entry per ID, whatever the lookup returns; null or
	 * empty input gives an immutable empty list.
	 */
	public static <E extends Persistent> List<E> fromIdArray(String[] idArray, PersisterSet persisters) {
		if (idArray == null || idArray.length == 0) {
			return Collections.emptyList();
		}
		List<E> ls = new ArrayList<E>(idArray.length);
		for (String id : idArray) {
			ls.add(persisters.get(id));
		}
		return ls;
	}

	/**
	 * Same as the overload above, but resolves every ID through a single Persister.
	 */
	public static <E extends Persistent> List<E> fromIdArray(String[] idArray, Persister<E> persister) {
		if (idArray == null || idArray.length == 0) {
			return Collections.emptyList();
		}
		List<E> ls = new ArrayList<E>(idArray.length);
		for (String id : idArray) {
			ls.add(persister.get(id));
		}
		return ls;
	}

}
