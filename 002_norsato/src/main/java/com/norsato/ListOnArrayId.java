/*
 * Presents an array of ids as a read-only List, loading each element through the Persister on
 * every get with nothing cached.
 */
package com.norsato;

import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

public class ListOnArrayId<E extends Persistent> extends AbstractList<E>
		implements Serializable {
	private static final long serialVersionUID = 1L;
	final String[] m_IdArray;
	final Persister<E> m_Persister;

	/**
	 * Null or empty arrays give an empty list instead of a wrapper.
	 */
	public static <E extends Persistent> List<E> wrap(String[] idArray,
			Persister<E> persister) {
		if (idArray == null || idArray.length == 0)
			return Collections.emptyList();
		return new ListOnArrayId<E>(idArray, persister);
	}

	public ListOnArrayId(String[] idArray, Persister<E> persister) {
		// The array is kept by reference, so changes through getIdArray show in the list.
		m_IdArray = idArray;
		m_Persister = persister;
	}

	public String[] getIdArray() {
		return m_IdArray;
	}

	@Override
	public E get(int location) {
		return m_Persister.get(m_IdArray[location]);
	}

	@Override
	public int size() {
		return m_IdArray.length;
	}

}
