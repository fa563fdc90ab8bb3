/*
 * Pairs a name with an int id; findById scans the array in order, skipping null slots, and returns
 * the first match or null.
 */
package com.norsato.tern;

public class NameItem {
	public final String name;
	public final int id;
	
	public NameItem(String name, int id) {
		this.name = name;
		this.id = id;
	}
	
	public static NameItem findById(int id, NameItem[] items) {
		if (items==null) return null;
		for (NameItem item : items) {
			if (item!=null && item.id==id) {
				return item;
			}
		}
		return null;
	}
}
