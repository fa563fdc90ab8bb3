/*
 * Static helpers: null-tolerant text checks and conversions, integer and hex parsing that fall
 * back to defaults, hex writing, GMT date text for the wire, ids unique in the process, and MD5
 * digests. The logger and the debug flags are constants that other classes read. Date formats are
 * built anew on each call and never shared.
 */
package com.norsato.tern.cache;

import logging.core.LifeLog;
import logging.core.LogFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Text, number, date and id helpers shared by the library and the app, with the library's logger.
 */
public final class CacheUtils {

    public static final LifeLog logger = LogFactory.getLog("tern");

    /**
     * One shared instance, so its stack trace is the one from class initialisation, not from the
     * place where it is thrown.
     */
    public static final UnsupportedOperationException UNSUPPORTED = new UnsupportedOperationException();

    /** Traces what the flush and GC cleaners do. */
    public static final boolean DEBUG_ENABLED = false;
    /** Traces the GC signal thread. */
    public static final boolean finalizeTrace = false;
    /** Logs each counter that is synchronised. */
    public static final boolean verbose = false;

    private static final String WIRE_DATE = "yyyyMMddHHmmss";
    /**
     * Feeds the suffix of newId; only its low 16 bits are written, so the suffix repeats every
     * 65536 ids.
     */
    private static final AtomicInteger idSequence = new AtomicInteger();

    private CacheUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(CharSequence s) {
        // Whitespace-only text counts as blank: "  " is blank but not empty.
        return s == null || s.toString().trim().length() == 0;
    }

    /** The text of {@code o}; never null. */
    public static String toText(Object o) {
        return o == null ? "" : o.toString();
    }

    public static String toString(Object o) {
        return String.valueOf(o);
    }

    public static String toString(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static String intToString(int i) {
        return String.valueOf(i);
    }

    /** The date text of the wire and the database (GMT), read back by {@link #parseDate}. */
    public static String formatDate(Date date) {
        return wireFormat().format(date);
    }

    /** A local timestamp for records that people read. */
    public static String format(Date date) {
        // Uses the device's default time zone and another pattern than formatDate, so parseDate
        // cannot read its output.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /** Reads the text of {@link #formatDate}; null when the text is empty or no such date. */
    public static Date parseDate(String text) {
        if (isBlank(text)) {
            return null;
        }
        try {
            return wireFormat().parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A new instance on each call, since SimpleDateFormat is not thread-safe and these static
     * helpers may run at the same time. Strict parsing rejects a month 13 instead of rolling it
     * into the next year.
     */
    private static SimpleDateFormat wireFormat() {
        SimpleDateFormat format = new SimpleDateFormat(WIRE_DATE, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        format.setLenient(false);
        return format;
    }

    public static int parseInt(String s) {
        // Throws NumberFormatException for non-numeric text and NullPointerException for null;
        // parseIntOrDefault catches both as RuntimeException.
        return Integer.parseInt(s.trim());
    }

    public static int parseIntOrDefault(String s, int dflt) {
        try {
            return parseInt(s);
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    /** A ticket count as typed; 0 when empty or not a number. */
    public static int parseCount(String s) {
        return parseIntOrDefault(s, 0);
    }

    /** The hex id part of a key as an int; 0 when it is not hex. */
    public static int parseId(String hex) {
        return parseHex(hex, 8, 0);
    }

    /** {@code s} read as hex of at most {@code digits} digits, else {@code dflt}. */
    public static int parseHex(String s, int digits, int dflt) {
        // The length check bounds the digits before parsing. With 8 digits, "ffffffff" parses as
        // the long 4294967295, and the int cast turns it into -1.
        if (isEmpty(s) || s.length() > digits) {
            return dflt;
        }
        try {
            return (int) Long.parseLong(s, 16);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public static void appendHexInt(int value, StringBuilder sb) {
        appendHex(value, 8, sb);
    }

    public static void appendHexShort(short value, StringBuilder sb) {
        appendHex(value & 0xFFFF, 4, sb);
    }

    private static void appendHex(int value, int digits, StringBuilder sb) {
        // Writes the most significant nibble first, in lower-case hex, padded with zeros: 255 with
        // 4 digits gives "00ff".
        for (int shift = (digits - 1) * 4; shift >= 0; shift -= 4) {
            sb.append(Character.forDigit((value >>> shift) & 0xF, 16));
        }
    }

    /** A new id made from the time, unique in this process. */
    public static String newId(long millis) {
        // Example: millis 255 with a sequence of 1 gives "ff-0001".
        StringBuilder sb = new StringBuilder(Long.toHexString(millis)).append('-');
        appendHexShort((short) idSequence.incrementAndGet(), sb);
        return sb.toString();
    }

    /** MD5 of the text, as lower-case hex. */
    public static String sign(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Each byte is masked to 0..255 and written as two hex digits, so the result is
                // always 32 characters.
                appendHex(b & 0xFF, 2, sb);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** A header value: trimmed, null when there is none. */
    public static String clean(String s) {
        return isBlank(s) ? null : s.trim();
    }

    /** The text less the symbols that names may not hold. */
    public static String filterSpecialChars(String s) {
        // Removes the ASCII and full-width punctuation listed in the class. Letters, digits,
        // spaces, hyphens, underscores and the straight double quote remain, and null becomes
        // empty text.
        return toText(s).replaceAll("[`~!@#$%^&*()+=|{}':;,\\\\\\[\\].<>/?！￥…&*（）—+|{}【】‘；：”“’。，、？]", "");
    }

    /** Hands its argument back unchanged. */
    public static String decode(String s) {
        return s;
    }

    /** Appends the exception and its stack trace to {@code sb} (a new builder when null). */
    public static StringBuilder describe(Throwable t, StringBuilder sb) {
        if (sb == null) {
            sb = new StringBuilder();
        }
        StringWriter trace = new StringWriter();
        // printStackTrace already begins with the exception's toString line, so sb gets a space,
        // then that line and every frame.
        t.printStackTrace(new PrintWriter(trace));
        return sb.append(' ').append(trace);
    }
}
