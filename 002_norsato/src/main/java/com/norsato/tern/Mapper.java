/*
 * Converts objects to and from Mapped records of one Metadata.
 */
package com.norsato.tern;

//持久到对象或对象到持久
public interface Mapper<E> {
	
	public void toMapped(final E object, final Mapped mapped);
	
	public E fromMapped(final Mapped mapped);
	
	//独立操作所需的元数据
	public Metadata getMetadata();
	
}
