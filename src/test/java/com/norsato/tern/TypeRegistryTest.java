/*
 * A type whose name is already taken by a different field layout is registered under that name
 * with .1 appended. Registering the same layout again returns that instance instead of adding a
 * third type.
 */
package com.norsato.tern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TypeRegistryTest {

    @Test
    public void equalTypeUnderSuffixedNameIsReused() {
        TypeRegistry types = new TypeRegistry();
        types.register(RecordType.of("Order", FieldDef.STRING_ID_FIELD));
        RecordType named = types.register(RecordType.parse("Order{string name;string id;}"));
        assertEquals("Order.1", named.getName());

        assertSame(named, types.register(RecordType.parse("Order{string name;string id;}")));
        assertEquals(2, types.values().size());
    }
}
