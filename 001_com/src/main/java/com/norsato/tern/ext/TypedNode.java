/*
 * Row values of a given record type; its label is always null, and init only forwards to
 * RowValues.
 */
package com.norsato.tern.ext;

import com.norsato.tern.RecordType;

public final class TypedNode extends RowValues {
    public TypedNode(RecordType type) {
        super(type);
    }
    
    protected final String label = null;
    
    public final void init() {
        super.init();
    }
    
    
}
