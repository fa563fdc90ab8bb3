/*
 * Sink for serialized values; ObjectRecord writes type names and the "*" marker through
 * write(String), and a null value as writeBytes(null, 0).
 */
package com.norsato.tern.stream;

import com.norsato.tern.RecordType;

import java.io.IOException;
import java.util.Date;

/**
 * 序列化的输出器。
 */
public interface DataWriter {

    void writeMeta(RecordType type) throws IOException;

    void writeDate(Date value) throws IOException;

    void writeShort(short value) throws IOException;

    /**
     * count is the number of bytes taken from bytes.
     */
    void writeBytes(byte[] bytes, int count) throws IOException;

    void writeDouble(double value) throws IOException;

    void writeLong(long value) throws IOException;

    /**
     * Also carries array and element counts.
     */
    void write(int value) throws IOException;

    void write(String value) throws IOException;
}
