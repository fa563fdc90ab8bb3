/*
 * An immutable name and value pair passed to RemoteClient calls; RequestMapper writes each one as
 * a field of the encoded request.
 */
package com.norsato.mobile.remote;

public final class Param {
    public final String name;
    public final Object value;

    private Param(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public final static Param of(String name, Object value) {
        return new Param(name, value);
    }

    /**
     * Request compares the last parameter to this shared instance by reference, so an equal
     * Param.of("unnotify", 1) does not match.
     */
    public final static Param UNNOTIFY = new Param("unnotify", 1);

    public final static Param UNNOTIFY_FORBIDDEN = new Param("unnotify_forbidden", 1);
}
