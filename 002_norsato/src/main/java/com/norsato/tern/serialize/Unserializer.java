/*
 * Reads the primitive values, strings, dates, byte arrays, streams and type metadata that Unpacker
 * pulls from a stream; readMetadata returns null once the metadata table ends.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public interface Unserializer {
	byte read() throws IOException;

	short readInt16() throws IOException;

	int readInt32() throws IOException;

	long readInt64() throws IOException;

	double readDouble() throws IOException;

	String readString() throws IOException;

	Date readDate() throws IOException;

	byte[] readBytes() throws IOException;

	InputStream readStream() throws IOException;

	/**
	 * 读取元数据。null表示元数据读取结束。
	 */
	Metadata readMetadata() throws IOException;
}
