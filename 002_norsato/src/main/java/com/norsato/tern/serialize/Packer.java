/*
 * Collects objects for one serialized message and writes them as a compact stream. Calls must go
 * begin, then push for each object, then commit; push fails before begin, and commit ends the
 * session by dropping the serializer. Each push maps its object into a SerializeMapped, which
 * records every metadata it meets in the shared m_Metadatas set. Commit writes that header, a null
 * terminator, the root type name, then each object's values.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.MetadataSet;
import com.norsato.tern.Metaitem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 对象序列化打包器。
 * 
 * <p>
 * 用于输出较为简洁的序列化数据。
 * 
 */
public class Packer {

	Serializer m_Serializer;
	List<SerializeMapped> m_Mappeds;

	MetadatasExt m_Metadatas;
	MapperSet m_Mappers;

	public static Packer getInstance(MapperSet mappers) {
		return new Packer(mappers);
	}

	public Packer() {
	}

	public Packer(MapperSet mappers) {
		m_Mappers = mappers;
	}

	/**
	 * 获取映射器集合。
	 * 
	 * @return
	 */
	public MapperSet getMapperSet() {
		return m_Mappers;
	}

	/**
	 * Looks the mapper up by the object's runtime class; with no mapper set it returns null, which
	 * push then rejects.
	 */
	private <E> Mapper<E> getMapper(E object) {
		if (m_Mappers != null) {
			return m_Mappers.getMapper((Class<E>) object.getClass());
		}
		return null;
	}

	/**
	 * 压入一个对象到序列化流。<br>
	 * 注：实际对象被序列化将会简化获取，待调用commit()方法后。
	 * 
	 * @param object
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public void push(Object object) throws IOException {
		push(object, getMapper(object));
	}

	/**
	 * 按照mapper压入一个对象到序列化流。<br>
	 * 注：实际对象被序列化将会简化获取，待调用commit()方法后。
	 * 
	 * @param object
	 * @param mapper
	 * @throws IOException
	 */
	public <E> void push(E object, Mapper<E> mapper) throws IOException {
		if (m_Serializer == null || m_Mappeds == null) {
			throw new IOException("请首先使用begin初始化打包器");
		}

		if (mapper == null)
			throw new IOException("对象" + object + "没有合适的映射器，无法进行序列化");

		SerializeMapped m = SerializeMapped.toMapped(object, mapper, m_Mappers,
				m_Metadatas);
		m_Mappeds.add(m);
	}

	public void begin(Serializer serializer) throws IOException {
		if (serializer == null) {
			throw new IOException("必须指定序列器");
		}
		m_Serializer = serializer;

		// The metadata set and pending list are reused across sessions, so both are emptied here
		// rather than rebuilt.
		if (m_Metadatas == null) {
			m_Metadatas = new MetadatasExt();
		} else {
			m_Metadatas.clear();
		}

		if (m_Mappeds == null) {
			m_Mappeds = new ArrayList<SerializeMapped>();
		} else {
			m_Mappeds.clear();
		}
	}

	/**
	 * 输出到序列化流。
	 * 
	 * @throws IOException
	 */
	public void commit() throws IOException {
		if (m_Serializer == null) {
			throw new IOException("请首先使用begin初始化打包器");
		}

		Metadata md;
		// Zero or several objects get a synthetic root type with one item per object, named by its
		// key item or else by its position; e.g. three objects where only the first has key "id"
		// give items "id", "1", "2".
		if (1 != m_Mappeds.size()) {
			Metaitem[] items = new Metaitem[m_Mappeds.size()];
			for (int i = 0; i < items.length; i++) {
				SerializeMapped m = m_Mappeds.get(i);
				String name;
				Metaitem key = m.getMetadata().key();
				if (key != null && key.name.length() != 0) {
					name = key.name;
				} else {
					name = String.valueOf(i);
				}
				items[i] = Metaitem.valueOf(m.getMetadata(), name);
			}
			md = Metadata.valueOf("TERN1.0", items);
			m_Metadatas.put(md);
		} else {
			SerializeMapped m = m_Mappeds.get(0);
			md = m.getMetadata();
		}

		// The synthetic root was put into the set above, so the header declares it before its name
		// is written.
		for (Metadata each : m_Metadatas.values()) {
			m_Serializer.write(each);
		}
		m_Serializer.write((Metadata) null);
		m_Serializer.write(md.getName());

		for (SerializeMapped m : m_Mappeds) {
			m.writeTo(m_Serializer);
		}

		m_Serializer = null;
		m_Metadatas.clear();
		m_Mappeds.clear();
	}

	class MetadatasExt extends MetadataSet {
		void clear() {
			m_Elements.clear();
		}
	}
}
