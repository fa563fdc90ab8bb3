/*
 * Metadata whose item list starts empty and grows at run time: add appends items, set replaces
 * one, and get and size read them back by position.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;

import java.util.ArrayList;
import java.util.List;

public class TransientMetadata extends Metadata {

	final List<Metaitem> m_Items = new ArrayList<Metaitem>();

	public TransientMetadata(Class<?> clazz) {
		super(clazz);
	}

	@Override
	public Metaitem get(int index) {
		return m_Items.get(index);
	}

	@Override
	public int size() {
		return m_Items.size();
	}

	public int add(Metaitem item) {
		// Names must be unique: a name already present throws IllegalArgumentException; otherwise
		// the item goes at the end and its index, the old size, is returned.
		int idx = find(item.name);
		if (idx < 0) {
			idx = m_Items.size();
			m_Items.add(item);
			return idx;
		}
		throw new IllegalArgumentException("已有同名的元数据项：" + item.name);
	}

	public void set(int index, Metaitem item) {
		m_Items.set(index, item);
	}
}
