/*
 * Keeps record types by name and resolves clashes when one registers. A free name stores the type
 * as given, while a taken name keeps the stored type and either accepts the newcomer as equal or
 * stores a sorted copy under a numbered name.
 */
package com.norsato.tern;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

public class TypeRegistry {
    protected final HashMap types;

    public TypeRegistry() {
        this.types = new HashMap();
    }

    public final RecordType findType(String name) {
        return (RecordType) this.types.get(name);
    }

    /**
     * Registers a type; a differing type whose name is taken is registered as
     * "name.1", "name.2" and so on.
     */
    public final RecordType register(RecordType newType) {
        RecordType t = (RecordType) this.types.get(newType.getName());
        if (t == null) {
            this.types.put(newType.getName(), newType);
        } else {
            // The same instance, or equal fields in the same order, counts as a match; the
            // newcomer is returned but not stored.
            if (t != newType) {
                if (t.size() == newType.size()) {
                    int i = t.size() - 1;
                    while (i >= 0) {
                        if (!t.field(i).equals(newType.field(i))) {
                            break;
                        }
                        i--;
                    }
                    if (i < 0) {
                        return newType;
                    }
                }
                // With "Order" taken and "Order.1" free, a copy named "Order.1" is stored and
                // returned; setLength trims back to "Order." after each miss.
                StringBuilder sb = new StringBuilder(newType.getName().length() + 4);
                sb.append(newType.getName());
                sb.append('.');
                int i = 1;
                while (i < 100) {
                    sb.append(i);
                    String n = sb.toString();
                    RecordType s = (RecordType) this.types.get(n);
                    if (s == null) {
                        // The copy is a SortedRecordType, so its fields are sorted by name even if
                        // newType kept declared order.
                        newType = RecordType.of(n, newType.getFields());
                        this.types.put(newType.getName(), newType);
                        return newType;
                    }
                    // A type with the same fields already stored under this name is reused.
                    if (Arrays.equals(s.getFields(), RecordType.of(n, newType.getFields()).getFields())) {
                        return s;
                    }
                    sb.setLength(newType.getName().length() + 1);
                    i++;
                }
                // Reached only after "name.1" through "name.99" all fail.
                throw new IllegalArgumentException("太多重名的项啦，最后试到此名称还是不可用：" + sb.toString());
            }
        }
        return newType;
    }

    public final Collection values() {
        return this.types.values();
    }
}
