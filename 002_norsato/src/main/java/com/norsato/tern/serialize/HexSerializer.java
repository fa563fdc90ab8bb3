/*
 * Writes values as ASCII text to the wrapped output stream, each unit starting with one mark
 * character that tells the reader the unit's type and width. Integer writes go through writeHEX or
 * the long path. These emit uppercase hex digits with the leading zero nibbles dropped, and the
 * mark letter gives the digit count. Null, zero and empty values all become a single N. Strings
 * and metadata are written as T or M, then a hex length, then the raw UTF-8 bytes. Byte arrays and
 * streams become X, two hex digits per byte, then O and a newline.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Metadata;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * HEX Serializer
 * <p/>
 * 以十六进制文本写出数据，整数按有效位数压缩存储。
 * <p>
 * 标记说明：<br>
 * N 空或0<br>
 * 0-9、A-F 整数16进[1位，无标记]<br>
 * j 整数16进[2位]<br>
 * k 整数16进[3位]<br>
 * l 整数16进[4位]<br>
 * m 整数16进[5位]<br>
 * n 整数16进[6位]<br>
 * o 整数16进[7位]<br>
 * p 整数16进[8位]<br>
 * q 整数16进[长整形9位]<br>
 * r 整数16进[长整形10位]<br>
 * s 整数16进[长整形11位]<br>
 * t 整数16进[长整形12位]<br>
 * u 整数16进[长整形13位]<br>
 * v 整数16进[长整形14位]<br>
 * w 整数16进[长整形15位]<br>
 * x 整数16进[长整形16位]<br>
 * T 文本[长度+内容]，日期及双精度浮点型亦以文本写出<br>
 * X 二进制流开始标记，O 结束标记<br>
 * M 元数据[长度+内容]<br>
 */
public class HexSerializer implements Serializer {
    /**
     * Receives every mark, digit and payload byte. No method here flushes or closes it.
     */
    final OutputStream m_Out;

    public HexSerializer(OutputStream out) {
        m_Out = out;
    }

    public void write(byte val) throws IOException {
        // The byte is sign-extended to int, so -1 goes out as pFFFFFFFF and the reader's byte cast
        // turns it back into -1.
        writeHEX(val);
    }

    public void write(short val) throws IOException {
        // A negative short is mapped to its unsigned 16-bit value, so -1 goes out as lFFFF rather
        // than the eight-digit negative form, and readInt16 casts 65535 back to -1.
        writeHEX(val < 0 ? 0x10000 + val : (int) val);
    }

    public void write(int val) throws IOException {
        writeHEX(val);
    }

    public void write(String val) throws IOException {
        // Null and empty strings share the N mark, so a reader gets null for both.
        if (null == val || 0 == val.length()) {
            writeNull();
            return;
        }
        writeMarkChar('T');
        internalWrite(val);
    }

    private final void internalWrite(String val) throws IOException {
        // The length is the UTF-8 byte count, not the char count: "ab" becomes T, the single digit
        // 2, then ab, giving T2ab.
        final byte[] data = val.getBytes("utf-8");
        writeHEX(data.length);
        streamWrite(data, 0, data.length);
    }

    public void write(byte[] val, int offset, int size) throws IOException {
        if (null == val || 0 == size) {
            writeNull();
            return;
        }
        if (offset + size > val.length) {
            throw new IndexOutOfBoundsException("offset over size!");
        }
        writeMarkChar('X');
        // size becomes the exclusive end index. Each byte yields its high nibble and then its low
        // nibble, so 0x3C writes 3 then C.
        size = offset + size;
        for (int i = offset; i < size; i++) {
            streamWrite(byteToHex((byte) (val[i] >> 4)));
            streamWrite(byteToHex(val[i]));
        }
        writeMarkChar('O');
        writeMarkChar('\n');
    }

    public void write(InputStream in) throws IOException {
        if (null == in) {
            writeNull();
            return;
        }
        writeMarkChar('X');
        int ret = in.read();
        while (-1 != ret) {
            streamWrite(byteToHex((byte) (ret >> 4)));
            streamWrite(byteToHex((byte) ret));
            ret = in.read();
        }
        // As in the array form, a newline follows O, so a reader taking two characters at a time
        // consumes O and this newline together. The input stream is read to its end and left open.
        writeMarkChar('O');
        writeMarkChar('\n');
    }

    public void write(Metadata val) throws IOException {
        if (null == val) {
            writeNull();
            return;
        }
        writeMarkChar('M');
        // Metadata travels as its toString text, which the unserializer hands to Metadata.parse.
        final String des = val.toString();
        internalWrite(des);
    }

    private final void streamWrite(byte[] data, int offset, int size) throws IOException {
        m_Out.write(data, offset, size);
    }

    private final void streamWrite(byte data) throws IOException {
        m_Out.write(data);
    }

    private final void writeMarkChar(char mark) throws IOException {
        m_Out.write((byte) mark);
    }

