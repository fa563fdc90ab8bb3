/*
 * Stores objects as rows of a SQLite table named after the repository, with every column typed
 * TEXT; the ValueAccessor maps objects to records and back. The constructor and switchDatabase run
 * ensureColumns first, so read and write can rely on the columns being there. Rows are keyed by
 * the bare id in the default field's column: write updates or inserts by that key, and read
 * rebuilds one object through CursorReader. query and queryAll return CursorList pages of keys
 * that resolve back through this repository.
 */
package com.norsato.mobile.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norsato.tern.Addressable;
import com.norsato.tern.EntityKey;
import com.norsato.tern.FieldDef;
import com.norsato.tern.PageIterator;
import com.norsato.tern.RecordType;
import com.norsato.tern.SchemaSource;
import com.norsato.tern.TypedValue;
import com.norsato.tern.ValueAccessor;
import com.norsato.tern.ext.PersistentRepository;
import com.norsato.tern.ext.RepositoryRegistry;
import com.norsato.tern.ext.TypedNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SqliteTable extends PersistentRepository {
	SQLiteDatabase database;
	final String keyColumn;
	final ValueAccessor serializer;

	public SqliteTable(ValueAccessor serializer, SQLiteDatabase db, String name, RepositoryRegistry registry) {
		super(registry, name);
		ensureColumns(serializer.getType(), db, name);
		// The key column always comes from RecordType.defaultField, whatever fields the
		// serializer's type declares.
		this.keyColumn = RecordType.defaultField().name;
		this.serializer = serializer;
		this.database = db;
	}

	private static void ensureColumns(RecordType type, SQLiteDatabase db, String tableName) {
		// This reads the stored CREATE statement; no row means the table does not exist.
		Cursor c = db.rawQuery("SELECT sql FROM sqlite_master WHERE type=? and name=?", new String[] { "table", tableName });
		List<String> fields;
		if (!c.moveToFirst()) {
			fields = null;
		} else {
			fields = new ArrayList<String>(type.size());
			String sql = c.getString(0);
			// Column names are taken from the text between each pair of square brackets. For
			// example, "CREATE TABLE IF NOT EXISTS [user] ([id] TEXT PRIMARY KEY,[nick] TEXT )"
			// gives user, id and nick, because the table name is bracketed too.
			int i = sql.indexOf('[');
			while (-1 != i) {
				int j = sql.indexOf(']', i);
				String fieldName = sql.substring(i + 1, j);
				fields.add(fieldName);
				i = sql.indexOf('[', j + 1);
			}
		}
		// When the table already has bracketed names, only missing fields are added as new TEXT
		// columns; existing columns are never dropped or changed.
		if (fields != null && fields.size() > 0) {
			List<String> newFields = new ArrayList<String>();
			for (int i = 0; i < type.size(); i++) {
				String name = type.field(i).name;
				if (!fields.contains(name))
					newFields.add(name);
			}
			if (newFields.size() > 0)
				addColumns(db, tableName, newFields);
		} else {
			createTable(type, db, tableName);
		}
	}

	private static FieldDef createTable(RecordType type, SQLiteDatabase db, String tableName) {
		StringBuilder ddl = new StringBuilder();
		ddl.append("CREATE TABLE IF NOT EXISTS [").append(tableName).append("] (");
		boolean first = true;
		FieldDef keyField = RecordType.defaultField();
		for (int i = 0; i < type.size(); i++) {
			FieldDef field = type.field(i);
			if (first)
				first = false;
			else
				ddl.append(',');
			ddl.append('[').append(field.name).append(']').append(" TEXT ");
			// The match is by identity, so only the very FieldDef instance returned by
			// defaultField becomes the primary key.
			if (field == keyField)
				ddl.append("PRIMARY KEY");
		}
		ddl.append(")");
		db.beginTransaction();
		db.execSQL(ddl.toString());
		db.setTransactionSuccessful();
		db.endTransaction();
		return keyField;
	}

	private static void addColumns(SQLiteDatabase db, String tableName, List<String> newColumns) {
		// All the ALTER statements run in one transaction.
		db.beginTransaction();
		for (Iterator<String> it = newColumns.iterator(); it.hasNext();) {
			String column = it.next();
			String sql = "ALTER TABLE [" + tableName + "] ADD COLUMN [" + column + "] TEXT;";
			db.execSQL(sql);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	@Override
	protected final Addressable read(String id) {
		Addressable obj = null;
		// Rows are keyed by the bare id, without the type, not the full id.
		String stored = EntityKey.bareIdOf(id);
		Cursor c = database.query("[" + getName() + "]", null, keyColumn + "=?", new String[] { stored }, null, null, null);
		if (!c.moveToFirst()) {
			c.close();
			return null;
		}
		// The reader sees the first matching row; the cursor is closed on both paths.
		obj = (Addressable) serializer.read(new CursorReader(c));
		c.close();
		return obj;
	}

	@Override
	protected final String write(Addressable obj) {
		SchemaSource ss = new TypedNode(serializer.getType());
		serializer.write(obj, ss);
		ContentValues value = new ContentValues();
		RecordType type = ss.getType();
		String name;
		TypedValue field;
		for (int i = 0; i < type.size(); i++) {
			FieldDef f = type.field(i);
			name = f.name;
			// The key is left out here so the update does not rewrite it; it is added below only
			// when a row must be inserted.
			if (!name.equals(keyColumn)) {
				field = ss.lookup(name);
				// A field that has no value is stored as SQL NULL.
				value.put(new StringBuilder(String.valueOf('[')).append(name).append(']').toString(), field == null ? null : field.getString());
			}
		}
		String id = obj.getKey().getBareId();
		try {
			if (database.update(new StringBuilder(String.valueOf('[')).append(getName()).append(']').toString(), value, new StringBuilder(String.valueOf(keyColumn)).append("=?").toString(),
					new String[] { id }) == 0) {
				value.put(keyColumn, id);
				database.insert(new StringBuilder(String.valueOf('[')).append(getName()).append(']').toString(), null, value);
			}
		} catch (Throwable e) {
			LOG.info("已关闭数据了却又进行存储");
		}
		return null;
	}

	@Override
	public final PageIterator query(String where) {
		PageIterator list;
		try {
			// The where text is added verbatim, so it must be a valid SQL condition. Each result
			// row holds only the key, and CursorList turns it into an object through this
			// repository.
			Cursor c = database.rawQuery("SELECT " + keyColumn + " FROM [" + getName() + "] WHERE " + where, null);
			list = new CursorList(c, this);
		} catch (Throwable e) {
			LOG.info("已关闭数据了却又进行存储");
			list = PageIterator.EmptyPageIterator.empty();
		}
		return list;
	}

	@Override
	public final PageIterator queryAll() {
		CursorList list;
		if ("".length() == 0) {
			Cursor c = database.rawQuery("SELECT " + keyColumn + " FROM [" + getName() + "]", null);
			list = new CursorList(c, this);
		} else {
			Cursor c = database.rawQuery("SELECT " + keyColumn + " FROM [" + getName() + "] WHERE [" + keyColumn + "]>='' AND [" + keyColumn + "]<'" + "\ufffd" + "'", null);
			list = new CursorList(c, this);
		}
		return list;
	}

	public final void switchDatabase(SQLiteDatabase newDb, SQLiteDatabase oldDb) {
		// A store on oldDb stays there: at login AppCore passes the system database, so its tables
		// stay and only the user tables move to the new user database.
		if (database.equals(oldDb))
			return;
		ensureColumns(serializer.getType(), newDb, getName());
		// The columns are checked on the new database before the switch, so later reads and writes
		// find the layout they expect.
		database = newDb;
	}
}
