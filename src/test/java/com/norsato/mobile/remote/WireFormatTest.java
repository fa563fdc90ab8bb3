/*
 * Round-trips data through the tern stream format. A Request is encoded with
 * RemoteClient.REQUEST_MAPPER through TernEncoder into bytes. It is then read back with
 * ObjectDecoder and the RECORD accessor, which returns the decoded SchemaSource so each field can
 * be looked up by name. A second test reads hand-written bytes with TernStreamReader to check that
 * string lengths count characters.
 */
package com.norsato.mobile.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.norsato.tern.AccessorRegistry;
import com.norsato.tern.RecordType;
import com.norsato.tern.SchemaSource;
import com.norsato.tern.ValueAccessor;
import com.norsato.tern.cache.CacheUtils;
import com.norsato.tern.stream.ObjectDecoder;
import com.norsato.tern.stream.TernEncoder;
import com.norsato.tern.stream.TernStreamReader;
import com.norsato.tern.stream.TernStreamWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.junit.Test;

public class WireFormatTest {

    /** Hands back the decoded record as it is (JsonNodeTest reads its parsed objects through it too). */
    public static final ValueAccessor RECORD = new ValueAccessor() {
        // Returning the source itself is what lets callers cast decode's result to SchemaSource.
        public Object read(SchemaSource schemaSource) {
            return schemaSource;
        }

        public void write(Object data, SchemaSource schemaSource) {
        }

        // No RecordType is given; the tests read fields by name only.
        public RecordType getType() {
            return null;
        }
    };

    @Test
    public void requestReadsBackWithTheSameFields() throws Exception {
        Date depart = CacheUtils.parseDate("20261216013000");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TernEncoder encoder = TernEncoder.wrap(new AccessorRegistry());
        encoder.begin(new TernStreamWriter(out));
        // The values cover text with a separator, a space and non-ASCII characters, a Date, an int
        // and a null, each of which must come back unchanged.
        encoder.addObject(new Request(7, "searcCoaches", Param.of("starts", "广州;佛山"), Param.of("dest", "深圳 福田"),
                Param.of("depart", depart), Param.of("page", 2), Param.of("none", null)), RemoteClient.REQUEST_MAPPER);
        encoder.commit();

        ObjectDecoder decoder = new ObjectDecoder(new AccessorRegistry());
        decoder.begin(new TernStreamReader(new ByteArrayInputStream(out.toByteArray())));
        SchemaSource request = (SchemaSource) decoder.decode(RECORD);

        // The request id and method name travel as the fields _id and _method beside the
        // parameters.
        assertEquals(7, request.lookup("_id").getInt());
        assertEquals("searcCoaches", request.lookup("_method").getString());
        assertEquals("广州;佛山", request.lookup("starts").getString());
        assertEquals("深圳 福田", request.lookup("dest").getString());
        assertEquals(depart, request.lookup("depart").getDate());
        assertEquals(2, request.lookup("page").getInt());
        assertEquals(true, request.lookup("none").isNull());
    }

    @Test
    public void valuesAfterUStringsAndByteArraysReadBack() throws Exception {
        // U: a count of characters, then each character in one to three bytes
        TernStreamReader reader = new TernStreamReader(new ByteArrayInputStream("U2a中j1F".getBytes("utf-8")));
        assertEquals("a中", reader.readString());
        assertEquals(31, reader.readInt());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TernEncoder encoder = TernEncoder.wrap(new AccessorRegistry());
        encoder.begin(new TernStreamWriter(out));
        // 0xAB has its high bit set, so it is a negative Java byte; the page parameter after the
        // array shows the reader resumes at the right place.
        encoder.addObject(new Request(8, "upload", Param.of("data", new byte[] { 1, 2, (byte) 0xAB }), Param.of("page", 2)),
                RemoteClient.REQUEST_MAPPER);
        encoder.commit();
        ObjectDecoder decoder = new ObjectDecoder(new AccessorRegistry());
        decoder.begin(new TernStreamReader(new ByteArrayInputStream(out.toByteArray())));
        SchemaSource request = (SchemaSource) decoder.decode(RECORD);
        assertArrayEquals(new byte[] { 1, 2, (byte) 0xAB }, request.lookup("data").getBytes());
        assertEquals(2, request.lookup("page").getInt());
    }
}
