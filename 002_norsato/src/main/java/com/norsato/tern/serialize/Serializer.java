/*
 * Output side of the format: one write per primitive, string, date, byte range, stream and
 * metadata, each able to fail with IOException. SerializeMapped writes values through the scalar
 * overloads, and Packer writes the metadata header, ending it with write((Metadata) null).
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Null values reach write(byte[], int, int) as a null array with zero length, so implementations
 * must accept that form.
 */
public interface Serializer {

	/**
	 * 写出字节。
	 * 
	 * @param value
	 * @exception IOException
	 */
	void write(byte value) throws IOException;

	/**
	 * 写出16位的值。
	 * 
	 * @param value
	 * @exception IOException
	 */
	void write(short value) throws IOException;

	/**
	 * 写出32位的值。
	 * 
	 * @param value
	 * @exception IOException
	 */
	void write(int value) throws IOException;

	/**
	 * 写出64位的值。
	 * 
	 * @param value
	 * @exception IOException
	 */
	void write(long value) throws IOException;

	/**
	 * 写出64位的值。
	 * 
	 * @param value
	 * @exception IOException
	 */
	void write(double value) throws IOException;

	/**
	 * 写出字符串对象。
	 * 
	 * @param value
	 * @exception IOException
	 */
	void write(String value) throws IOException;

	/**
	 * 写出日期对象。
	 * 
	 * @param date
	 * @exception IOException
	 */
	void write(Date date) throws IOException;

	/**
	 * 写出字节数组数据。
	 * 
	 * @param value
	 * @exception IOException
	 */
	void write(byte[] value, int offset, int len) throws IOException;

	/**
	 * 写出数据流。
	 * 
	 * @param is
	 * @exception IOException
	 */
	void write(InputStream is) throws IOException;

	/**
	 * 写出模板数据信息。
	 * 
	 * @param metadata
	 * @exception IOException
	 */
	void write(Metadata metadata) throws IOException;
}
