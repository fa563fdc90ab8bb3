/*
 * Describes a named record type as an indexed list of Metaitems. ByArray keeps the given order and
 * is what parse returns. BySortArray sorts the items by name, ignoring case, and finds them by
 * binary search; valueOf builds it. Equality compares names alone.
 */
package com.norsato.tern;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class Metadata extends Metatype {
	
	/**
	 * Has no items and reports itself as an array type.
	 */
	public static final Metadata ARRAY = new Metadata(Metatype.ARRAY.getName()){

		public Metaitem get(int index) {
			return null;
		}

		public int size() {
			return 0;
		}

		public boolean isBaseType() {
			return false;
		}

		public boolean isArray() {
			return true;
		}

		public boolean isNull() {
			return false;
		}};
		
	/**
	 * Uses the simple class name, so same-named classes from different packages give equal
	 * Metadata.
	 */
	protected Metadata(Class<?> clazz){
		this(clazz.getSimpleName());
	}

	protected Metadata(String _name) {
		super(_name, false);
	}

	public Metaitem key() {
		return Metaitem.ID_STRING;
	}

	public abstract int size();

	public abstract Metaitem get(int index);

	public Metaitem get(final String name) {
		final int idx = find(name);
		return -1 == idx ? null : get(idx);
	}

	/**
	 * A linear, case-sensitive scan from the end; among duplicate names the last one wins.
	 */
	public int find(final String name) {
		for (int i = size() - 1; i >= 0; i--) {
			if (get(i).name.equals(name))
				return i;
		}
		return -1;
	}

	/**
	 * Items are not compared, so two definitions with the same name are equal.
	 */
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		else if (Metadata.class.isInstance(obj))
			return getName().equals(((Metadata) obj).getName());
		else
			return false;
	}

	public Metaitem[] toArray() {
		final Metaitem[] array = new Metaitem[size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = get(i);
		}
		return array;
	}

	public String toString() {
		return toString(new StringBuilder(size() * 16 + 16)).toString();
	}

	/**
	 * Output takes the form Name{type item;type item;}, each type written by its getName.
	 */
	public StringBuilder toString(StringBuilder sb) {
		sb.append(getName());
		sb.append('{');
		for (int i = 0; i < size(); i++) {
			final Metaitem item = get(i);
			sb.append(item.getType().getName());
			sb.append(' ');
			sb.append(item.getName());
			sb.append(';');
		}
		sb.append('}');
		return sb;
	}

	/**
	 * Arrays.sort reorders the caller's array in place.
	 */
	public static Metadata valueOf(Class<?> clazz, Metaitem... metaitems){
		return new BySortArray(clazz, metaitems);
	}
	
	public static Metadata valueOf(String name, Metaitem... metaitems) {
		return new BySortArray(name, metaitems);
	}

	public static Metadata parse(final String describe) {
		int next = 0, idx = 0;
		// ---- 取得对象名字 --
		char ch = describe.charAt(idx);
		while (idx < describe.length()) {
			ch = describe.charAt(idx);
			if (' ' != ch && '\t' != ch)
				break;
			idx++;
		}
		next = describe.indexOf('{', idx);
		if (-1 == next)
			throw new IllegalArgumentException("bad format 2.");
		int end = next - 1;
		// Trailing blanks are trimmed, so "  User  {" yields the name "User".
		while (end > idx) {
			ch = describe.charAt(end);
			if (' ' != ch && '\t' != ch && '\r' != ch && '\n' != ch)
				break;
			end--;
		}
		final String name = describe.substring(idx, end + 1);
		// ---- 跳过紧跟在name后面的标记 {  ---
		idx = next + 1;
		final ArrayList<Metaitem> items = new ArrayList<Metaitem>();
		do {
			// Line breaks between items count as blanks, so a description may take one item a line.
			while (idx < describe.length() && ((' ' == (ch = describe.charAt(idx))) || '\t' == ch || '\r' == ch || '\n' == ch))
				idx++;
			if ('/' == ch && idx + 1 < describe.length() && '/' == describe.charAt(idx + 1)) {
				// A // comment must end with a newline; otherwise parsing throws.
				idx = describe.indexOf('\n', idx + 1);
				if (-1 == idx)
					throw new IllegalArgumentException("bad format(notfind char '\\n')");
				idx += 1;
				while (idx < describe.length() && ((' ' == (ch = describe.charAt(idx))) || '\t' == ch || '\r' == ch || '\n' == ch))
					idx++;
			}
			if ('/' == ch && idx + 1 < describe.length() && '*' == describe.charAt(idx + 1)) {
				do {
					// Searches for a '/' preceded by '*', which closes the block comment.
					idx = describe.indexOf('/', idx + 1);
					if (-1 == idx)
						throw new IllegalArgumentException("bad format('' expected)");
				} while ('*' != describe.charAt(idx - 1));
				idx += 1;
				while (idx < describe.length() && ((' ' == (ch = describe.charAt(idx))) || '\t' == ch || '\r' == ch || '\n' == ch))
					idx++;
			}
			// Anything after the closing brace is ignored.
			if ('}' == ch)
				break;
			// ----- 取元项类型名 ---
			for (next = idx + 1; next < describe.length(); next++) {
				ch = describe.charAt(next);
				if (' ' == ch || '\t' == ch)
					break;
			}
			final String typeName = describe.substring(idx, next);
			if (typeName.length() == 0)
				throw new IllegalArgumentException("bad format(type name expected)");
			final Metatype type = Metatype.valueOf(typeName);
			// ----- 取元项名字 ------
			for (idx = next + 1; idx < describe.length(); idx++) {
				ch = describe.charAt(idx);
				if (' ' != ch && '\t' != ch)
					break;
			}
			next = describe.indexOf(';', idx);
			if (-1 == next)
				throw new IllegalArgumentException(("bad format(';' expected) at " + idx));
			// Trailing blanks before ';' are dropped, so "A  x ;" gives type A and item name x.
			for (end = next - 1; end >= idx; end--) {
				ch = describe.charAt(end);
				if (' ' != ch && '\t' != ch)
					break;
			}
			final Metaitem item = Metaitem.valueOf(type, describe.substring(idx, end + 1));
			items.add(item);
			idx = next + 1;
		} while (idx < describe.length());

		return new ByArray(name, items.toArray(new Metaitem[items.size()]));
	}

	/**
	 * Declared as Metatype, but the result is the Metadata built by parse.
	 */
	public static Metatype valueOf(String s) {
		return parse(s);
	}

	static class ByArray extends Metadata {

		final Metaitem[] m_Items;

		ByArray(String name, Metaitem[] array) {
			super(name);
			m_Items = array;
		}
		
		ByArray(Class<?> clazz, Metaitem[] array) {
			super(clazz);
			m_Items = array;
		}

		public Metaitem get(int index) {
			return m_Items[index];
		}

		public int size() {
			return m_Items.length;
		}

	}

	/**
	 * Binary search needs the items ordered by the same case-insensitive rule, so find("ID")
	 * matches "id" here but not in ByArray.
	 */
	static class BySortArray extends Metadata {

		final Metaitem[] m_Items;

		BySortArray(String name, Metaitem[] array) {
			super(name);
			m_Items = array;
			Arrays.sort(m_Items, Metaitem.COMP_NAME);
		}
		
		BySortArray(Class<?> clazz, Metaitem[] array) {
			super(clazz);
			m_Items = array;
			Arrays.sort(m_Items, Metaitem.COMP_NAME);
		}

		public int find(final String name) {
			int low = 0, high = size() - 1;
			while (low <= high) {
				final int mid = (low + high) >> 1;
				int cmp = get(mid).name.compareToIgnoreCase(name);
				if (cmp < 0) {
					low = mid + 1;
				} else if (cmp > 0) {
					high = mid - 1;
				} else
					return mid; // key found
			}
			return -1;
		}

		public Metaitem get(final int index) {
			return m_Items[index];
		}

		public int size() {
			return m_Items.length;
		}

	}

}
