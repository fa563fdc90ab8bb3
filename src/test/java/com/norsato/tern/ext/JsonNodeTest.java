/*
 * Parses JSON text into records read through RECORD. It checks that empty objects, even with a
 * space inside, end at their closing brace so the fields after them still parse. It also checks
 * that whole numbers come back as doubles.
 */
package com.norsato.tern.ext;

import static com.norsato.mobile.remote.WireFormatTest.RECORD;
import static org.junit.Assert.assertEquals;

import com.norsato.tern.SchemaSource;

import java.util.List;

import org.junit.Test;

public class JsonNodeTest {

    @Test
    public void emptyObjectsEndAtTheirBrace() {
        // A lone object, not an array, yields an empty list.
        assertEquals(0, JsonNode.parseList("{}", RECORD).size());
        List list = JsonNode.parseList("[{}, {\"seat\":{ },\"name\":\"王小明\"}]", RECORD);
        assertEquals(2, list.size());
        assertEquals(0, ((SchemaSource) list.get(0)).values().size());
        SchemaSource ticket = (SchemaSource) list.get(1);
        assertEquals(0, ((SchemaSource) ticket.lookup("seat").getObject()).values().size());
        assertEquals("王小明", ticket.lookup("name").getString());
    }

    @Test
    public void wholeNumbersReadAsDoubles() {
        SchemaSource ticket = (SchemaSource) JsonNode.parseList("[{\"price\":75,\"cents\":40000,\"total\":3000000000}]", RECORD).get(0);
        assertEquals(75.0, ticket.lookup("price").getDouble(), 0);
        assertEquals(40000.0, ticket.lookup("cents").getDouble(), 0);
        // 3000000000 is past the int range, yet reads exactly as a double.
        assertEquals(3000000000.0, ticket.lookup("total").getDouble(), 0);
    }
}
