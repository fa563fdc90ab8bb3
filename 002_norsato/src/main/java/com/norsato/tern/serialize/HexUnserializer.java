/*
 * Reads back, one unit at a time, the mark-prefixed hex text that HexSerializer writes. Each read
 * starts with nextUnit, which pulls the next mark character into m_MarkChar and skips characters
 * that cannot start a unit. finishUnit resets m_MarkChar to 0 once the unit is consumed. A nonzero
 * m_MarkChar is a pending mark that the next read uses without reading a new one; readBytes relies
 * on this to hand over a mark it consumed early. Integers are rebuilt nibble by nibble, using the
 * digit count given by the mark letter. Strings, metadata, dates and doubles all go through the
 * length-prefixed T text path.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Metadata;
import com.norsato.tern.util.Misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * HEX Unserializer
 *
 * @see com.norsato.tern.serialize.HexSerializer
 */
public class HexUnserializer implements Unserializer {
    final InputStream m_In;
    /**
     * Scratch space for fixed-width digit runs. Its 16 bytes cover the widest run, the x form of a
     * long.
     */
    final byte[] m_Buffer;
    /**
     * Holds the current unit's mark: 0 means none is pending, and -1 means nextUnit reached the
     * end of the stream.
     */
    int m_MarkChar;

    public HexUnserializer(InputStream in) {
        m_In = in;
        m_Buffer = new byte[16];
    }

    public byte read() throws IOException {
        // Negative bytes are written sign-extended, so narrowing the int restores them: pFFFFFFFF
        // gives -1.
        return (byte) readHEX();
    }

    public byte[] readBytes() throws IOException {
        nextUnit(false);
        if ('N' == getMarkChar()) {
            finishUnit();
            return null;
        }
        if ('X' == getMarkChar()) {
            final ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
            // Digits are taken in pairs, and the loop ends when the first char of a pair is O.
            for (; ;) {
                streamRead(m_Buffer, 2);
                if ('O' == m_Buffer[0]) break;
                // The pair 3C gives (3 << 4) | 12 = 0x3C.
                final int b = (hexValue(m_Buffer[0]) << 4) | hexValue(m_Buffer[1]);
                byteArray.write((byte) b);
            }
            finishUnit();
            // The char read after 'O' is either the '\n' ending a byte array (skipped)
            // or already the mark of the next unit
            if ('\n' != m_Buffer[1]) {
                m_MarkChar = m_Buffer[1];
            }
            return byteArray.toByteArray();
        }
        throw new IOException("Not bytes format!this mark char is "
                + (char) getMarkChar());
    }

    public short readInt16() throws IOException {
        // A negative short arrives as its unsigned 16-bit value, such as lFFFF = 65535, and this
        // cast turns it back into -1.
        return (short) readHEX();
    }

    public int readInt32() throws IOException {
        return readHEX();
    }

    public String readString() throws IOException {
        nextUnit(false);
        if ('N' == getMarkChar()) {
            finishUnit();
            return null;
        }
        if ('T' == getMarkChar()) {
            finishUnit();
            return internalReadString();
        }
        if ('U' == getMarkChar()) {
            finishUnit();
            return internalReadStringU();
        }
        // Any other mark is read as an integer and returned in decimal, so k12C read as a string
        // gives "300". A mark that is not a number makes readHEX throw.
        final int val = readHEX();
        return String.valueOf(val);
    }

    public String internalReadString() throws IOException {
        // The length is itself a full integer unit read through nextUnit, so T2ab yields 2 and
        // then the two bytes ab. A length of N gives 0 and an empty string.
        final int len = readHEX();
        if (len < 0) {
            throw new IOException("Invalid length of string: " + len);
        }
        // Copies in chunks of at most 8192 bytes, so a large declared length is not allocated as
        // one array up front. streamRead throws if the stream ends early.
        final byte[] chunk = new byte[Math.min(len, 8192)];
        final ByteArrayOutputStream data = new ByteArrayOutputStream(chunk.length);
        int remain = len;
        while (remain > 0) {
            final int n = Math.min(remain, chunk.length);
            streamRead(chunk, n);
            data.write(chunk, 0, n);
            remain -= n;
        }
        finishUnit();
        return data.toString("utf-8");
    }

