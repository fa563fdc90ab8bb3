/*
 * Pairs a name with an int id in two final fields.
 */
package com.norsato.tern;

public final class NamedId {
    public final String name;
    public final int id;

    public NamedId(String name, int id) {
        this.name = name;
        this.id = id;
    }
}