    /**
     * Picks the shortest form. Zero is N, and 1 to 15 is one bare digit with no mark. Larger
     * non-negative values get j through o for 2 to 7 digits, so 300 (0x12C) is written k12C.
     * Negative values, and values of 0x10000000 or more, take p with all 8 digits, so -1 is
     * pFFFFFFFF.
     */
    private final void writeHEX(int val) throws IOException {
        if (0 == val) {
            writeMarkChar('N');
            return;
        }
        // All eight nibbles are rendered first, most significant in buf[0]. The branches below
        // then send only the tail that holds the significant digits.
        final byte[] buf = new byte[8];
        buf[0] = byteToHex((byte) (val >> 28));
        buf[1] = byteToHex((byte) (val >> 24));
        buf[2] = byteToHex((byte) (val >> 20));
        buf[3] = byteToHex((byte) (val >> 16));
        buf[4] = byteToHex((byte) (val >> 12));
        buf[5] = byteToHex((byte) (val >> 8));
        buf[6] = byteToHex((byte) (val >> 4));
        buf[7] = byteToHex((byte) val);
        if (val < 0x10000000 && val >= 0) {
            if (val >= 0x1000000) {
                writeMarkChar('o');
                streamWrite(buf, 1, 7);
            } else if (val >= 0x100000) {
                writeMarkChar('n');
                streamWrite(buf, 2, 6);
            } else if (val >= 0x10000) {
                writeMarkChar('m');
                streamWrite(buf, 3, 5);
            } else if (val >= 0x1000) {
                writeMarkChar('l');
                streamWrite(buf, 4, 4);
            } else if (val >= 0x100) {
                writeMarkChar('k');
                streamWrite(buf, 5, 3);
            } else if (val >= 0x10) {
                writeMarkChar('j');
                streamWrite(buf, 6, 2);
            } else {
                streamWrite(buf, 7, 1);
            }
            return;
        }
        writeMarkChar('p');
        streamWrite(buf, 0, 8);
    }

    /**
     * Maps the low nibble to an uppercase hex ASCII code: 0-9 plus 48 give '0'-'9', and 10-15 plus
     * 55 give 'A'-'F'. Higher bits are masked off, so callers pass shifted values as they are.
     */
    private final static byte byteToHex(final byte bt) {
        byte b = (byte) (bt & 0x0F);
        return (byte) ((b > 9) ? (b + 55) : (b + 48));
    }

    public void write(Date val) throws IOException {
        if (null == val) {
            writeNull();
            return;
        }
        // Dates are written as T text, so the reader must recover them through readString.
        String format = Misc.formatCompactGMT(val);
        write(format);
    }

    public void write(long val) throws IOException {
        // Longs within ±0x7fffffff reuse the int encoding, so a small long looks the same on the
        // wire as an int. -0x80000000 lies outside this range and takes the 16-digit x form.
        if (0 == val || (val > 0 && val <= 0x7fffffff)
                || (val < 0 && val >= -0x7fffffff)) {
            writeHEX((int) val);
            return;
        }
        byte[] buf = new byte[16];
        buf[0] = byteToHex((byte) (val >> 60));
        buf[1] = byteToHex((byte) (val >> 56));
        buf[2] = byteToHex((byte) (val >> 52));
        buf[3] = byteToHex((byte) (val >> 48));
        buf[4] = byteToHex((byte) (val >> 44));
        buf[5] = byteToHex((byte) (val >> 40));
        buf[6] = byteToHex((byte) (val >> 36));
        buf[7] = byteToHex((byte) (val >> 32));
        buf[8] = byteToHex((byte) (val >> 28));
        buf[9] = byteToHex((byte) (val >> 24));
        buf[10] = byteToHex((byte) (val >> 20));
        buf[11] = byteToHex((byte) (val >> 16));
        buf[12] = byteToHex((byte) (val >> 12));
        buf[13] = byteToHex((byte) (val >> 8));
        buf[14] = byteToHex((byte) (val >> 4));
        buf[15] = byteToHex((byte) val);
        // Non-negative values below 2^60 take 9 to 15 digits under q through w. q also covers
        // values from 0x80000000 upward, padded with a leading 0, so 2147483648 becomes
        // q080000000. Negative values and larger values use x with all 16 digits.
        if (val < 0x1000000000000000l && val >= 0) {
            if (val >= 0x100000000000000l) {
                writeMarkChar('w');
                streamWrite(buf, 1, 15);
            } else if (val >= 0x10000000000000l) {
                writeMarkChar('v');
                streamWrite(buf, 2, 14);
            } else if (val >= 0x1000000000000l) {
                writeMarkChar('u');
                streamWrite(buf, 3, 13);
            } else if (val >= 0x100000000000l) {
                writeMarkChar('t');
                streamWrite(buf, 4, 12);
            } else if (val >= 0x10000000000l) {
                writeMarkChar('s');
                streamWrite(buf, 5, 11);
            } else if (val >= 0x1000000000l) {
                writeMarkChar('r');
                streamWrite(buf, 6, 10);
            } else {
                writeMarkChar('q');
                streamWrite(buf, 7, 9);
            }
        } else {
            writeMarkChar('x');
            streamWrite(buf, 0, 16);
        }
    }

    public void write(double val) throws IOException {
        // A double is sent as its Double.toString text under T. That text is never empty, so a
        // double is never written as N.
        String format = Double.toString(val);
        write(format);
    }

    private final void writeNull() throws IOException {
        writeMarkChar('N');
    }
}