    public String internalReadStringU() throws IOException {
        // Here the length counts characters, not bytes. Each pass reads one lead byte, reads the
        // further bytes getBytesUTF8 calls for, and appends one char built from them.
        final int len = readHEX();
        StringBuilder sb = new StringBuilder();
        byte b1;
        int count;
        for (int i = 0; i < len; i++) {
            b1 = streamRead();
            count = getBytesUTF8(b1);
            if (1 == count) {
                sb.append((char) b1);
            } else if (2 == count) {
                final byte b2 = streamRead();
                sb.append(toUnicode(b1, b2));
            } else if (3 == count) {
                final byte b2 = streamRead();
                final byte b3 = streamRead();
                sb.append(toUnicode(b1, b2, b3));
            }
        }
        finishUnit();
        return sb.toString();
    }

    /**
     * Returns each stored pair of hex digits as one byte, up to O. Reaching O clears the pending X
     * mark and ends the stream.
     */
    protected class ReadStreamBytes extends InputStream {
        /**
         * Reads straight from m_In and so shares its position with the unserializer. One call
         * consumes two digit chars, so 4 and 1 return 0x41. The newline after O is left unread,
         * and the next nextUnit skips it as a non-mark char.
         */
        @Override
        public int read() throws IOException {
            int val = m_In.read();
            if ('O' == val) {
                finishUnit();
                val = -1;
            } else if (-1 != val) {
                val = (hexValue((byte) val) << 4) | hexValue(streamRead());
            }
            return val;
        }
    }

    public InputStream readStream() throws IOException {
        nextUnit(false);
        if ('N' == getMarkChar()) {
            finishUnit();
            return null;
        }
        if ('X' == getMarkChar()) {
            // The X mark stays pending until the returned stream reaches O. The stream must
            // therefore be read to its end before any other read on this object, since until then
            // every other method sees X as the pending mark.
            return new ReadStreamBytes();
        }
        throw new IOException("Not bytes format!this mark char is "
                + (char) getMarkChar());
    }

    public Metadata readMetadata() throws IOException {
        nextUnit(false);
        if ('N' == getMarkChar()) {
            finishUnit();
            return null;
        }
        if('M' == getMarkChar()){
            finishUnit();
            return Metadata.parse(internalReadString());
        }
        // An unrecognised mark is left pending, not cleared, so the next read sees it again.
        return null;
    }

