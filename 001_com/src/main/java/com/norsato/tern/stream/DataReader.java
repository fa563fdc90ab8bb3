/*
 * Source of typed values for decoding; ObjectDecoder.begin calls readMeta until it returns null,
 * then readString for the root type name.
 */
package com.norsato.tern.stream;

import com.norsato.tern.RecordType;

import java.io.IOException;
import java.util.Date;

public interface DataReader {

    short readShort() throws IOException;

    int readInt() throws IOException;

    /**
     * A null result ends the list of type definitions.
     */
    RecordType readMeta() throws IOException;

    Date readDate() throws IOException;

    long readLong() throws IOException;

    byte[] readBytes() throws IOException;

    double readDouble() throws IOException;

    String readString() throws IOException;
}
