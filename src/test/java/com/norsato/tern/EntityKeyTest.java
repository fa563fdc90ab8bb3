/*
 * Keys built by parse and by of from the same type and id are equal and hash alike, and parse
 * ignores a trailing !x on the id.
 */
package com.norsato.tern;

import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class EntityKeyTest {

    @Test
    public void equalKeysMeetInHashSets() {
        Set<EntityKey> keys = new HashSet<EntityKey>();
        keys.add(EntityKey.parse("KyOrder$0A1B2C3D-0100"));
        assertTrue(keys.contains(EntityKey.of("0A1B2C3D-0100", "KyOrder")));
        assertTrue(keys.contains(EntityKey.parse("KyOrder$0A1B2C3D-0100!x")));
    }
}