    private final boolean readMark() throws IOException {
        // The raw result is stored, so the end of the stream leaves -1 in m_MarkChar.
        m_MarkChar = m_In.read();
        return (-1 != m_MarkChar);
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked. It fills buf from index 0
     * and throws if the stream ends before size bytes arrive.
     */
    private final void streamRead(byte[] buf,
                                  int size) throws IOException {
        int ret = 0;
        int total = 0;
        while (size > 0) {
            ret = m_In.read(buf, total, size);
            if (ret < 1) throw new IOException("unexpected EOF!");
            total += ret;
            size -= ret;
        }
    }

    private final byte streamRead() throws IOException {
        int ret = m_In.read();
        if (-1 == ret) throw new IOException("unexpected EOF!");
        return (byte) ret;
    }

    /**
     * With a mark already pending and isAlways false, it returns at once and keeps that mark.
     * Otherwise it reads until it finds a char that can start a unit: 0-9, A-F, the letters i to
     * x, or X, N, T, U, P or M. Any other char, such as the newline after O, is dropped, and more
     * than 2048 in a row throw. At end of stream the loop ends with m_MarkChar at -1; most callers
     * then throw, while readMetadata returns null.
     */
    protected void nextUnit(boolean isAlways) throws IOException {
        if (0 != m_MarkChar && !isAlways) return;
        int ignoreTimes = 0;
        while (readMark()) {
            if ((m_MarkChar >= '0' && m_MarkChar <= '9')
                    || (m_MarkChar >= 'A' && m_MarkChar <= 'F')
                    || (m_MarkChar >= 'i' && m_MarkChar <= 'x')
                    || 'X' == m_MarkChar || 'N' == m_MarkChar
                    || 'T' == m_MarkChar || 'U' == m_MarkChar
                    || 'P' == m_MarkChar || 'M' == m_MarkChar
                    ) return;
            if (++ignoreTimes > 2048) {
                throw new IOException("Too much invalid chars!");
            }
        }
    }

    private final void finishUnit() {
        // Clears the pending mark so the next nextUnit reads a fresh one.
        m_MarkChar = 0;
    }

    private final int hexValue(final byte hex) {
        // Expects uppercase hex as byteToHex writes it: 'A'-'F' map to 10-15 and digits to 0-9,
        // and other chars are not checked.
        return (hex >= 'A') ? (hex - 'A' + 10) : (hex - '0');
    }

    private final int getMarkChar() {
        return m_MarkChar;
    }

    /**
     * A bare 0-9 or A-F mark is itself the value. i reads one digit, and j to p read 2 to 8
     * digits, most significant first, so k then 12C gives 0x12C = 300. For p the top digit shifts
     * into bit 31, so pFFFFFFFF comes back as -1. N gives 0, and any other mark, including -1 at
     * end of stream, throws.
     */
    protected int readHEX() throws IOException {
        nextUnit(false);
        int val;
        if ((m_MarkChar >= '0' && m_MarkChar <= '9')
                || (m_MarkChar >= 'A' && m_MarkChar <= 'F')) {
            val = hexValue((byte) (m_MarkChar));
        } else if ('i' == m_MarkChar) {
            streamRead(m_Buffer, 1);
            val = hexValue(m_Buffer[0]);
        } else if ('j' == m_MarkChar) {
            streamRead(m_Buffer, 2);
            val = hexValue(m_Buffer[0]) << 4;
            val |= hexValue(m_Buffer[1]);
        } else if ('k' == m_MarkChar) {
            streamRead(m_Buffer, 3);
            val = hexValue(m_Buffer[0]) << 8;
            val |= hexValue(m_Buffer[1]) << 4;
            val |= hexValue(m_Buffer[2]);
        } else if ('l' == m_MarkChar) {
            streamRead(m_Buffer, 4);
            val = hexValue(m_Buffer[0]) << 12;
            val |= hexValue(m_Buffer[1]) << 8;
            val |= hexValue(m_Buffer[2]) << 4;
            val |= hexValue(m_Buffer[3]);
        } else if ('m' == m_MarkChar) {
            streamRead(m_Buffer, 5);
            val = hexValue(m_Buffer[0]) << 16;
            val |= hexValue(m_Buffer[1]) << 12;
            val |= hexValue(m_Buffer[2]) << 8;
            val |= hexValue(m_Buffer[3]) << 4;
            val |= hexValue(m_Buffer[4]);
        } else if ('n' == m_MarkChar) {
            streamRead(m_Buffer, 6);
            val = hexValue(m_Buffer[0]) << 20;
            val |= hexValue(m_Buffer[1]) << 16;
            val |= hexValue(m_Buffer[2]) << 12;
            val |= hexValue(m_Buffer[3]) << 8;
            val |= hexValue(m_Buffer[4]) << 4;
            val |= hexValue(m_Buffer[5]);
        } else if ('o' == m_MarkChar) {
            streamRead(m_Buffer, 7);
            val = hexValue(m_Buffer[0]) << 24;
            val |= hexValue(m_Buffer[1]) << 20;
            val |= hexValue(m_Buffer[2]) << 16;
            val |= hexValue(m_Buffer[3]) << 12;
            val |= hexValue(m_Buffer[4]) << 8;
            val |= hexValue(m_Buffer[5]) << 4;
            val |= hexValue(m_Buffer[6]);
        } else if ('p' == m_MarkChar) {
            streamRead(m_Buffer, 8);
            val = hexValue(m_Buffer[0]) << 28;
            val |= hexValue(m_Buffer[1]) << 24;
            val |= hexValue(m_Buffer[2]) << 20;
            val |= hexValue(m_Buffer[3]) << 16;
            val |= hexValue(m_Buffer[4]) << 12;
            val |= hexValue(m_Buffer[5]) << 8;
            val |= hexValue(m_Buffer[6]) << 4;
            val |= hexValue(m_Buffer[7]);
        } else if ('N' == m_MarkChar) {
            val = 0;
        } else {
            throw new IOException("Invalid format of HEX stream!");
        }
        finishUnit();
        return val;
    }

    public Date readDate() throws IOException {
        // Dates are stored as T text, so this goes through readString and leaves the parsing to
        // Misc.parseDate; an N unit passes it null.
        return Misc.parseDate(readString());
    }

    public double readDouble() throws IOException {
        try {
            // readString returns null for N, so Double.parseDouble throws NullPointerException and
            // an N unit reads as 0.0.
            return Double.parseDouble(readString());
        } catch (NullPointerException e) {
            return 0.0;
        }
    }

    public long readInt64() throws IOException {
        // q through x carry 9 to 16 digits. Only digits that reach bit 28 or above are widened to
        // long before shifting; the lower ones fit in int, since 15 << 24 is below 2^28. For
        // example, q080000000 puts 8 << 28 into a long and gives 2147483648.
        nextUnit(false);
        long val = 0;
        if ('q' == m_MarkChar) {
            streamRead(m_Buffer, 9);
            val |= (long) hexValue(m_Buffer[0]) << 32;
            val |= (long) hexValue(m_Buffer[1]) << 28;
            val |= hexValue(m_Buffer[2]) << 24;
            val |= hexValue(m_Buffer[3]) << 20;
            val |= hexValue(m_Buffer[4]) << 16;
            val |= hexValue(m_Buffer[5]) << 12;
            val |= hexValue(m_Buffer[6]) << 8;
            val |= hexValue(m_Buffer[7]) << 4;
            val |= hexValue(m_Buffer[8]);
        } else if ('r' == m_MarkChar) {
            streamRead(m_Buffer, 10);
            val |= (long) hexValue(m_Buffer[0]) << 36;
            val |= (long) hexValue(m_Buffer[1]) << 32;
            val |= (long) hexValue(m_Buffer[2]) << 28;
            val |= hexValue(m_Buffer[3]) << 24;
            val |= hexValue(m_Buffer[4]) << 20;
            val |= hexValue(m_Buffer[5]) << 16;
            val |= hexValue(m_Buffer[6]) << 12;
            val |= hexValue(m_Buffer[7]) << 8;
            val |= hexValue(m_Buffer[8]) << 4;
            val |= hexValue(m_Buffer[9]);
        } else if ('s' == m_MarkChar) {
            streamRead(m_Buffer, 11);
            val |= (long) hexValue(m_Buffer[0]) << 40;
            val |= (long) hexValue(m_Buffer[1]) << 36;
            val |= (long) hexValue(m_Buffer[2]) << 32;
            val |= (long) hexValue(m_Buffer[3]) << 28;
            val |= hexValue(m_Buffer[4]) << 24;
            val |= hexValue(m_Buffer[5]) << 20;
            val |= hexValue(m_Buffer[6]) << 16;
            val |= hexValue(m_Buffer[7]) << 12;
            val |= hexValue(m_Buffer[8]) << 8;
            val |= hexValue(m_Buffer[9]) << 4;
            val |= hexValue(m_Buffer[10]);
        } else if ('t' == m_MarkChar) {
            streamRead(m_Buffer, 12);
            val |= (long) hexValue(m_Buffer[0]) << 44;
            val |= (long) hexValue(m_Buffer[1]) << 40;
            val |= (long) hexValue(m_Buffer[2]) << 36;
            val |= (long) hexValue(m_Buffer[3]) << 32;
            val |= (long) hexValue(m_Buffer[4]) << 28;
            val |= hexValue(m_Buffer[5]) << 24;
            val |= hexValue(m_Buffer[6]) << 20;
            val |= hexValue(m_Buffer[7]) << 16;
            val |= hexValue(m_Buffer[8]) << 12;
            val |= hexValue(m_Buffer[9]) << 8;
            val |= hexValue(m_Buffer[10]) << 4;
            val |= hexValue(m_Buffer[11]);
        } else if ('u' == m_MarkChar) {
            streamRead(m_Buffer, 13);
            val |= (long) hexValue(m_Buffer[0]) << 48;
            val |= (long) hexValue(m_Buffer[1]) << 44;
            val |= (long) hexValue(m_Buffer[2]) << 40;
            val |= (long) hexValue(m_Buffer[3]) << 36;
            val |= (long) hexValue(m_Buffer[4]) << 32;
            val |= (long) hexValue(m_Buffer[5]) << 28;
            val |= hexValue(m_Buffer[6]) << 24;
            val |= hexValue(m_Buffer[7]) << 20;
            val |= hexValue(m_Buffer[8]) << 16;
            val |= hexValue(m_Buffer[9]) << 12;
            val |= hexValue(m_Buffer[10]) << 8;
            val |= hexValue(m_Buffer[11]) << 4;
            val |= hexValue(m_Buffer[12]);
        } else if ('v' == m_MarkChar) {
            streamRead(m_Buffer, 14);
            val |= (long) hexValue(m_Buffer[0]) << 52;
            val |= (long) hexValue(m_Buffer[1]) << 48;
            val |= (long) hexValue(m_Buffer[2]) << 44;
            val |= (long) hexValue(m_Buffer[3]) << 40;
            val |= (long) hexValue(m_Buffer[4]) << 36;
            val |= (long) hexValue(m_Buffer[5]) << 32;
            val |= (long) hexValue(m_Buffer[6]) << 28;
            val |= hexValue(m_Buffer[7]) << 24;
            val |= hexValue(m_Buffer[8]) << 20;
            val |= hexValue(m_Buffer[9]) << 16;
            val |= hexValue(m_Buffer[10]) << 12;
            val |= hexValue(m_Buffer[11]) << 8;
            val |= hexValue(m_Buffer[12]) << 4;
            val |= hexValue(m_Buffer[13]);
        } else if ('w' == m_MarkChar) {
            streamRead(m_Buffer, 15);
            val |= (long) hexValue(m_Buffer[0]) << 56;
            val |= (long) hexValue(m_Buffer[1]) << 52;
            val |= (long) hexValue(m_Buffer[2]) << 48;
            val |= (long) hexValue(m_Buffer[3]) << 44;
            val |= (long) hexValue(m_Buffer[4]) << 40;
            val |= (long) hexValue(m_Buffer[5]) << 36;
            val |= (long) hexValue(m_Buffer[6]) << 32;
            val |= (long) hexValue(m_Buffer[7]) << 28;
            val |= hexValue(m_Buffer[8]) << 24;
            val |= hexValue(m_Buffer[9]) << 20;
            val |= hexValue(m_Buffer[10]) << 16;
            val |= hexValue(m_Buffer[11]) << 12;
            val |= hexValue(m_Buffer[12]) << 8;
            val |= hexValue(m_Buffer[13]) << 4;
            val |= hexValue(m_Buffer[14]);
        } else if ('x' == m_MarkChar) {
            streamRead(m_Buffer, 16);
            val |= (long) hexValue(m_Buffer[0]) << 60;
            val |= (long) hexValue(m_Buffer[1]) << 56;
            val |= (long) hexValue(m_Buffer[2]) << 52;
            val |= (long) hexValue(m_Buffer[3]) << 48;
            val |= (long) hexValue(m_Buffer[4]) << 44;
            val |= (long) hexValue(m_Buffer[5]) << 40;
            val |= (long) hexValue(m_Buffer[6]) << 36;
            val |= (long) hexValue(m_Buffer[7]) << 32;
            val |= (long) hexValue(m_Buffer[8]) << 28;
            val |= hexValue(m_Buffer[9]) << 24;
            val |= hexValue(m_Buffer[10]) << 20;
            val |= hexValue(m_Buffer[11]) << 16;
            val |= hexValue(m_Buffer[12]) << 12;
            val |= hexValue(m_Buffer[13]) << 8;
            val |= hexValue(m_Buffer[14]) << 4;
            val |= hexValue(m_Buffer[15]);
        } else {
            // Any other mark goes to readHEX, so ints, small longs written by writeHEX, and N are
            // all read here and sign-extended from int; pFFFFFFFF thus returns -1L.
            return readHEX();
        }
        finishUnit();
        return val;
    }

    /**
     * Classifies a UTF-8 lead byte by its sequence length: a clear high bit means 1 byte, a top
     * nibble of 1110 means 3 bytes, and every other value is treated as 2.
     */
    public static int getBytesUTF8(final byte b) {
        if (0 == (b & 0x80)) {
            return 1;
        }
        if (0xE0 == (b & 0xF0)) {
            return 3;
        }
        return 2;
    }

    public static char toUnicode(final byte b1, final byte b2) {
        // Joins the low six bits of each byte, so C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
        int val = (b1 & 0x3F) << 6;
        val |= (b2 & 0x3F);
        return (char) val;
    }

    public static char toUnicode(final byte b1, final byte b2, final byte b3) {
        // Takes five bits from the lead byte and six from each of the others, so E4 B8 AD gives
        // 0x4000 | 0xE00 | 0x2D = 0x4E2D.
        int val = (b1 & 0x1F) << 12;
        val |= (b2 & 0x3F) << 6;
        val |= (b3 & 0x3F);
        return (char) val;
    }
}
