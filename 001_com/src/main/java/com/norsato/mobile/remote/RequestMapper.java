/*
 * Encodes a Request as a record: the id and method go under _id and _method, then each parameter
 * under its own name. Decoding is not supported, so read returns null.
 */
package com.norsato.mobile.remote;

import com.norsato.tern.RecordType;
import com.norsato.tern.SchemaSource;
import com.norsato.tern.TypedValue;
import com.norsato.tern.ValueAccessor;

final class RequestMapper implements ValueAccessor {
    @Override
    public final RecordType getType() {
        return null;
    }

    @Override
    public final Object read(SchemaSource schema) {
        return null;
    }

    @Override
    public final void write(Object object, SchemaSource schema) {
        Request request = (Request) object;
        schema.register("_id", TypedValue.ofInt(request.id));
        schema.register("_method", TypedValue.ofString(request.method));
        // Parameters are registered in array order. Unlike the typed id and method, each value is
        // wrapped with the general TypedValue constructor.
        for (int i = 0; i < request.params.length; i++) {
            Param p = request.params[i];
            schema.register(p.name, new TypedValue(p.value));
        }
    }
}
