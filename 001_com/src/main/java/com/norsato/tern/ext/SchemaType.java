/*
 * Record type whose fields form an ordered list. addField appends a definition, rejecting a name
 * that indexOfField already finds, and returns its index. setField replaces a definition by index,
 * while field and size read the list.
 */
package com.norsato.tern.ext;

import com.norsato.tern.FieldDef;
import com.norsato.tern.RecordType;

import java.util.ArrayList;
import java.util.List;

public final class SchemaType extends RecordType {

    public SchemaType(Class valueClass) {
        super(valueClass);
    }

    public SchemaType(String name) {
        super(name);
    }

    final List fields = new ArrayList();
    
    public final FieldDef field(int index) {
        return (FieldDef)fields.get(index);
    }

    public final int size() {
        return fields.size();
    }
    
    public final int addField(FieldDef fieldDef) {
        if (indexOfField(fieldDef.name) >= 0) throw new IllegalArgumentException("已有同名的元数据项："+fieldDef.name);
        
        final int idx = fields.size();
        fields.add(fieldDef);
        return idx;
    }
    
    public final void setField(int idx, FieldDef f) {
        fields.set(idx, f);
    }
}
