/*
 * Reads and writes an object through a SchemaSource, described by a record type.
 */
package com.norsato.tern;

public interface ValueAccessor {
    Object read(SchemaSource schemaSource);

    void write(Object data, SchemaSource schemaSource);

    RecordType getType();
}
