package com.norsato.tern;

import com.norsato.tern.cache.CacheUtils;
import java.io.Serializable;

/**
 * The text has the form "type$id!sub". For "Order$abc!x": type is "Order", getId() is "Order$abc",
 * and getBareId() is "abc".
 */
public final class EntityKey implements Serializable {
    public static final EntityKey NULL;
    final int idStart, idEnd;
    final String text;
    final int numericId;

    static {
        // NULL has empty text, a null type, and an empty id and bare id.
        NULL = new EntityKey(null);
    }

    private EntityKey(String t) {
        if (t == null || t.length() == 0) {
            this.idStart = 0;
            this.idEnd = 0;
            this.text = "";
            this.numericId = 0;
            return;
        }
        this.text = t;
        // Without '$' the key has no type, and without '!' the id runs to the end of the text.
        int p1 = this.text.indexOf('$');
        p1 = -1 == p1 ? 0 : p1 + 1;
        int p2 = this.text.indexOf('!', p1);
        if (-1 == p2) {
            p2 = this.text.length();
        }
        this.idStart = p1;
        this.idEnd = p2;
        String iStr = this.text.substring(this.idStart, this.idEnd);
        // Parsed only when the part between '$' and '!' is 8 characters long. Otherwise numericId
        // is 0, for example for "abc".
        this.numericId = 8 == iStr.length() ? CacheUtils.parseId(iStr) : 0;
    }

    private EntityKey(String idpart, String escapesubpart, String type) {
        // Unlike the parsing constructor, this parses idpart whatever its length.
        this.numericId = CacheUtils.parseId(idpart);
        if (type != null) {
            StringBuilder sb = new StringBuilder(String.valueOf(type));
            sb.append('$');
            sb.append(idpart);
            idpart = sb.toString();
            this.idStart = type.length() + 1;
        } else {
            this.idStart = 0;
        }
        if (escapesubpart != null) {
            this.idEnd = idpart.length();
            StringBuilder sb = new StringBuilder(String.valueOf(idpart));
            sb.append('!');
            sb.append(escapesubpart);
            this.text = sb.toString();
            return;
        }
        this.text = idpart;
        this.idEnd = idpart.length();
    }

    public final String getType() {
        return this.idStart > 0 ? this.text.substring(0, this.idStart - 1) : null;
    }

    /**
     * Includes the type prefix. Only the "!..." part is cut off.
     */
    public final String getId() {
        return this.text.length() == this.idEnd ? this.text : this.text.substring(0, this.idEnd);
    }

    public final String getBareId() {
        return this.idEnd == 0 ? "" : this.text.substring(this.idStart, this.idEnd);
    }

    public final String toString() {
        return this.text;
    }

    public final EntityKey withTypeOf(Class type) {
        return withType(simpleNameOf(type));
    }

    /**
     * Returns this unchanged when the type already matches. newType must not be null.
     */
    public final EntityKey withType(String newType) {
        return !newType.equals(getType()) ? new EntityKey(getBareId(), this.text.length() == this.idEnd ? "" : this.text.substring(this.idEnd + 1), newType) : this;
    }

    public static final boolean isEmpty(EntityKey id) {
        return id == null || id.text.length() == 0;
    }

    /**
     * Refuses a key that is empty or has no type, before an entity is attached under it.
     */
    public static final void checkKey(EntityKey id) {
        if (isEmpty(id) || id.getType() == null) {
            throw new IllegalArgumentException("无效ID:" + id);
        }
    }

    /**
     * Keys are equal when their text up to '!' matches. A non-key is compared by parsing its
     * toString().
     */
    public final boolean equals(Object o) {
        return this == o ? true : o instanceof EntityKey ? getId().equals(((EntityKey) o).getId()) : getId().equals(parse(o.toString()).getId());
    }

    public final int hashCode() {
        return getId().hashCode();
    }

    public static final EntityKey parse(String t) {
        return (t == null || t.length() == 0) ? NULL : new EntityKey(t);
    }

    public static final EntityKey of(String idpart, String type) {
        return new EntityKey(idpart, null, type);
    }

    public static final String getType(String id) {
        return parse(id).getType();
    }

    private static String simpleNameOf(Class type) {
        return type == null ? null : type.getSimpleName();
    }

    public static final String bareIdOf(String id) {
        return parse(id).getBareId();
    }

    /**
     * For example, "1" with B.class gives "B$1", and "A$1" with B.class gives "B$A^1". Text that
     * has '$' needs a non-null type.
     */
    public static final String qualify(String text, Class type) {
        String t = simpleNameOf(type);
        int p1 = text.indexOf('$');
        if (-1 == p1) {
            StringBuilder sb = new StringBuilder();
            if (t != null && t.length() > 0) {
                sb.append(t);
                sb.append('$');
            }
            text = sb.append(text).toString();
        } else {
            String oldT = text.substring(0, p1);
            // Text that already has this type and a '^' after the '$' is returned as it is.
            if (!t.equals(oldT) || -1 == text.indexOf('^', p1)) {
                StringBuilder sb = new StringBuilder(String.valueOf(t));
                sb.append('$');
                sb.append(oldT);
                sb.append('^');
                sb.append(text.substring(p1 + 1));
                text = sb.toString();
            }
        }
        return text;
    }

    public final String getEscapedId() {
        String bareId = getBareId();
        // Undoes qualify for a bare id with '^'. For example, "B$A^1" gives the bare id "A^1", which
        // turns into "A$1".
        return -1 != bareId.indexOf('^') ? bareId.replaceFirst("\\^", "\\$") : getId();
    }
}
