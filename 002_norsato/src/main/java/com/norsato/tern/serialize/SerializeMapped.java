/*
 * Holds one object's property values as Variants laid out by its metadata and moves them to and
 * from a stream. On the write side, toMapped runs a mapper that fills properties through put,
 * which turns nested mapped objects, collections and arrays into child instances and records each
 * child metadata in a MetadataSet shared by the whole tree. writeElements and writeVariant emit
 * values in item order, naming a type only where the declared type cannot tell the reader what
 * follows. On the read side, prepareMapped, readElements and readVariant resolve those names
 * against a set and rebuild the tree.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.MetadataSet;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.exception.MappingException;
import com.norsato.tern.ext.AbstractMapped;
import com.norsato.tern.ext.TransientMetadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

public class SerializeMapped extends AbstractMapped {

	/**
	 * Shared by a parent and all its children, so one set collects every type the stream header
	 * must declare.
	 */
	final MetadataSet m_Metadatas;
	/**
	 * Null for instances built for reading; put then finds no mapper and handles only base values,
	 * mapped values, collections and object arrays.
	 */
	final MapperSet m_Mappers;

	/**
	 * Shared empty results for zero-length array reads, so every empty read returns the same
	 * instance.
	 */
	static final int[] NIL_ARRAY_INT = new int[0];
	static final short[] NIL_ARRAY_SHORT = new short[0];
	static final long[] NIL_ARRAY_LONG = new long[0];
	static final Date[] NIL_ARRAY_DATE = new Date[0];
	static final String[] NIL_ARRAY_STRING = new String[0];

	public static <E> SerializeMapped toMapped(E object, Mapper<E> mapper,
			MapperSet mapperSet, MetadataSet metadataset) {
		Metadata md = mapper.getMetadata();
		// A mapper without fixed metadata gets a TransientMetadata that put extends by one item
		// per new property name.
		if (md == null) {
			md = new TransientMetadata(object.getClass());
		}
		SerializeMapped mapped = new SerializeMapped(md, metadataset, mapperSet);
		mapped.init();
		mapper.toMapped(object, mapped);

		// Registered only after mapping, so a transient metadata is recorded with all the items
		// put added.
		mapped.m_Metadatas.put(mapped.getMetadata());
		return mapped;
	}

	public static SerializeMapped prepareMapped(Metadata md,
			MetadataSet metadataSet) {
		return new SerializeMapped(md, metadataSet, null);
	}

	private SerializeMapped(Metadata md, MetadataSet metadataSet,
			MapperSet mapperSet) {
		super(md);
		// A null set is replaced by a private one, so m_Metadatas is never null.
		if (metadataSet == null) {
			metadataSet = new MetadataSet();
		}
		m_Mappers = mapperSet;
		m_Metadatas = metadataSet;
	}

	public void writeTo(Serializer ser) throws IOException {
		writeElements(ser, this);
	}

	public void readFrom(Unserializer unser) throws IOException {
		readElements(unser);
	}

	public MetadataSet getMetadatas() {
		return m_Metadatas;
	}

	protected static void writeElements(Serializer ser, SerializeMapped mapped)
			throws IOException {
		Metadata metadata = mapped.getMetadata();
		if (metadata == null) {
			throw new IOException("没有元数据！");
		}

		// Array-shaped values write their count and each non-null element's type name, since no
		// metadata describes the elements; e.g. two ints write 2, then the INT32 name and value
		// twice.
		if (mapped.isArray()) {
			ser.write(mapped.m_Properties.size());

			for (int i = 0, size = mapped.m_Properties.size(); i < size; i++) {
				Variant value = mapped.m_Properties.get(i);
				if (value == null) {
					// 不应为空
					writeVariant(ser, Metatype.NULL, null);
				} else {
					writeVariant(ser, Metatype.VARIANT, value);
				}
			}
			return;
		}

		// Fixed-shape objects write no count or names, only one value per item in item order, so
		// the reader needs the same metadata to decode them.
		for (int i = 0; i < metadata.size(); i++) {
			Metaitem item = metadata.get(i);
			writeVariant(ser, item.getType(), mapped.m_Properties.get(i));
		}
	}

	public static void writeVariant(Serializer ser, Metatype type, Variant variant)
			throws IOException {
		// Null values become zero-length byte data whatever the declared type.
		if (variant == null || variant.isNull()) {
			// 空值写为长度为0的字节数据
			ser.write(null, 0, 0);
			return;
		}

		// 映射类型特殊处理
		if (variant.getType() == Metatype.MAPPED) {
			SerializeMapped mapped = (SerializeMapped) variant.getObject();
			// A VARIANT slot always names the concrete type; other slots skip the name for arrays,
			// whose layout the reader takes from the ARRAY type, and write "*" when the value's
			// metadata equals the declared type; e.g. a slot declared as metadata Order holding an
			// Order writes "*", while a different metadata writes its name.
			if (Metatype.VARIANT == type) {
				// 实际类型写入
				ser.write(mapped.getMetadata().getName());
				writeElements(ser, mapped);
			} else {
				if (mapped.isArray()) {
					writeElements(ser, mapped);
				} else {
					if (type.equals(mapped.getMetadata())) {
						ser.write("*");
					} else {
						ser.write(mapped.getMetadata().getName());
					}
					writeElements(ser, mapped);
				}
			}
			return;
		}

		if (Metatype.INT16 == type) {
			ser.write(variant.getShort());
			return;
		}
		if (Metatype.INT32 == type) {
			ser.write(variant.getInt());
			return;
		}
		if (Metatype.STRING == type) {
			ser.write(variant.getString());
			return;
		}

		if (Metatype.BYTES == type) {
			byte[] bytes = variant.getBytes();
			ser.write(bytes, 0, bytes == null ? 0 : bytes.length);
			return;
		}
		if (Metatype.DATE == type) {
			ser.write(variant.getDate());
			return;
		}
		if (Metatype.ID == type) {
			ser.write(variant.getString());
			return;
		}
		if (Metatype.INT64 == type) {
			ser.write(variant.getLong());
			return;
		}
		if (Metatype.DOUBLE == type) {
			ser.write(variant.getDouble());
			return;
		}
		if (Metatype.VARIANT == type) {
			// 实际类型写入
			ser.write(variant.getType().getName());
			writeVariant(ser, variant.getType(), variant);
			return;
		}

		// Base arrays write a 32-bit length followed by each element in its scalar format.
		if (Metatype.ARRAY_INT32 == type) {
			int[] ints = variant.getArray((int[]) null);
			ser.write(ints.length);
			for (int i : ints) {
				ser.write(i);
			}
			return;
		}
		if (Metatype.ARRAY_INT16 == type) {
			short[] shorts = variant.getArray((short[]) null);
			ser.write(shorts.length);
			for (short s : shorts) {
				ser.write(s);
			}
			return;
		}
		if (Metatype.ARRAY_STRING == type || Metatype.ARRAY_ID == type) {
			String[] array = variant.getArray((String[]) null);
			ser.write(array.length);
			for (String elem : array) {
				ser.write(elem);
			}
			return;
		}

		if (Metatype.ARRAY_DATE == type) {
			Date[] array = (Date[]) variant.getArray((Object[]) null);
			ser.write(array.length);
			for (Date elem : array) {
				ser.write(elem);
			}
			return;
		}

		if (Metatype.ARRAY_INT64 == type) {
			long[] array = variant.getArray((long[]) null);
			ser.write(array.length);
			for (long elem : array) {
				ser.write(elem);
			}
			return;
		}
		throw new IOException("不支持的类型：" + type);
	}

	// 读取不带格式的数据
	protected void readElements(Unserializer unser) throws IOException {
		// Mirrors writeElements: arrays read a count then that many named values, while other
		// shapes fill each property slot by its item type in item order.
		if (isArray()) {
			int len = unser.readInt32();
			for (int i = 0; i < len; i++) {
				Variant value = readObject(unser, Metatype.VARIANT);
				m_Properties.add(value);
			}
		} else {

			for (int i = 0; i < m_Metadata.size(); i++) {
				Metaitem item = m_Metadata.get(i);
				Variant value = readObject(unser, item.getType());
				m_Properties.set(i, value);
			}
		}
	}

	/**
	 * 从属性流中读取数据。
	 * 
	 * @param unser
	 * @param type
	 * @return
	 * @throws IOException
	 */
	protected Variant readObject(Unserializer unser, Metatype type)
			throws IOException {
		return readVariant(unser, type, m_Metadatas);
	}

	public static Variant readVariant(Unserializer unser, Metatype type,
			MetadataSet metadataSet) throws IOException {
		if (Metatype.INT16 == type) {
			return Variant.valueOf(unser.readInt16());
		}

		if (Metatype.INT32 == type) {
			return Variant.valueOf(unser.readInt32());
		}

		if (Metatype.STRING == type) {
			return Variant.valueOf(unser.readString());
		}

		if (Metatype.BYTES == type) {
			return Variant.valueOf(unser.readBytes());
		}

		if (Metatype.DATE == type) {
			return Variant.valueOf(unser.readDate());
		}

		if (Metatype.ID == type) {
			return Variant.valueOf(unser.readString());
		}

		if (Metatype.INT64 == type) {
			return Variant.valueOf(unser.readInt64());
		}

		if (Metatype.DOUBLE == type) {
			return Variant.valueOf(Double.valueOf(unser.readDouble()));
		}

		// A zero or negative length leaves the shared empty array.
		if (Metatype.ARRAY_INT32 == type) {
			int len = unser.readInt32();
			int[] array = NIL_ARRAY_INT;
			if (len > 0) {
				List<Integer> values = new ArrayList<Integer>();
				for (int i = 0; i < len; i++) {
					values.add(unser.readInt32());
				}
				array = new int[len];
				for (int i = 0; i < len; i++) {
					array[i] = values.get(i);
				}
			}
			return Variant.valueOf(array, type);
		}

		if (Metatype.ARRAY_INT16 == type) {
			int len = unser.readInt32();
			short[] array = NIL_ARRAY_SHORT;
			if (len > 0) {
				List<Short> values = new ArrayList<Short>();
				for (int i = 0; i < len; i++) {
					values.add(unser.readInt16());
				}
				array = new short[len];
				for (int i = 0; i < len; i++) {
					array[i] = values.get(i);
				}
			}
			return Variant.valueOf(array, type);
		}

		// ID arrays come back tagged as ARRAY_STRING, since both travel as plain string lists.
		if (Metatype.ARRAY_STRING == type || Metatype.ARRAY_ID == type) {
			int len = unser.readInt32();
			String[] array = NIL_ARRAY_STRING;
			if (len > 0) {
				List<String> values = new ArrayList<String>();
				for (int i = 0; i < len; i++) {
					values.add(unser.readString());
				}
				array = values.toArray(new String[len]);
			}
			return Variant.valueOf(array, Metatype.ARRAY_STRING);
		}

		if (Metatype.ARRAY_DATE == type) {
			int len = unser.readInt32();
			Date[] array = NIL_ARRAY_DATE;
			if (len > 0) {
				List<Date> values = new ArrayList<Date>();
				for (int i = 0; i < len; i++) {
					values.add(unser.readDate());
				}
				array = values.toArray(new Date[len]);
			}
			return Variant.valueOf(array, type);
		}

		if (Metatype.ARRAY_INT64 == type) {
			int len = unser.readInt32();
			long[] array = NIL_ARRAY_LONG;
			if (len > 0) {
				List<Long> values = new ArrayList<Long>();
				for (int i = 0; i < len; i++) {
					values.add(unser.readInt64());
				}
				array = new long[len];
				for (int i = 0; i < len; i++) {
					array[i] = values.get(i);
				}
			}
			return Variant.valueOf(array, type);
		}

		// Generic arrays, as writeElements writes array-shaped values, hold a count then one named
		// value per element; a negative count is rejected.
		if (Metatype.ARRAY == type) {
			int len = unser.readInt32();
			if (len < 0) {
				throw new IOException("数组长度无效：" + len);
			}
			List<Object> values = new ArrayList<Object>();
			for (int i = 0; i < len; i++) {
				values.add(readVariant(unser, Metatype.VARIANT, metadataSet));
			}
			Object[] array = values.toArray();
			return Variant.valueOf(array, type);
		}

		// 作为不同类型进行获取
		String typename = unser.readString();
		if (typename == null) {
			return Variant.valueOf((Object) null, Metatype.NULL);
		}
		// The "*" marker means the declared type itself, written when value and slot share
		// metadata.
		if ("*".equals(typename)) {
			typename = type.getName();
		}
		Metadata md = null;
		if (metadataSet != null) {
			md = metadataSet.get(typename);
		}
		// Names missing from the set may be base type names written by the VARIANT branch; those
		// recurse with the resolved type, anything else throws NoSuchElementException.
		if (md == null) {
			Metatype btype = Metatype.getBaseType(typename);
			if (btype != null) {
				return readVariant(unser, btype, metadataSet);
			}
			throw new NoSuchElementException("没能找到相应的对象元数据：" + typename);
		}
		// Known metadata is read into a new child sharing the same set, so its nested names
		// resolve too.
		SerializeMapped next = prepareMapped(md, metadataSet);
		next.readElements(unser);
		return Variant.valueOf(next, Metatype.MAPPED);
	}

	@Override
	public Mapped createChildMapped(Metadata type) {
		return new SerializeMapped(type, m_Metadatas, null);
	}

	@Override
	protected void onChildMetadata(Metadata current, int field) {
		// Records every child type in the shared set so the header declares it.
		m_Metadatas.put(current);
	}

	/**
	 * 设置属性值，注意：该方法会填写同名元数据到元数据集中。
	 */
	@Override
	public Variant put(String name, Variant value) {

		int idx;
		Variant old = null;
		Metaitem mi = null;
		TransientMetadata tmd = null;

		// Array-shaped instances take unnamed values only, appended as a nil placeholder that the
		// code below overwrites at idx.
		if (isArray()) {
			if (name != null)
				throw new IllegalArgumentException("置入数据项不应该指定名称：" + name);
			idx = m_Properties.size();
			m_Properties.add(Variant._nil);
		} else {
			idx = m_Metadata.find(name);
			if (idx < 0) {
				// Unknown names extend a TransientMetadata with an item typed after the value,
				// using the child's metadata for mapped values; fixed metadata throws
				// MappingException.
				if (m_Metadata instanceof TransientMetadata) {
					tmd = (TransientMetadata) m_Metadata;
				} else {
					throw new MappingException("没有属性项：" + name);
				}

				Metatype type = value.getType();
				if (Metatype.MAPPED == type) {
					type = ((Mapped) value.getObject()).getMetadata();
				}

				idx = tmd.add(Metaitem.valueOf(type, name));
				// Inserts a slot at the new item's index so property positions keep matching item
				// positions.
				m_Properties.add(idx, null);
			} else {
				old = m_Properties.get(idx);
			}
		}

		// Base values are converted to the item's declared type when it differs, so writeVariant
		// later finds the format it expects.
		if (value.isNull() || value.isBaseType() || value.isBaseArray()) {
			// 测试替换为正确的类型
			mi = m_Metadata.get(idx);
			if (mi != null && !mi.getType().equals(value.getType())) {
				// 类型不匹配情况下，转换
				value = value.convert(mi.getType());
			}
			m_Properties.set(idx, value);
			return old;
		}

		Object obj = value.getObject();
		if (obj instanceof Mapped) {
			Mapped child = (Mapped) obj;
			m_Properties.set(idx, value);
			onChildMetadata(child.getMetadata(), idx);
			return old;
		}

		// Plain objects go through the mapper for their runtime class; with none, only collections
		// and object arrays are accepted.
		Mapper<Object> mapper = getMapper((Class<Object>) obj.getClass());
		if (mapper == null) {
			if (obj instanceof Collection) {
				Collection<?> col = ((Collection<?>) obj);
				// Empty collections and arrays are stored as nil, so they are written as
				// zero-length data.
				if (col.size() == 0) {
					m_Properties.set(idx, Variant._nil);
					return old;
				}

				// Elements are put one by one into an array-shaped child, so each goes through
				// this same method and may itself become a mapped child.
				SerializeMapped arrayMapped = new SerializeMapped(
						Metadata.ARRAY, m_Metadatas, m_Mappers);
				for (Object element : col) {
					arrayMapped.put(null, Variant.valueOf(element, Metatype.OBJECT));
				}
				m_Properties.set(idx,
						Variant.valueOf(arrayMapped, Metatype.MAPPED));
				if (tmd != null) {
					// 仅对刚由此值新增的属性项改为数组类型
					tmd.set(idx, Metaitem.valueOf(Metatype.ARRAY, name));
				}

				return old;
			}

			if (obj.getClass().isArray()) {
				Object[] array = (Object[]) obj;
				if (array.length == 0) {
					m_Properties.set(idx, Variant._nil);
					return old;
				}

				SerializeMapped arrayMapped = new SerializeMapped(
						Metadata.ARRAY, m_Metadatas, m_Mappers);
				for (Object element : array) {
					arrayMapped.put(null, Variant.valueOf(element, Metatype.OBJECT));
				}
				m_Properties.set(idx,
						Variant.valueOf(arrayMapped, Metatype.MAPPED));
				if (tmd != null) {
					tmd.set(idx, Metaitem.valueOf(Metatype.ARRAY, name));
				}

				return old;
			}
			// The message names the failing spot after the type name, as ".tags" for a property
			// named tags or "[2]" for an array element at index 2.
			throw new IllegalArgumentException(getMetadata().getName()
					+ (name == null ? ("[" + idx + "]") : ("." + name))
					+ " 不支持的置入类型：" + obj.getClass().toString());
		}

		// Mirrors toMapped for a nested object but keeps the parent's metadata set, so the child's
		// types join the same header.
		Metadata md = mapper.getMetadata();
		if (md == null) {
			md = new TransientMetadata(obj.getClass());
		}
		SerializeMapped mapped = new SerializeMapped(md, m_Metadatas, m_Mappers);
		mapped.init();
		mapper.toMapped(obj, mapped);

		m_Properties.set(idx, Variant.valueOf(mapped, Metatype.MAPPED));
		onChildMetadata(mapped.getMetadata(), idx);
		return old;
	}

	@SuppressWarnings("unchecked")
	<E> Mapper<E> getMapper(Class<E> clazz) {
		return m_Mappers == null ? null : m_Mappers.getMapper(clazz);
	}
}
