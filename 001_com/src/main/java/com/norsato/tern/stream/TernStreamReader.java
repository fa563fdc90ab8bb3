/*
 * Parses the stream that TernStreamWriter produces, where each value starts with a one-char mark.
 * The mark field holds a mark that was read ahead but not yet consumed, with 0 meaning none.
 * fillMark fills it, and each read method dispatches on it and resets it to 0, so a mark a method
 * leaves unused (as in readMeta) is seen by the next call. Ints and longs are uppercase hex digits
 * whose count the mark gives, strings are length-prefixed UTF-8 or char-counted, bytes are hex
 * pairs, and doubles and dates travel as strings.
 */
package com.norsato.tern.stream;

import com.norsato.tern.RecordType;
import com.norsato.tern.cache.CacheUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public final class TernStreamReader implements DataReader{
	final InputStream input;
	/**
	 * Pending mark char, 0 when none is held; once the stream ends it holds -1, which later calls
	 * see without reading again.
	 */
	int mark;
	/**
	 * Scratch space for the digits of one number; 16 bytes fit the longest form, an 'x' long.
	 */
	final byte[] hexBuffer;
	public TernStreamReader(InputStream input){ 
		super();
		this.input=input;
		hexBuffer=new byte[16];
	}
	@Override
	public final byte[] readBytes() throws IOException{
		fillMark();
		// 'N' is a null array; TernStreamWriter also writes an empty array as 'N', so it reads
		// back as null.
		if('N'==mark){
			mark=0;
			return null;
		}
		if('X'!=mark){
			throw new IOException("Not bytes format!this mark char is "+(char)mark);
		}
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		while(true){
			// Reads two chars at a time, and a pair starting with 'O' ends the data; e.g. "1F"
			// gives 31 and "FF" gives 255, stored as byte -1.
			readFully(hexBuffer,2);
			if('O'==hexBuffer[0]){
				break;
			}
			bos.write((byte)((hexValue(hexBuffer[0])<<4)|hexValue(hexBuffer[1])));
		}
		mark=0;
		// the char read after the end mark is kept as the next mark, unless it is the '\n' that
		// ends a byte array
		mark=('\n'==hexBuffer[1])?0:hexBuffer[1];
		return bos.toByteArray();
	}
	@Override
	public final short readShort() throws IOException {
		// The writer sends a negative short as value+65536, so the cast restores it: 'l' with
		// "FFFF" reads as 65535 and becomes -1.
		return (short)readHexInt();
	}
	@Override
	public final int readInt() throws IOException {
		return readHexInt();
	}
	@Override
	public final String readString() throws IOException {
		String result=null;
		fillMark();
		// 'N' gives null, 'T' a length-prefixed UTF-8 string and 'U' a char-counted string.
		if('N'==mark){
			mark=0;
			return result;
		}
		if('T'==mark){
			mark=0;
			return readUtf8();
		}
		if('U'==mark){
			mark=0;
			int count=readHexInt();
			StringBuilder buffer=new StringBuilder();
			// decode count chars of 1 to 3 bytes each
			for(int i=0;i<count;i++){
				byte form=readRawByte();
				// The lead byte sets the length: high bit clear is one byte, high nibble 0xE is
				// three, and anything else is two.
				int size=((form&0x80)==0)?1:((0xe0==(form&0xf0))?3:2);
				if(1==size){
					buffer.append((char)form);
				}else if(2==size){
					// E.g. 0xC3 0xA9 gives (0x03<<6)|0x29 = 233, 'é'.
					buffer.append((char)(((form&0x3f)<<6)|((readRawByte())&0x3f)));
				}else if(3==size){
					buffer.append((char)(((form&0x1f)<<12)|((readRawByte()&0x3f)<<6)|(readRawByte()&0x3f)));
				}
			}
			mark = 0;
			return buffer.toString();
		}
		// Any other mark, bare digits included, is parsed as a hex int and returned as decimal
		// text; e.g. 'k' with "1F4" gives "500".
		return String.valueOf(readHexInt());
	}
	private String readUtf8()throws IOException {
		// The length is a hex int ahead of the bytes; an 'N' here means 0 and gives an empty
		// string.
		int size=readHexInt();
		if(size<0){
			throw new IOException("Invalid length of string!");
		}
		byte[] stream=readBlock(size);
		mark=0;
		return new String(stream,0,stream.length,"utf-8");
	}
	// reads size bytes in chunks, so memory grows only with the data actually present
	private final byte[] readBlock(int size) throws IOException {
		// The buffer is capped at 8192 bytes, so a large declared length is not allocated up
		// front; size 0 skips the loop and gives an empty array.
		byte[] chunk=new byte[Math.min(size,8192)];
		ByteArrayOutputStream bos=new ByteArrayOutputStream(chunk.length);
		while(size>0){
			int len=Math.min(size,chunk.length);
			readFully(chunk,len);
			bos.write(chunk,0,len);
			size-=len;
		}
		return bos.toByteArray();
	}
	@Override
	public final RecordType readMeta() throws IOException{
		fillMark();
		// 'N' is the writer's end of the meta list.
		if('N'==mark){
			mark=0;
			return null;
		}
		// Any other mark is left pending, so the caller gets null and the next read starts from
		// that mark.
		if('M'!=mark){
			return null;
		}
		mark=0;
		// The meta body is a hex length and then UTF-8 bytes, as TernStreamWriter.writeMeta emits
		// it.
		return RecordType.parse(readUtf8());
	}
	/**
	 * Loops because InputStream.read may return fewer bytes than asked for; a return of 0 or -1
	 * before size bytes have arrived throws.
	 */
	private final void readFully(byte[] stream,int size) throws IOException {
		int off=0;
		while(size>0){
			int len=input.read(stream,off,size);
			if(len<=0){
				throw new IOException("unexpected EOF!");
			}else{
				off+=len;
				size-=len;
			}
		}
	}
	private final byte readRawByte()throws IOException {
		int datum=input.read();
		if(-1==datum){
			throw new IOException("unexpected EOF!");
		}
		return (byte)datum;
	}
	// skips chars until a known mark char or the end of the stream
	private void fillMark() throws IOException {
		// A pending mark is never replaced, so a lookahead survives between calls.
		if(mark!=0){
			return;
		}
		int error=0;
		while(true){
			mark=input.read();
			// At the end of the stream, mark is left as -1 for the caller's own checks.
			if(!(-1!=mark)){
				return;
			}
			if(
				(mark>='0'&&mark<='9')||
				(mark>='A'&&mark<='F')||
				(mark>='i'&&mark<='x')||
				('X'==mark)||
				('N'==mark)||
				('T'==mark)||
				('U'==mark)||
				('P'==mark)||
				('M'==mark)
			){
				return;
			}
			// The 2049th skipped char throws, which bounds how much unrecognised input is passed
			// over before a mark.
			if((++error)>2*1024){
				throw new IOException("Too much invalid chars!");
			}
		}
	}
	/**
	 * Uppercase only: 'A'..'F' map to 10..15, and anything below 'A' is treated as a decimal
	 * digit.
	 */
	private static int hexValue(byte b){
		return ((b>='A'))?(b+10-'A'):(b-'0');
	}
	private int readHexInt() throws IOException {
		int result=0;
		fillMark();
		// A bare hex digit is its own value, 0..15; the writer uses this form for 1..15, with no
		// mark.
		if((mark>='0'&&mark<='9')||(mark>='A'&&mark<='F')){
			result=hexValue((byte)mark);
		}else if('i'==mark){
			readFully(hexBuffer,1);
			result=hexValue(hexBuffer[0]);
		}else if('j'==mark){
			readFully(hexBuffer,2);
			result=(hexValue(hexBuffer[0])<<4)|hexValue(hexBuffer[1]);
		}else if('k'==mark){
			readFully(hexBuffer,3);
			result=(hexValue(hexBuffer[0])<<8)|(hexValue(hexBuffer[1])<<4)|hexValue(hexBuffer[2]);
		}else if('l'==mark){
			readFully(hexBuffer,4);
			result=(hexValue(hexBuffer[0])<<12)
				|(hexValue(hexBuffer[1])<<8)
				|(hexValue(hexBuffer[2])<<4)
				|(hexValue(hexBuffer[3]));
		}else if('m'==mark){
			readFully(hexBuffer,5);
			result=(hexValue(hexBuffer[0])<<16)
				|(hexValue(hexBuffer[1])<<12)
				|(hexValue(hexBuffer[2])<<8)
				|(hexValue(hexBuffer[3])<<4)
				|(hexValue(hexBuffer[4]));
		}else if('n'==mark){
			readFully(hexBuffer,6);
			result=(hexValue(hexBuffer[0])<<20)
				|(hexValue(hexBuffer[1])<<16)
				|(hexValue(hexBuffer[2])<<12)
				|(hexValue(hexBuffer[3])<<8)
				|(hexValue(hexBuffer[4])<<4)
				|(hexValue(hexBuffer[5]));
		}else if('o'==mark){
			readFully(hexBuffer,7);
			result=(hexValue(hexBuffer[0])<<24)
				|(hexValue(hexBuffer[1])<<20)
				|(hexValue(hexBuffer[2])<<16)
				|(hexValue(hexBuffer[3])<<12)
				|(hexValue(hexBuffer[4])<<8)
				|(hexValue(hexBuffer[5])<<4)
				|(hexValue(hexBuffer[6]));
		}else if('p'==mark){
			readFully(hexBuffer,8);
			result=(hexValue(hexBuffer[0])<<28)
				|(hexValue(hexBuffer[1])<<24)
				|(hexValue(hexBuffer[2])<<20)
				|(hexValue(hexBuffer[3])<<16)
				|(hexValue(hexBuffer[4])<<12)
				|(hexValue(hexBuffer[5])<<8)
				|(hexValue(hexBuffer[6])<<4)
				|(hexValue(hexBuffer[7]));
		}else if('N'==mark){
		}else{
			throw new IOException("Invalid format of HEX stream!");
		}
		// Reached for digits, 'i'..'p' and 'N' (value 0); clearing mark consumes it.
		mark=0;
		return result;
	}
	@Override
	public final Date readDate() throws IOException {
		String value=readString();
		// The date travels as a string; an 'N' passes null to CacheUtils.parseDate.
		return CacheUtils.parseDate(value);
	}
	@Override
	public final double readDouble() throws IOException {
		double result=0;
		try{
			// Double.parseDouble throws NullPointerException on null, so an 'N' string yields 0.0;
			// other unparsable text throws NumberFormatException to the caller.
			result=Double.parseDouble(readString());
		}catch(NullPointerException e){
		}
		return result;
	}
	@Override
	public final long readLong() throws IOException {
		long result=0;
		// 'q' to 'x' announce 9 to 16 hex digits; values that fit an int come in int form and go
		// to readHexInt.
		fillMark();
		if('q'==mark){
			// E.g. 'q' with "100000000" gives 1<<32 = 4294967296; digits shifted by 28 or more are
			// widened to long first.
			readFully(hexBuffer,9);
			result=
				  0L
				| (((long)hexValue(hexBuffer[0]))<<32)
				| (((long)hexValue(hexBuffer[1]))<<28)
				| (hexValue(hexBuffer[2])<<24)
				| (hexValue(hexBuffer[3])<<20)
				| (hexValue(hexBuffer[4])<<16)
				| (hexValue(hexBuffer[5])<<12)
				| (hexValue(hexBuffer[6])<<8)
				| (hexValue(hexBuffer[7])<<4)
				| (hexValue(hexBuffer[8]));
		}else if('r'==mark){
			readFully(hexBuffer,10);
			result=
				  0L
				| (((long)hexValue(hexBuffer[0]))<<36)
				| (((long)hexValue(hexBuffer[1]))<<32)
				| (((long)hexValue(hexBuffer[2]))<<28)
				| (hexValue(hexBuffer[3])<<24)
				| (hexValue(hexBuffer[4])<<20)
				| (hexValue(hexBuffer[5])<<16)
				| (hexValue(hexBuffer[6])<<12)
				| (hexValue(hexBuffer[7])<<8)
				| (hexValue(hexBuffer[8])<<4)
				| (hexValue(hexBuffer[9]));
		}else if('s'==mark){
			readFully(hexBuffer,11);
			result=
				  0L
				| (((long)hexValue(hexBuffer[0]))<<40)
				| (((long)hexValue(hexBuffer[1]))<<36)
				| (((long)hexValue(hexBuffer[2]))<<32)
				| (((long)hexValue(hexBuffer[3]))<<28)
				| (hexValue(hexBuffer[4])<<24)
				| (hexValue(hexBuffer[5])<<20)
				| (hexValue(hexBuffer[6])<<16)
				| (hexValue(hexBuffer[7])<<12)
				| (hexValue(hexBuffer[8])<<8)
				| (hexValue(hexBuffer[9])<<4)
				| (hexValue(hexBuffer[10]));
		}else if('t'==mark){
			readFully(hexBuffer,12);
			result=
				  0L
				| (((long)hexValue(hexBuffer[0]))<<44)
				| (((long)hexValue(hexBuffer[1]))<<40)
				| (((long)hexValue(hexBuffer[2]))<<36)
				| (((long)hexValue(hexBuffer[3]))<<32)
				| (((long)hexValue(hexBuffer[4]))<<28)
				| (hexValue(hexBuffer[5])<<24)
				| (hexValue(hexBuffer[6])<<20)
				| (hexValue(hexBuffer[7])<<16)
				| (hexValue(hexBuffer[8])<<12)
				| (hexValue(hexBuffer[9])<<8)
				| (hexValue(hexBuffer[10])<<4)
				| (hexValue(hexBuffer[11]));
		}else if('u'==mark){
			readFully(hexBuffer,13);
			result=
				  0L
				| (((long)hexValue(hexBuffer[0]))<<48)
				| (((long)hexValue(hexBuffer[1]))<<44)
				| (((long)hexValue(hexBuffer[2]))<<40)
				| (((long)hexValue(hexBuffer[3]))<<36)
				| (((long)hexValue(hexBuffer[4]))<<32)
				| (((long)hexValue(hexBuffer[5]))<<28)
				| (hexValue(hexBuffer[6])<<24)
				| (hexValue(hexBuffer[7])<<20)
				| (hexValue(hexBuffer[8])<<16)
				| (hexValue(hexBuffer[9])<<12)
				| (hexValue(hexBuffer[10])<<8)
				| (hexValue(hexBuffer[11])<<4)
				| (hexValue(hexBuffer[12]));
		}else if('v'==mark){
			readFully(hexBuffer,14);
			result=
				  0L
				| (((long)hexValue(hexBuffer[0]))<<52)
				| (((long)hexValue(hexBuffer[1]))<<48)
				| (((long)hexValue(hexBuffer[2]))<<44)
				| (((long)hexValue(hexBuffer[3]))<<40)
				| (((long)hexValue(hexBuffer[4]))<<36)
				| (((long)hexValue(hexBuffer[5]))<<32)
				| (((long)hexValue(hexBuffer[6]))<<28)
				| (hexValue(hexBuffer[7])<<24)
				| (hexValue(hexBuffer[8])<<20)
				| (hexValue(hexBuffer[9])<<16)
				| (hexValue(hexBuffer[10])<<12)
				| (hexValue(hexBuffer[11])<<8)
				| (hexValue(hexBuffer[12])<<4)
				| (hexValue(hexBuffer[13]));
		}else if('w'==mark){
			readFully(hexBuffer,15);
			result=
				  0L
				| (((long)hexValue(hexBuffer[0]))<<56)
				| (((long)hexValue(hexBuffer[1]))<<52)
				| (((long)hexValue(hexBuffer[2]))<<48)
				| (((long)hexValue(hexBuffer[3]))<<44)
				| (((long)hexValue(hexBuffer[4]))<<40)
				| (((long)hexValue(hexBuffer[5]))<<36)
				| (((long)hexValue(hexBuffer[6]))<<32)
				| (((long)hexValue(hexBuffer[7]))<<28)
				| (hexValue(hexBuffer[8])<<24)
				| (hexValue(hexBuffer[9])<<20)
				| (hexValue(hexBuffer[10])<<16)
				| (hexValue(hexBuffer[11])<<12)
				| (hexValue(hexBuffer[12])<<8)
				| (hexValue(hexBuffer[13])<<4)
				| (hexValue(hexBuffer[14]));
		}else if('x'==mark){
			// Sixteen digits cover all 64 bits; the writer uses this form for large negatives, in
			// two's complement.
			readFully(hexBuffer,16);
			result=
				  0L
				| (((long)hexValue(hexBuffer[0]))<<60)
				| (((long)hexValue(hexBuffer[1]))<<56)
				| (((long)hexValue(hexBuffer[2]))<<52)
				| (((long)hexValue(hexBuffer[3]))<<48)
				| (((long)hexValue(hexBuffer[4]))<<44)
				| (((long)hexValue(hexBuffer[5]))<<40)
				| (((long)hexValue(hexBuffer[6]))<<36)
				| (((long)hexValue(hexBuffer[7]))<<32)
				| (((long)hexValue(hexBuffer[8]))<<28)
				| (hexValue(hexBuffer[9])<<24)
				| (hexValue(hexBuffer[10])<<20)
				| (hexValue(hexBuffer[11])<<16)
				| (hexValue(hexBuffer[12])<<12)
				| (hexValue(hexBuffer[13])<<8)
				| (hexValue(hexBuffer[14])<<4)
				| (hexValue(hexBuffer[15]));
		}else{
			// For a mark that is not a long mark, readHexInt consumes it, and its int result is
			// sign-extended, so 'p' with "FFFFFFFF" gives -1L.
			return readHexInt();
		}
		mark=0;
		return result;
	}
}
