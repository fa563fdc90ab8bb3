package com.norsato.tern;

import java.util.Comparator;

/**
 * A typed, named field of a Metadata. The shared id and key constants are reused by valueOf, so
 * identical definitions can be the same instance.
 */
public class Metaitem {

	public final static Metaitem NONE = new Metaitem(Metatype.NULL, null);
	
	public final static Metaitem ID = new Metaitem(Metatype.INT32, "id");

	public final static Metaitem KEY = new Metaitem(Metatype.STRING, "key");
	
	public final static Metaitem ID_STRING = new Metaitem(Metatype.STRING, "id");

	/**
	 * Ignores case; BySortArray sorts and searches by this order.
	 */
	public static final Comparator<Metaitem> COMP_NAME = new Comparator<Metaitem>() {
		public int compare(Metaitem lhs, Metaitem rhs) {
			return lhs.name.compareToIgnoreCase(rhs.name);
		}
	};
	
	public final Metatype type;
	
	public final String name;
	
	/**
	 * Returns a shared constant for a string "id", an int32 "id" or a string "key"; any other pair
	 * gets a new item.
	 */
	public static Metaitem valueOf(Metatype type, String name){
		if(Metaitem.ID.type == type && Metaitem.ID.name.equals(name))
			return Metaitem.ID;
		else if(Metaitem.ID_STRING.type==type && Metaitem.ID_STRING.name.equals(name))
			return Metaitem.ID_STRING;
		else if(Metaitem.KEY.type == type && Metaitem.KEY.name.equals(name))
			return Metaitem.KEY;
		else
			return new Metaitem(type, name);
	}

	private Metaitem(Metatype type, String name) {
		this.type = type;
		this.name = name;
	}
	
	public final Metatype getType() {
		return type;
	}

	public final String getName() {
		return name;
	}
	
	public String toString() {
		return new StringBuilder(String.valueOf(type.toString())).append(' ').append(name).toString();
	}

	/**
	 * Types match by identity and names by exact, case-sensitive equals, unlike COMP_NAME.
	 */
	public boolean equals(Object obj) {
		if(this == obj) return true;
		else if(obj instanceof Metaitem) {
			final Metaitem other = (Metaitem)obj;
			if(this.getType() == other.getType() && name.equals(other.getName())) return true;
			else return false;
		}else return false;
	}

}
