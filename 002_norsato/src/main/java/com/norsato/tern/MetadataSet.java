package com.norsato.tern;

import java.util.Collection;
import java.util.HashMap;

/**
 * Registers Metadata by name. When a different definition reuses a name, a renamed, sorted copy is
 * stored instead.
 */
public class MetadataSet {

	protected final HashMap<String, Metadata> m_Elements = new HashMap<String, Metadata>();

	public Metadata get(String name) {
		return m_Elements.get(name);
	}

	/**
	 * Returns the argument when the name is new or its items match the stored ones index by index.
	 * Otherwise the returned value is the copy to use in its place.
	 */
	public Metadata put(final Metadata metadata) {
		Metadata old = m_Elements.get(metadata.getName());
		if (old == null) {
			m_Elements.put(metadata.getName(), metadata);
			return metadata;
		} else {
			if (old == metadata)
				return metadata;
			if (old.size() == metadata.size()) {
				int i = old.size() - 1;
				for (; i >= 0 && old.get(i).equals(metadata.get(i)); i--) {
				}
				if (i < 0)
					return metadata;
			}

			final StringBuilder sb = new StringBuilder(metadata.getName()
					.length() + 4);
			sb.append(metadata.getName());
			sb.append('.');
			// For "User" the candidates are "User.1", then "User.2" and so on up to "User.99".
			// Suffixed entries are not compared with the argument, so a repeat takes the next free
			// suffix.
			for (int i = 1; i < 100; i++) {
				sb.append(i);
				final String name = sb.toString();
				if (m_Elements.get(name) == null) {
					final Metadata smd = Metadata.valueOf(name, metadata.toArray());
					m_Elements.put(smd.getName(), smd);
					return smd;
				}
				sb.setLength(metadata.getName().length() + 1);
			}
			throw new IllegalArgumentException("太多重名的项啦，最后试到此名称还是不可用：" + sb.toString());
		}
	}

	public Collection<Metadata> values() {
		return m_Elements.values();
	}

}
