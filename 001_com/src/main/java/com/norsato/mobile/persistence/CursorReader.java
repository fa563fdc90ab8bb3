/*
 * A read-only SchemaSource over the current row of a cursor, used to rebuild one object from one
 * row.
 */
package com.norsato.mobile.persistence;

import android.database.Cursor;

import com.norsato.tern.RecordType;
import com.norsato.tern.SchemaSource;
import com.norsato.tern.TypedValue;

import java.util.Collection;

public final class CursorReader implements SchemaSource {
	Cursor cursor;

	public CursorReader(Cursor c) {
		this.cursor = c;
	}

	@Override
	public final TypedValue register(String name, TypedValue val) {
		throw UNSUPPORTED;
	}

	@Override
	public final Collection values() {
		throw UNSUPPORTED;
	}

	@Override
	public final TypedValue lookup(String name) {
		// Every column is returned as a string value; an unknown column name throws
		// IllegalArgumentException from getColumnIndexOrThrow.
		return TypedValue.ofString(cursor.getString(cursor.getColumnIndexOrThrow(name)));
	}

	@Override
	public final RecordType getType() {
		return null;
	}
}
