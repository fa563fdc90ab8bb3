/*
 * Declares a named set of typed values with its record type: register and lookup work by name,
 * values returns them all.
 */
package com.norsato.tern;

import java.util.Collection;

public interface SchemaSource {
    UnsupportedOperationException UNSUPPORTED = com.norsato.tern.cache.CacheUtils.UNSUPPORTED;

    TypedValue register(String name, TypedValue value);

    TypedValue lookup(String name);

    RecordType getType();

    Collection values();
}
