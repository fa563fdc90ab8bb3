/*
 * A keyed record whose named Variant properties follow a Metadata, with a version, a name and
 * child records.
 */
package com.norsato.tern;

import com.norsato.tern.util.Misc;

import java.util.Collection;

public interface Mapped {
	
	public static final UnsupportedOperationException UNSUPPORTED = Misc.UNSUPPORTED;
	
	public Metadata getMetadata();
	
	public String getVersion();
	
	public String getKey();
	
	public Variant get(String name);
	
	public Variant put(String name, Variant value);
	
	public Collection<Variant> properties();
	
	public Mapped createChildMapped(Metadata md);
	
	public String getName();

}
