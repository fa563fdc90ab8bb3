/*
 * Names a value type and keeps the built-in ones in a shared name table. Each constant registers
 * itself in TYPES_BY_NAME as it is built, while constructors called with reg false, as for record
 * types and unknown names parsed from text, stay out of the table. Equality is by name, while
 * isBaseType, isArray and isElementArray test identity against the constants.
 */
package com.norsato.tern;

import java.util.Date;
import java.util.HashMap;

public class DataType {

    /**
     * Filled by the constructor, and RecordType.parse reads it to resolve type names.
     */
    static final HashMap TYPES_BY_NAME;
    public static final DataType NULL;
    public static final DataType BYTE;
    public static final DataType INT16;
    public static final DataType INT32;
    public static final DataType INT64;
    public static final DataType DOUBLE;
    public static final DataType DATE;
    public static final DataType STRING;
    public static final DataType VARIANT;
    public static final DataType OBJECT;
    public static final DataType ARRAY_BYTE;
    public static final DataType ID;
    public static final DataType KEY;
    public static final DataType MAPPED;
    public static final DataType ARRAY;
    public static final DataType ARRAY_INT16;
    public static final DataType ARRAY_INT32;
    public static final DataType ARRAY_INT64;
    public static final DataType ARRAY_STRING;
    public static final DataType ARRAY_DATE;
    public static final DataType ARRAY_ID;
    private final String name;

    static {
        // Must exist before the first constant, since each constructor call puts into it.
        TYPES_BY_NAME = new HashMap();
        NULL = new DataType("null", true);
        BYTE = new DataType("byte", true);
        INT16 = new DataType("int16", true);
        INT32 = new DataType("int32", true);
        INT64 = new DataType("int64", true);
        DOUBLE = new DataType("double", true);
        DATE = new DataType("date", true);
        STRING = new DataType("string", true);
        VARIANT = new DataType("variant", true);
        OBJECT = new DataType("object", true);
        ARRAY_BYTE = new DataType("array.byte", true);
        ID = new DataType("id", true);
        KEY = new DataType("key", true);
        MAPPED = new DataType("mapped", true);
        ARRAY = new DataType("array", true);
        ARRAY_INT16 = new DataType("array.int16", true);
        ARRAY_INT32 = new DataType("array.int32", true);
        ARRAY_INT64 = new DataType("array.int64", true);
        ARRAY_STRING = new DataType("array.string", true);
        ARRAY_DATE = new DataType("array.date", true);
        ARRAY_ID = new DataType("array.id", true);
    }

    DataType(String name, boolean reg) {
        this.name = name;
        if (reg) {
            TYPES_BY_NAME.put(this.name, this);
        }
    }

    public final String getName() {
        return this.name;
    }

    public String toString() {
        return this.name;
    }

    /**
     * Distinct objects with the same name compare equal here, even though isBaseType and the array
     * checks go by identity.
     */
    public boolean equals(Object o) {
        return this == o ? true : o instanceof DataType ? this.name.equals(((DataType) o).name) : false;
    }

    /**
     * Only int16, int32, int64, double, date, string and array.byte are base types. Other
     * built-in and parsed types are not.
     */
    public boolean isBaseType() {
        // Maps each base constant to a Java class and treats a non-null result as base, so another
        // DataType object named "int32" is not base, as matching is by identity.
        Class type = this == INT16 ? Short.TYPE
                : this == INT32 ? Integer.TYPE
                : this == INT64 ? Long.TYPE
                : this == STRING ? String.class
                : this == DATE ? Date.class
                : this == ARRAY_BYTE ? byte[].class
                : this == DOUBLE ? Double.class : null;
        return type != null;
    }

    /**
     * Returns null both for unknown names and for registered types that are not base types.
     */
    public static DataType findBaseType(String name) {
        // For example, "int32" gives INT32, while "byte" gives null because BYTE maps to no class.
        DataType t = (DataType) TYPES_BY_NAME.get(name);
        return (t == null || !t.isBaseType()) ? null : t;
    }

    public boolean isArray() {
        // Covers plain ARRAY and the element arrays, while ARRAY_BYTE is not counted.
        return ARRAY == this || ARRAY_DATE == this || ARRAY_ID == this || ARRAY_INT16 == this || ARRAY_INT32 == this || ARRAY_INT64 == this || ARRAY_STRING == this;
    }

    public final boolean isElementArray() {
        // Same as isArray without plain ARRAY.
        return ARRAY_DATE == this || ARRAY_ID == this || ARRAY_INT16 == this || ARRAY_INT32 == this || ARRAY_INT64 == this || ARRAY_STRING == this;
    }
}
