/*
 * Parses JSON text into a tree of nodes and writes such trees back as JSON. The text constructor
 * types the root as an array or a schema object by its first bracket, then parseBody walks the
 * text once. It registers each member (keyed in objects, null-keyed in arrays) and recurses into a
 * fresh node for every nested object or array. Scalars become true, false, null, a double or the
 * narrowest of short, int and long, and strings are unescaped. toString writes a node through
 * writeObject and writeValue, and parseList maps a top-level array of objects through a
 * ValueAccessor.
 */
package com.norsato.tern.ext;

import com.norsato.tern.DataType;
import com.norsato.tern.FieldDef;
import com.norsato.tern.RecordType;
import com.norsato.tern.SchemaSource;
import com.norsato.tern.TypedValue;
import com.norsato.tern.ValueAccessor;
import com.norsato.tern.cache.CacheUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class JsonNode extends RowValues {
    /**
     * Used for nested values, which parseBody creates and then fills from a substring.
     */
    private JsonNode(RecordType type) {
        super(type);
    }

    /**
     * The root type follows whichever of '[' or '{' appears first. The whole text is parsed at
     * once, so the returned end index is not needed here.
     */
    private JsonNode(String string) {
        super(isArrayText(string) ? RecordType.ARRAY_TYPE : new SchemaType((String)null));
        this.parseBody(string);
    }
    /**
     * Scans only up to the first '{' or '['. It is true only when '[' comes first, so text with
     * neither bracket is typed as an object: " [ {" gives true, "x{[" gives false.
     */
    private static boolean isArrayText(String str) {
        boolean array = false;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if ('{' == c) break;
            if ('[' == c) {
                array = true;
                break;
            }
        }
        return array;
    }
    
    /**
     * Returns null for empty input. Each top-level value must hold an object castable to
     * SchemaSource, as nested objects wrapped by ofWrapper do. For example, [{"a":1},{"a":2}]
     * yields two accessor.read results, in order.
     */
    public static List parseList(String jsonStr, ValueAccessor accessor) {
        if (CacheUtils.isEmpty(jsonStr)) return null;
        final Collection coll = new JsonNode(jsonStr).values();
        final List list = new ArrayList(coll.size());
        for (Iterator iter = coll.iterator(); iter.hasNext();) {
            final TypedValue e = (TypedValue)iter.next();
            list.add(accessor.read((SchemaSource)e.getObject()));
        }
        return list;
    }
    
    /**
     * Parses the object or array that opens at the first bracket in string and registers its
     * members on this node. It returns the index just past the matching closer, relative to
     * string. With no bracket at all it returns string.length() and registers nothing.
     */
    private int parseBody(String string) {
        int i = 0;
        boolean array = false;
        for (; i < string.length(); i++) {
            char c = string.charAt(i);
            if ('{' == c) {
                i++;
                break;
            }
            if ('[' == c) {
                array = true;
                i++;
                break;
            }
        }
        
        String key = null;
        // Each pass reads one member: its key (objects only), its value, then the comma or closer
        // after it.
        for(;;) {
            if (i >= string.length()) return i;
            
            if (!array) {
                // An object with no keys, as "{}", ends at its '}'.
                while (i < string.length() && " \t\r\n".indexOf(string.charAt(i)) >= 0) i++;
                if (i < string.length() && '}' == string.charAt(i)) return i + 1;
                int begin = string.indexOf('"', i);
                if (-1 == begin) {
                    // The message quotes the input from its start rather than from i, cut to
                    // MAX_FORMAT_LENGTH characters.
                    throw new IllegalArgumentException("JSON格式串无效："+(string.length()>MAX_FORMAT_LENGTH?(string.substring(0,MAX_FORMAT_LENGTH)+"..."):string));
                }
                begin++;
                
                int end = string.indexOf('"', begin);
                if (-1 == end) throw formatError(string, begin);
                // Keys are taken verbatim between the two quotes and are not unescaped.
                key = string.substring(begin, end);
                
                begin = end + 1;
                end = string.indexOf(':', begin);
                if (-1 == end) throw formatError(string, begin);
                i = end + 1;
            } else key = null;
            
            TypedValue v;
            for (; i < string.length(); i++) {
                char c = string.charAt(i);
                if (' ' != c && '\t' != c && '\r' != c && '\n' != c) break;
            }
            if (i >= string.length()) throw formatError(string, i);
            char c = string.charAt(i);
            if ('"' == c) {
                int begin = i + 1;
                // begin stays on the first content character while i moves from quote to quote. A
                // quote after one backslash is skipped; a quote after two closes the string.
                for (;;) {
                    i = string.indexOf('"', ++i);
                    if (-1 == i) throw formatError(string, begin);
                    // the quote is escaped only by an odd number of backslashes
                    int slashes = 0;
                    while ('\\' == string.charAt(i - 1 - slashes)) slashes++;
                    if (slashes % 2 == 0) break;
                }
                v = TypedValue.ofString(unescape(string.substring(begin, i), new StringBuilder()).toString());
                i++;
            } else {
                if ('{' == c || '[' == c) {
                    // A nested node gets the array type, or a SchemaType named after its key (null
                    // inside arrays). Parsing a substring makes the returned offset relative to i.
                    // In {"a":{"b":1}} the inner parse starts at 5 and returns 7, so i becomes 12,
                    // where the outer '}' ends the call with 13.
                    final JsonNode n = new JsonNode('['==c ? RecordType.ARRAY_TYPE : new SchemaType(key));
                    i += n.parseBody(string.substring(i));
                    v = TypedValue.ofWrapper(n);
                } else {
                    // A bare token runs up to the next space, comma, CR, LF, '}' or ']'.
                    int end = i;
                    for (; end < string.length(); end++) {
                        c = string.charAt(end);
                        if (' '==c || ','==c || '\r'==c || '\n'==c || '}'==c || ']'==c) break;
                    }
                    // An empty token means a closer sits where a value was expected. A ']' with no
                    // key ends the array, which is how "[]" parses: the call returns 2.
                    if (end == i) {
                        if (']' == string.charAt(i) && null == key) return i + 1;
                        throw formatError(string, i);
                    }
                    
                    final String valueStr = string.substring(i, end);
                    if ("true".equals(valueStr)) {
                        v = TypedValue.TRUE;
                    } else if ("false".equals(valueStr)) {
                        v = TypedValue.FALSE;
                    } else if ("null".equals(valueStr)) {
                        v = TypedValue.NULL;
                    } else {
                        // Any token containing a dot is parsed as a double. Every other token goes
                        // to Long.parseLong, so 1e5 or an unknown word throws
                        // NumberFormatException.
                        if (-1 != valueStr.indexOf('.')) {
                            v = TypedValue.ofDouble(Double.valueOf(Double.parseDouble(valueStr)));
                        } else {
                            long vl = Long.parseLong(valueStr);
                            // The narrowest type is chosen: 100 gives a short, 70000 an int, and
                            // 3000000000 a long.
                            if (vl < Integer.MIN_VALUE || vl > Integer.MAX_VALUE) {
                                v = TypedValue.ofLong(vl);
                            } else {
                                if (vl < Short.MIN_VALUE || vl > Short.MAX_VALUE) {
                                    v = TypedValue.ofInt((int)vl);
                                } else {
                                    v = TypedValue.ofShort((short)vl);
                                }
                            }
                        }
                    }
                    i += valueStr.length();
                }
            }
            register(key, v);
            // Reset so that input ending right after a value matches no separator; the next pass
            // then returns at the length test at the top.
            c = '\0';
            for (; i < string.length(); i++) {
                c = string.charAt(i);
                if (' ' != c && '\t' != c && '\r' != c && '\n' != c) break;
            }
            
            if (',' == c) {
                i++;
                continue;
            }
    
            if ('}' == c) {
                // A closer must match the bracket this call opened; a mismatch raises formatError.
                if (array) throw formatError(string, i);
                return i + 1;
            }
            
            if (']' == c) {
                if (!array) throw formatError(string, i);
                return i + 1;
            }
        }
    }
    
    /**
     * The output follows the registered values and, for objects, the order of the record type's
     * fields, so the original spacing is not kept.
     */
    public final String toString() {
        return writeObject(this, new StringBuilder()).toString();
    }
    
    /**
     * Appends the decoded form of string to rslt and returns rslt. A backslash that ends the
     * string is kept as a plain backslash.
     */
    private static StringBuilder unescape(String string, StringBuilder rslt) {
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if ('\\' == c) {
                if (++i < string.length()) {
                    c = string.charAt(i);
                    switch (c) {
                    case 'b':
                        rslt.append('\b');
                        break;
                    case 'f':
                        rslt.append('\f');
                        break;
                    case 'n':
                        rslt.append('\n');
                        break;
                    case 'r':
                        rslt.append('\r');
                        break;
                    case 't':
                        rslt.append('\t');
                        break;
                    case '\\':
                    case '"':
                    case '/':
                        rslt.append(c);
                        break;
                    case 'u':
                        if (i + 4 < string.length()) {
                            int j = CacheUtils.parseHex(string.substring(i + 1, i + 5), 4, Integer.MAX_VALUE);
                            if (Integer.MAX_VALUE==j) {
                                rslt.append("\\u");
                                break;
                            }
                            rslt.append((char)j);
                            i+=4;
                            break;
                        }
                        rslt.append("\\u");
                        break;
                    default:
                        rslt.append('\n').append(c);
                        break;
                    }
                } else rslt.append('\\');
            } else rslt.append(c);
        }
        return rslt;
    }
    
    /**
     * true and false are recognised only by identity with TRUE and FALSE. Any other 1 or
     * 0 is written as a number.
     */
    private static void writeValue(final TypedValue n, final StringBuilder buffer) {
        // A null reference and a null-typed value both print null.
        if (null==n||n.isNull()) buffer.append("null");
        else if (TypedValue.TRUE == n) buffer.append("true");
        else if (TypedValue.FALSE == n) buffer.append("false");
        else {
            final DataType kind = n.getType();
            // Integer kinds are written from getLong, before the null-object test below.
            if (DataType.INT16==kind || DataType.INT32==kind || DataType.INT64==kind || DataType.BYTE==kind) {
                buffer.append(n.getLong());
            } else if (null==n.getObject()){
                buffer.append("null");
            } else if (DataType.DATE==kind) {
                buffer.append('"').append(CacheUtils.formatDate(n.getDate())).append('"');
            } else if (DataType.STRING==kind || DataType.ID==kind) {
                buffer.append('"');
                writeEscaped(n.getString(), buffer);
                buffer.append('"');
            } else if (DataType.DOUBLE==kind) {
                buffer.append(n.getDouble());
            } else if (DataType.MAPPED==kind) {
                // Mapped values are nested nodes and are written recursively.
                writeObject((SchemaSource)n.getObject(), buffer);
            } else {
                // Every remaining kind is written as a quoted, escaped string taken from
                // getString.
                buffer.append('"');
                writeEscaped(n.getString(), buffer);
                buffer.append('"');
            }
        }
    }
    
    /**
     * Arrays write their values in collection order, separated by commas. Objects write one member
     * per field of the record type, in field order, looking each up by name. Field names are
     * written without escaping, and a null lookup result is written as null.
     */
    private static StringBuilder writeObject(final SchemaSource c, final StringBuilder rslt) {
        final RecordType kind = c.getType();
        if (kind.isArray()) {
            final Collection coll = c.values();
            rslt.append('[');
            boolean first = true;
            for (Iterator iter = coll.iterator(); iter.hasNext();) {
                final TypedValue n = (TypedValue)iter.next();
                if (first) first = false;
                else rslt.append(',');
                writeValue(n, rslt);
            }
            rslt.append(']');
            return rslt;
        }
        rslt.append('{');
        
        for (int i = 0; i < kind.size(); i++) {
            if (i > 0) rslt.append(',');
            final FieldDef fn = kind.field(i);
            final TypedValue n = c.lookup(fn.name);
            rslt.append('"').append(fn.name).append("\":");
            writeValue(n, rslt);
        }
        rslt.append('}');
        return rslt;
    }
    
    private static StringBuilder writeEscaped(String string, StringBuilder rslt) {
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
            case '\\':
                rslt.append("\\\\");
                break;
            case '"':
                rslt.append("\\\"");
                break;
            case '/':
                rslt.append("\\/");
                break;
            case '\b':
                rslt.append("\\b");
                break;
            case '\f':
                rslt.append("\\f");
                break;
            case '\n':
                rslt.append("\\n");
                break;
            case '\r':
                rslt.append("\\r");
                break;
            case '\t':
                rslt.append("\\t");
                break;
            default:
                if (' '==c || '!'==c || (c >= '#' && c <= '[')  || c >= ']' || c < 0) rslt.append(c);
                else {
                    rslt.append("\\u");
                    CacheUtils.appendHexShort((short)c, rslt);
                }
                break;
            }
        }
        return rslt;
    }
    
    /**
     * The message shows at most MAX_FORMAT_LENGTH characters, starting at pos.
     */
    private static IllegalArgumentException formatError(String string, int pos) {
        if (string.length() > pos + MAX_FORMAT_LENGTH) return new IllegalArgumentException("JSON illegal format, at "+pos+" of:"+string.substring(pos,pos+MAX_FORMAT_LENGTH)+"...");
        else return new IllegalArgumentException("JSON illegal format, at "+pos+" of:"+string.substring(pos));
    }

    /**
     * Caps how much input text an error message quotes.
     */
    static private final int MAX_FORMAT_LENGTH = 100;
}
