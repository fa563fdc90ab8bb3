/*
 * Reads a stream into a tree of mapped values and turns it into typed objects through mappers.
 * begin must come first: it refills the shared metadata set from the Unserializer until that
 * returns null, finds the root type by the name read next, and reads the root value. The get
 * methods then map the root or one named member, and commit clears the state for the next begin.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.MetadataSet;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;

import java.io.IOException;

public class Unpacker {

    public static Unpacker getInstance(final MapperSet pMappers) {
	return new Unpacker(pMappers);
    }

    public Unpacker(final MapperSet pMappers) {
	m_Mappers = pMappers;
    }

    public MapperSet getMapperSet() {
	return m_Mappers;
    }

    public MetadataSet getMetadataSet() {
	return m_Metadatas;
    }

    public <E> E get(final String pName, final Mapper<E> pMapper) {
	// A null or empty name selects the root itself rather than a member.
	if (pName == null || pName.length() == 0) {
	    return pMapper.fromMapped(m_RootMapped);
	}
	final Variant v = m_RootMapped.get(pName);
	// A missing member, or one that is not a nested mapped value, yields null rather than an
	// error.
	if (v == null || v.getType() != Metatype.MAPPED) {
	    return null;
	}
	return pMapper.fromMapped(((Mapped) v.getObject()));
    }

    public <E> E get(final Class<E> pClass, final String pName)
	    throws IOException {
	Mapper<E> mapper = null;
	if (m_Mappers != null) {
	    mapper = m_Mappers.getMapper(pClass);
	}
	if (mapper == null) {
	    throw new IOException("未能找到与" + pClass.getName() + "匹配的映射器");
	}
	return get(pName, mapper);
    }

    public <E> E get() {
	if (m_RootMetadata == null) {
	    throw new UnsupportedOperationException("未有根类型，请先执行begin");
	}
	final Mapper<E> mapper = m_Mappers == null ? null : (Mapper<E>) m_Mappers
		.getMapper(m_RootMetadata.getName());
	if (mapper == null) {
	    throw new UnsupportedOperationException("未能找到与"
		    + m_RootMetadata.getName() + "匹配的映射器");
	}
	return get(mapper);
    }

    public <E> E get(final Mapper<E> pMapper) {
	if (m_RootMetadata == null) {
	    throw new UnsupportedOperationException("未有根类型，请先执行begin");
	}
	return pMapper.fromMapped(m_RootMapped);
    }

    public Mapped getMapped() {
	return m_RootMapped;
    }

    public void begin(final Unserializer pUnserializer) throws IOException {
	if (pUnserializer == null) {
	    throw new IOException("必须指定反序列器");
	}
	// The set is created once and emptied on later calls, so metadata from an earlier stream does
	// not carry over.
	if (m_Metadatas == null) {
	    m_Metadatas = new MetadatasExt();
	} else {
	    m_Metadatas.clear();
	}
	m_Metadatas.put(Metadata.ARRAY);
	Metadata e;
	for (;;) {
	    e = pUnserializer.readMetadata();
	    if (e == null) {
		break;
	    }
	    // ARRAY is seeded above, so a copy read from the stream is skipped.
	    if (!Metadata.ARRAY.equals(e)) {
		m_Metadatas.put(e);
	    }
	}

	// The root type name follows the metadata terminator and must name one of the entries just
	// read.
	final String rootName = pUnserializer.readString();
	m_RootMetadata = m_Metadatas.get(rootName);
	if (m_RootMetadata == null) {
	    throw new IOException("没能找到根类型的定义：" + rootName);
	}

	m_RootMapped = SerializeMapped.prepareMapped(m_RootMetadata, m_Metadatas);
	m_RootMapped.readFrom(pUnserializer);
    }

    public void commit() {
	m_Metadatas.clear();
	m_RootMapped = null;
	m_RootMetadata = null;
    }

    class MetadatasExt extends MetadataSet {
	void clear() {
	    if (m_Elements.size() > 0) {
		m_Elements.clear();
	    }
	}
    }

    SerializeMapped m_RootMapped;
    MetadatasExt m_Metadatas;
    Metadata m_RootMetadata;
    final MapperSet m_Mappers;

}
