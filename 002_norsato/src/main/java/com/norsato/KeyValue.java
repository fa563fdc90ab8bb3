package com.norsato;

/**
 * p is stored but plays no part in equals or toString.
 */
public class KeyValue<K,V> {
	public final K k;
	public final V v;
	public final int p;
	public KeyValue(K key, V value, int prior) {
		this.k = key;
		this.v = value;
		this.p = prior;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this==obj) return true;
		// Equality looks only at the value: the key and prior are ignored.
		if (obj instanceof KeyValue && v.equals(((KeyValue<?,?>)obj).v))
			return true;
		return false;
	}
	
	@Override
	public String toString() {
		return k + "=" + v;
	}
}
