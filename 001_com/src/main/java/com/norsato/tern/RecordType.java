/*
 * Describes a named record as a list of FieldDef entries, with subclasses supplying field(i) and
 * size() and the shared helpers building on those two. Record types are built with reg false, so
 * they never enter DataType's name table, and equality compares names only. of() builds a
 * SortedRecordType, which sorts fields by name ignoring case and finds them by binary search,
 * while parse() builds a FixedRecordType, which keeps declared order and uses the linear
 * indexOfField.
 */
package com.norsato.tern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class RecordType extends DataType {
    /**
     * Shares the name "array" with DataType.ARRAY but has no fields and reports isArray true.
     */
    public static final RecordType ARRAY_TYPE = new EmptyRecordType(DataType.ARRAY.getName());

    protected RecordType(Class vc) {
        this(vc.getSimpleName());
    }

    protected RecordType(String n) {
        super(n, false);
    }

    public static FieldDef defaultField() {
        return FieldDef.STRING_ID_FIELD;
    }

    public abstract FieldDef field(int i);

    /**
     * Scans from the last field backward, so with duplicate names the last index wins; names match
     * case-sensitively, and -1 means none.
     */
    public int indexOfField(String name) {
        for (int i = size() - 1; i >= 0; i--) {
            if (field(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public abstract int size();

    @Override
    public boolean equals(Object o) {
        return this == o ? true : o instanceof RecordType ? getName().equals(((RecordType) o).getName()) : false;
    }

    /**
     * Builds a fresh array on each call, so callers may reorder it without touching the type.
     */
    public final FieldDef[] getFields() {
        FieldDef[] fields = new FieldDef[size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = field(i);
        }
        return fields;
    }

    @Override
    public String toString() {
        // Sixteen chars per field plus sixteen is only a capacity estimate; the output has the
        // form parse reads, like "Order{int32 id;string name;}".
        return appendTo(new StringBuilder((size() * 16) + 16)).toString();
    }

    private StringBuilder appendTo(StringBuilder sb) {
        sb.append(getName());
        sb.append('{');
        for (int i = 0; i < size(); i++) {
            FieldDef fd = field(i);
            sb.append(fd.getType().getName());
            sb.append(' ');
            sb.append(fd.getName());
            sb.append(';');
        }
        sb.append('}');
        return sb;
    }

    public static RecordType of(Class vc, FieldDef... fields) {
        return new SortedRecordType(vc, fields);
    }

    public static RecordType of(String typeName, FieldDef... fields) {
        return new SortedRecordType(typeName, fields);
    }

    /**
     * Parses a declaration of the form "Name{type field; type field;}", skipping
     * comments between the fields.
     */
    public static RecordType parse(String input) {
        // Reading index 0 first makes empty input throw StringIndexOutOfBoundsException; only
        // spaces and tabs count as blanks throughout, not newlines.
        char c = input.charAt(0);
        int i = 0;
        while (i < input.length()) {
            c = input.charAt(i);
            if (' ' != c && '\t' != c) {
                break;
            }
            i++;
        }
        // The type name is the text before '{' with surrounding blanks trimmed, so
        // "Order {" gives "Order".
        int p1 = input.indexOf('{', i);
        if (-1 == p1) {
            throw new IllegalArgumentException("bad format 2.");
        }
        int p0;
        // Walks back from just before '{' to trim trailing blanks, so a '{' right after the
        // leading blanks gives an empty type name.
        for (p0 = p1 - 1; p0 > i; p0--) {
            c = input.charAt(p0);
            if (' ' != c && '\t' != c) {
                break;
            }
        }
        String typeName = input.substring(i, p0 + 1);
        i = p1 + 1;
        List fds = new ArrayList();
        while (true) {
            while (i < input.length()) {
                c = input.charAt(i);
                if (!(' ' == c || '\t' == c)) {
                    break;
                }
                i++;
            }
            // A // comment runs to the next '\n'. It must end with a newline, or the parse
            // throws.
            if ('/' == c && i + 1 < input.length() && '/' == input.charAt(i + 1)) {
                i++;
                i = input.indexOf('\n', i);
                if (-1 == i) {
                    throw new IllegalArgumentException("bad format(notfind char '\\n')");
                }
                for (i += 1; i < input.length(); i++) {
                    c = input.charAt(i);
                    if (!(' ' == c || '\t' == c)) {
                        break;
                    }
                }
            }
            // Jumps from '/' to '/' until one is preceded by '*', then skips blanks after that
            // closing slash.
            if ('/' == c && i + 1 < input.length() && '*' == input.charAt(i + 1)) {
                do {
                    i++;
                    i = input.indexOf('/', i);
                    if (-1 == i) {
                        throw new IllegalArgumentException("bad format('' expected)");
                    }
                } while ('*' != input.charAt(i - 1));
                i++;
                while (i < input.length()) {
                    c = input.charAt(i);
                    if (!(' ' == c || '\t' == c)) {
                        break;
                    }
                    i++;
                }
            }
            if ('}' != c) {
                // The type token runs from i to the next blank or tab, or to the end of input.
                for (p1 = i + 1; p1 < input.length(); p1++) {
                    c = input.charAt(p1);
                    if (' ' == c || '\t' == c) {
                        break;
                    }
                }
                String s = input.substring(i, p1);
                if (s.length() == 0) {
                    throw new IllegalArgumentException("bad format(type name expected)");
                }
                // Known names resolve to the shared constants, so "int32 id" yields
                // FieldDef.INT32_ID_FIELD, while an unknown name gets a new unregistered DataType.
                DataType type = (DataType) DataType.TYPES_BY_NAME.get(s);
                if (type == null) {
                    type = new DataType(s, false);
                }
                // Steps over the blank that ended the type token, then skips further blanks to the
                // start of the name.
                p1++;
                while (p1 < input.length()) {
                    c = input.charAt(p1);
                    if (!(' ' == c || '\t' == c)) {
                        break;
                    }
                    p1++;
                }
                p0 = p1;
                // The field name is everything up to ';' with trailing blanks cut, so a
                // name may contain inner blanks.
                int semi = input.indexOf(';', p0);
                if (-1 == semi) {
                    throw new IllegalArgumentException("bad format(';' expected) at " + p0);
                }
                // Trims trailing blanks back to p0, so a ';' right after the blanks gives an empty
                // field name.
                for (p1 = semi - 1; p1 >= p0; p1--) {
                    c = input.charAt(p1);
                    if (' ' != c && '\t' != c) {
                        break;
                    }
                }
                fds.add(FieldDef.of(type, input.substring(p0, p1 + 1)));
                i = semi + 1;
                if (i < input.length()) {
                    continue;
                }
            }
            // Fields keep their declared order here, unlike of(), so "B{int32 b; int32 a;}" keeps
            // b before a.
            return new FixedRecordType(typeName, (FieldDef[]) fds.toArray(new FieldDef[fds.size()]));
        }
    }

    static final class FixedRecordType extends RecordType {
        final FieldDef[] fields;

        FixedRecordType(String n, FieldDef[] fields) {
            super(n);
            this.fields = fields;
        }

        public final FieldDef field(int i) {
            return fields[i];
        }

        public final int size() {
            return fields.length;
        }
    }

    static final class SortedRecordType extends RecordType {
        final FieldDef[] fields;

        /**
         * Both constructors keep the caller's array and sort it in place by name ignoring case, so
         * the caller sees the new order.
         */
        SortedRecordType(String n, FieldDef[] fields) {
            super(n);
            this.fields = fields;
            Arrays.sort(this.fields, FieldDef.BY_NAME);
        }

        SortedRecordType(Class vc, FieldDef[] fields) {
            super(vc);
            this.fields = fields;
            Arrays.sort(this.fields, FieldDef.BY_NAME);
        }

        /** Binary search, the fields being sorted by name ignoring case. */
        public final int indexOfField(String name) {
            int high = fields.length - 1;
            int low = 0;
            while (low <= high) {
                int mid = (low + high) >> 1;
                int cmp = fields[mid].name.compareToIgnoreCase(name);
                if (cmp < 0) {
                    low = mid + 1;
                    continue;
                }
                // Zero is a case-insensitive match, so "ID" finds field "id"; with duplicate names
                // any matching index may be returned.
                if (cmp <= 0) {
                    return mid;
                }
                high = mid - 1;
            }
            return -1;
        }

        public final FieldDef field(int i) {
            return fields[i];
        }

        public final int size() {
            return fields.length;
        }
    }
}
