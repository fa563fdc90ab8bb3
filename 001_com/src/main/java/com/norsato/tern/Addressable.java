/*
 * Marks an object that can report its own EntityKey.
 */
package com.norsato.tern;

public interface Addressable {
    EntityKey getKey();
}
