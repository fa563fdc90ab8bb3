/*
 * A fieldless record type: size is zero, field(i) returns null for any index, and it reports array
 * but not base type.
 */
package com.norsato.tern;

final class EmptyRecordType extends RecordType {
    EmptyRecordType(String n) {
        super(n);
    }

    public final FieldDef field(int i) {
        return null;
    }

    public final int size() {
        return 0;
    }

    public final boolean isBaseType() {
        return false;
    }

    public final boolean isArray() {
        return true;
    }
}
