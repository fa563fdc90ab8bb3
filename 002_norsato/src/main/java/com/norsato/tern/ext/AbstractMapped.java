/*
 * Holds a record's property values in a list kept in step with its Metadata, so slot i carries the
 * Variant for the metadata item at position i. The constructor sizes the list from the metadata
 * and fills it with nulls through init. get finds a name in the metadata and reads that slot. put
 * writes a slot: it appends for array metadata, or grows a TransientMetadata when a name is
 * unknown. Values wrapping a Mapped child are stored as they are and reported to onChildMetadata,
 * while base-type values are first converted to the item's declared type.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.exception.MappingException;

import java.util.ArrayList;
import java.util.Collection;

public abstract class AbstractMapped implements Mapped {

	protected final Metadata m_Metadata;

	protected final ArrayList<Variant> m_Properties;

	protected AbstractMapped(Metadata metaData) {
		m_Metadata = metaData;
		m_Properties = new ArrayList<Variant>(metaData.size());
		// init runs from the constructor, so an override executes before the subclass's own fields
		// are assigned.
		this.init();
	}

	protected void onChildMetadata(Metadata metaData, int field) {
		// TODO 记录数据的元结构，方便于全局使用
	}
	
	protected boolean isArray() {
		return m_Metadata.isArray();
	}
	
	/**
	 * Resets every slot to null. A list that already matches the metadata size is nulled in place;
	 * otherwise it is cleared and refilled with one null per item, so afterwards its size equals
	 * m_Metadata.size().
	 */
	protected void init() {
		if (m_Properties.size() > 0) {
			if (m_Metadata.size() == m_Properties.size()) {
				for (int i = m_Properties.size() - 1; i >= 0; i--) {
					m_Properties.set(i, null);
				}
				return;
			} else {
				m_Properties.clear();
			}
		}
		int size = m_Metadata.size();
		if (size > 0) {
			m_Properties.ensureCapacity(size);
			while (size-- > 0) {
				m_Properties.add(null);
			}
			m_Properties.trimToSize();
		}
	}

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public Metadata getMetadata() {
		return m_Metadata;
	}

	@Override
	public Variant get(String name) {
		int idx = m_Metadata.find(name);
		if (idx < 0) {
			// An unknown name yields the shared nil Variant, while a known but unset slot yields
			// null.
			return Variant._nil;
		}
		return m_Properties.get(idx);
	}

	@Override
	public Variant put(String name, Variant value) {
		Variant old = null;
		int idx;
		TransientMetadata tm = null;
		if (isArray()) {
			if (name != null) {
				throw new IllegalArgumentException("置入数据项不应该指定名称：" + name);
			}
			// Array items are appended: the new index is the current size, and the nil placeholder
			// is overwritten below.
			idx = m_Properties.size();
			m_Properties.add(Variant._nil);
		} else {
			idx = m_Metadata.find(name);
			if (idx < 0) {
				if (!(m_Metadata instanceof TransientMetadata)) {
					// TODO：这里不应该是异常了 -- 数据置入了和现实中不相关的数据项目
					throw new MappingException("没有属性项：" + name);
				}
				tm = (TransientMetadata) m_Metadata;
				Metatype type = value.getType();
				if (Metatype.MAPPED == type) {
					// TODO: build item type ?
					type = ((Mapped) value.getObject()).getMetadata();
				}
				idx = tm.add(Metaitem.valueOf(type, name));
				// The list grows at the index that tm.add returned, so slots stay aligned with the
				// metadata items.
				m_Properties.add(idx, null);
			} else {
				old = m_Properties.get(idx);
			}
		}
		// Only values that are non-null and neither base types nor base arrays reach this branch,
		// and they must wrap a Mapped.
		if (!value.isNull() && !value.isBaseType() && !value.isBaseArray()) {
			Object obj = value.getObject();
			if (obj instanceof Mapped) {
				Mapped child = (Mapped) obj;
				m_Properties.set(idx, value);
				onChildMetadata(child.getMetadata(), idx);
			} else {
				throw new IllegalArgumentException(getMetadata().getName()
						+ (name == null ? "[" + idx + "]" : "." + name)
						+ " 不支持的置入类型：" + obj.getClass().toString());
			}
		} else {
			Metaitem mi = m_Metadata.get(idx);
			if (mi != null && !mi.getType().equals(value.getType())) {
				// 这里可以做出类型转换以满足系统的一致性
				value = value.convert(mi.getType());
			}
			m_Properties.set(idx, value);
		}
		// Only an existing named item returns its previous value; appended items and newly added
		// items return null.
		return old;
	}

	@Override
	public Collection<Variant> properties() {
		// Returns the backing list itself, so callers see later writes.
		return m_Properties;
	}
	
}
