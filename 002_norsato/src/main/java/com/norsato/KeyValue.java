package com.norsato;

/**
 * prior is stored but plays no part in equals or toString.
 */
public class KeyValue<K,V> {
	public final K key;
	public final V value;
	public final int prior;
	public KeyValue(K key, V value, int prior) {
		this.key = key;
		this.value = value;
		this.prior = prior;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this==obj) return true;
		// Equality looks only at the value: the key and prior are ignored.
		if (obj instanceof KeyValue && value.equals(((KeyValue<?,?>)obj).value))
			return true;
		return false;
	}
	
	@Override
	public String toString() {
		return key + "=" + value;
	}
}
