/*
 * Writes values as ASCII mark chars followed by uppercase hex digits or raw bytes, the form
 * TernStreamReader parses. writeHexInt and writeLong pick the shortest digit count for a number
 * and the mark that announces that count. Strings and meta are a hex length followed by UTF-8
 * bytes, and byte arrays are hex pairs closed by "O\n". Null and zero both come out as the single
 * char 'N'. Dates and doubles are written as strings.
 */
package com.norsato.tern.stream;

import com.norsato.tern.RecordType;
import com.norsato.tern.cache.CacheUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public final class TernStreamWriter implements DataWriter{
	final OutputStream output;
	public TernStreamWriter(OutputStream output){
		super();
		this.output=output;
	}
	@Override
	public final void writeShort(short value) throws IOException {
		// Maps -32768..-1 to 32768..65535, so the value stays positive and takes at most four
		// digits; e.g. -2 becomes 65534, written as 'l' with "FFFE".
		int v = (value<0)?((int)(value+65536)):value;
		writeHexInt(v);
	}
	@Override
	public final void write(int value) throws IOException {
		writeHexInt(value);
	}
	@Override
	public final void write(String text) throws IOException {
		// Null and empty both become 'N', which readString returns as null.
		if(text==null||text.length()==0){
			writeChar('N');
			return;
		}
		// E.g. "abc" is written as 'T', the length digit '3', then the bytes "abc".
		writeChar('T');
		writeUtf8(text);
		return;
	}
	private final void writeUtf8(String text) throws IOException {
		byte[] stream=text.getBytes("utf-8");
		// The length counts UTF-8 bytes, not chars, because readUtf8 reads that many bytes.
		writeHexInt(stream.length);
		writeRaw(stream,0,stream.length);		
	}
	@Override
	public final void writeBytes(byte[] stream, int size) throws IOException	{
		// A null array or size 0 writes 'N', which reads back as null.
		if(stream==null||size==0){
			writeChar('N');
			return;
		}
		int offset=0;
		// Only the first size bytes are written; offset is always 0 here.
		if(offset+size>stream.length){
			throw new IndexOutOfBoundsException("offset over size!");
		}
		writeChar('X');
		offset=0;
		int i=0;
		// each byte as two hex digits, high nibble first
		for(i=offset;i<offset+size;i++){
			// The shift keeps the sign, but toHexDigit masks to the low four bits, so byte -1
			// gives 'F','F'.
			writeByte(toHexDigit((byte)(stream[i]>>4)));
			writeByte(toHexDigit(stream[i]));
		}
		// 'O' opens the closing pair the reader consumes; '\n' as its second char tells the reader
		// that no mark was read ahead.
		writeChar('O');
		writeChar('\n');
	}
	@Override
	public final void writeMeta(RecordType type) throws IOException {
		// 'N' ends the meta list that TernEncoder.commit writes.
		if(type==null){
			writeChar('N');
			return;
		}
		writeChar('M');
		writeUtf8(type.toString());
	}
	private final void writeRaw(byte[] stream,int offset,int size)throws IOException {
		output.write(stream,offset,size);
	}
	private final void writeByte(byte datum)throws IOException {
		output.write(datum);
	}
	private final void writeChar(char datum)throws IOException {
		output.write((byte)datum);
	}
	// writes the value as hex digits, a mark char telling how many follow
	private final void writeHexInt(int value) throws IOException {
		// Zero has no digits; the reader turns 'N' back into 0.
		if(value==0){
			writeChar('N');
			return;
		}
		// Builds all eight digits, most significant first; the branches below write only the
		// trailing digits needed, e.g. 500 is "000001F4" and goes out as 'k' with "1F4".
		byte[] stream=new byte[8];
		for(int i=0;i<8;i++){
			stream[i]=toHexDigit((byte)(value>>>(28-4*i)));
		}
		// Negative ints always take all 8 digits in two's complement, e.g. -1 is 'p' with
		// "FFFFFFFF".
		if(value>=268435456||value<0){
			writeChar('p');
			writeRaw(stream,0,8);
			return;
		}
		if(value>=16777216){
			writeChar('o');
			writeRaw(stream,1,7);
			return;
		}
		if(value>=1048576){
			writeChar('n');
			writeRaw(stream,2,6);
			return;
		}
		if(value>=65536){
			writeChar('m');
			writeRaw(stream,3,5);
			return;
		}
		if(value>=4096){
			writeChar('l');
			writeRaw(stream,4,4);
			return;
		}
		if(value>=256){
			writeChar('k');
			writeRaw(stream,5,3);
			return;
		}
		if(value>=16){
			writeChar('j');
			writeRaw(stream,6,2);
			return;
		}
		// Values 1..15 go out as a single bare digit with no mark; the reader treats a hex-digit
		// mark as the value itself.
		writeRaw(stream,7,1);
	}
	private final static byte toHexDigit(byte datum){
		// Adding 55 maps 10..15 to 'A'..'F', and adding 48 maps 0..9 to '0'..'9'.
		datum&=0xf;
		if(datum>9){
			datum+=55;
		}else{
			datum+=48;
		}
		return datum;
	}
	@Override
	public final void writeDate(Date value) throws IOException {
		if(value==null){
			writeChar('N');
			return;
		}
		write(CacheUtils.formatDate(value));
	}
	@Override
	public final void writeLong(long value) throws IOException {
		// Values within ±Integer.MAX_VALUE use the int form, which readLong passes to readHexInt;
		// Integer.MIN_VALUE falls through to the 16-digit form.
		if(0L==value||(value>0&&value<=Integer.MAX_VALUE)||(value<0&&value>=-Integer.MAX_VALUE)){
			writeHexInt((int)value);
			return;
		}
		byte[] stream=new byte[16];
		for(int i=0;i<16;i++){
			stream[i]=toHexDigit((byte)(value>>>(60-4*i)));
		}
		// Negatives that reach this point take all 16 digits; positives fall through the
		// thresholds 16^15 down to 16^9.
		if(value>=1152921504606846976L||value<0L){
			writeChar('x');
			writeRaw(stream,0,16);
			return;
		}
		if(value>=72057594037927936L){
			writeChar('w');
			writeRaw(stream,1,15);
			return;
		}
		if(value>=4503599627370496L){
			writeChar('v');
			writeRaw(stream,2,14);
			return;
		}
		if(value>=281474976710656L){
			writeChar('u');
			writeRaw(stream,3,13);
			return;
		}
		if(value>=17592186044416L){
			writeChar('t');
			writeRaw(stream,4,12);
			return;
		}
		if(value>=1099511627776L){
			writeChar('s');
			writeRaw(stream,5,11);
			return;
		}
		if(value>=68719476736L){
			writeChar('r');
			writeRaw(stream,6,10);
			return;
		}
		// Everything left here is at least 2^31 and below 16^9, so nine digits suffice; e.g. 2^32
		// is 'q' with "100000000".
		writeChar('q');
		writeRaw(stream,7,9);
	}
	@Override
	public final void writeDouble(double value) throws IOException { // print as string.
		// The Double.toString text goes out as a 'T' string and is parsed back by readDouble.
		write(Double.toString(value));
	}

}
