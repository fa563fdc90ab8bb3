/*
 * A lazy list over a cursor whose first column holds record keys; each position is turned into an
 * object through the store's find. It owns the cursor and closes it in finalize, which
 * closeQuietly also calls.
 */
package com.norsato.mobile.persistence;

import android.database.Cursor;

import com.norsato.tern.PageIterator;
import com.norsato.tern.Store;
import com.norsato.tern.ext.PagedIterator;

public final class CursorList extends PagedIterator {
	public final Cursor cursor;
	final Store mapper;

	@Override
	protected final Object get(int offset) {
		// Returns null when the offset lies outside the cursor's rows.
		return cursor.moveToPosition(offset) ? mapper.find(cursor.getString(0)) : null;
	}

	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
		cursor.close();
	}

	@Override
	public final int getCount() {
		return cursor.getCount();
	}

	public static void closeQuietly(PageIterator iter) {
		if (iter != null) {
			try {
				// An iterator that is not a CursorList fails this cast; the outer catch ignores
				// the error, so nothing is closed.
				CursorList list = (CursorList) iter;
				try {
					list.finalize();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
			}
		}
	}

	public CursorList(Cursor cursor, Store mapper) {
		this.cursor = cursor;
		this.mapper = mapper;
	}
}
