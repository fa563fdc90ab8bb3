/*
 * Holds a record's values in a list parallel to the fields of its RecordType descriptor, or as an
 * open list of elements when the descriptor is an array. register converts and stores values by
 * field name or appends array elements, and it adds a field on the fly when the descriptor is a
 * SchemaType. lookup reads values back by name. Subclasses react to nested schema values through
 * linkDescriptor.
 */
package com.norsato.tern.ext;

import com.norsato.tern.DataType;
import com.norsato.tern.FieldDef;
import com.norsato.tern.RecordType;
import com.norsato.tern.SchemaSource;
import com.norsato.tern.TypedValue;
import com.norsato.tern.exception.TernFormatException;

import java.util.ArrayList;
import java.util.Collection;

public abstract class RowValues implements SchemaSource {

    protected RowValues(final RecordType descriptor) {
        this.descriptor = descriptor;
        // Sized to the field count; init then fills the list with one null per field.
        this.values = new ArrayList(descriptor.size());
        init();
    }

    /**
     * 建立必要的其它关联
     */
    protected void linkDescriptor(RecordType descriptor) {
    }

    protected final boolean isArray() {
        return this.descriptor.isArray();
    }

    /**
     * 初始化值
     */
    protected void init() {
        if (values.size() > 0) {
            // When the list already has the descriptor's length, the entries are nulled in place;
            // otherwise the list is rebuilt.
            if (descriptor.size() == values.size()) {
                for (int i = values.size() - 1; i >= 0; i--) {
                    values.set(i, null);
                }
                return;
            } else {
                values.clear();
            }
        }
        int ll = descriptor.size();
        if (ll > 0) {
            values.ensureCapacity(ll);
            for (; ll > 0; --ll) {
                values.add(null);
            }
            values.trimToSize();
        }
    }

    @Override
    public final RecordType getType() {
        return descriptor;
    }

    @Override
    public final TypedValue lookup(final String prop) {
        final int index = this.descriptor.indexOfField(prop);
        // An unknown name gives TypedValue.NULL, but a declared field that was never registered
        // gives plain null from the initial fill.
        return index < 0 ? TypedValue.NULL : (TypedValue) values.get(index);
    }

    @Override
    public TypedValue register(String prop, final TypedValue value) {
        int index;
        TypedValue oldValue = null;
        if (this.descriptor.isArray()) {
            // Array elements are positional, so supplying a name is an error.
            if (prop != null) {
                throw new IllegalArgumentException("\u7f6e\u5165\u6570\u636e\u9879\u4e0d\u5e94\u8be5\u6307\u5b9a\u540d\u79f0\uff1a" + prop);
            }
            // The new element's index is the old size; the NULL placeholder is overwritten below.
            index = values.size();
            values.add(TypedValue.NULL);
        } else {
            index = this.descriptor.indexOfField(prop);
            if (index < 0) {
                // Only a SchemaType can grow; any other descriptor rejects unknown names.
                if (!(this.descriptor instanceof SchemaType)) {
                    throw new TernFormatException("\u6ca1\u6709\u5c5e\u6027\u9879\uff1a" + prop);
                }
                // 动态扩展新属性
                final SchemaType ent = (SchemaType) this.descriptor;
                final DataType type = value.getType();
                // A mapped value's new field takes the nested source's record type; any other
                // value uses its own data type.
                index = ent.addField(FieldDef.of((DataType.MAPPED == type) ? ((SchemaSource) value.getObject()).getType() : type, prop));
                // Inserts at the index addField returned, keeping values aligned with the fields.
                values.add(index, null);
            } else {
                // Only replacing an existing named field returns a previous value; appends and new
                // fields return null.
                oldValue = (TypedValue) values.get(index);
            }
        }
        // Null, base-type and element-array values are converted when the field's type differs.
        // Any other value must wrap a SchemaSource; it is stored unconverted and passed to
        // linkDescriptor.
        if (value.isNull() || value.isBaseType() || value.isElementArray()) {
            final FieldDef fd = descriptor.field(index);
            TypedValue myNewValue = value;
            // Without a field definition (fd null) the value is stored as given.
            if (fd != null && !fd.getType().equals(value.getType())) {
                myNewValue = value.convertTo(fd.getType());
            }
            values.set(index, myNewValue);
        } else {
            final Object o = value.getObject();
            if (o instanceof SchemaSource) {
                final SchemaSource schemaSource = (SchemaSource) o;
                values.set(index, value);
                // The nested source's type goes to linkDescriptor, which does nothing in this
                // class.
                linkDescriptor(schemaSource.getType());
            } else {
                throw new IllegalArgumentException(descriptor.getName() + ((prop == null) ? ("[" + index + "]") : ("." + prop)) + " \u4e0d\u652f\u6301\u7684\u7f6e\u5165\u7c7b\u578b\uff1a" + o.getClass().toString());
            }
        }
        return oldValue;
    }

    @Override
    public final Collection values() {
        return this.values;
    }

/* ---------------------------------------------------------------- */

    protected final RecordType descriptor;
    protected final ArrayList values;

}
