/*
 * Pairs a DataType with a field name. of() hands back one of three shared constants when type and
 * name match one and a new instance otherwise, and the type match is by identity, so only the
 * registered DataType constants can match.
 */
package com.norsato.tern;

import java.util.Comparator;

public final class FieldDef {
    public static final FieldDef NULL_FIELD = new FieldDef(DataType.NULL, null);
    public static final FieldDef INT32_ID_FIELD = new FieldDef(DataType.INT32, "id");
    public static final FieldDef STRING_KEY_FIELD = new FieldDef(DataType.STRING, "key");
    public static final FieldDef STRING_ID_FIELD = new FieldDef(DataType.STRING, "id");
    /**
     * Orders by name ignoring case, and SortedRecordType sorts and searches its fields with this
     * order.
     */
    public static final Comparator BY_NAME = new FieldNameComparator();
    public final DataType type;
    public final String name;

    public static FieldDef of(DataType type, String name) {
        if (INT32_ID_FIELD.type == type && INT32_ID_FIELD.name.equals(name)) {
            return INT32_ID_FIELD;
        }
        if (STRING_ID_FIELD.type == type && STRING_ID_FIELD.name.equals(name)) {
            return STRING_ID_FIELD;
        }
        if (STRING_KEY_FIELD.type == type && STRING_KEY_FIELD.name.equals(name)) {
            return STRING_KEY_FIELD;
        }
        return new FieldDef(type, name);
    }

    private FieldDef(DataType type, String name) {
        this.type = type;
        this.name = name;
    }

    public final DataType getType() {
        return this.type;
    }

    public final String getName() {
        return this.name;
    }

    public final String toString() {
        // Prints type then name, e.g. "int32 id".
        return new StringBuilder(String.valueOf(this.type.toString())).append(' ').append(this.name).toString();
    }

    public final boolean equals(Object o) {
        boolean equal = true;
        if (this == o) {
            return true;
        }
        if (o instanceof FieldDef) {
            FieldDef od = (FieldDef) o;
            // Types compare by reference, so fields whose types are distinct objects with the same
            // name are unequal.
            if (this.type != od.type || !this.name.equals(od.name)) {
                equal = false;
            }
            return equal;
        }
        return false;
    }
}
