/*
 * Contract for registering objects that can be told to flush.
 */
package com.norsato.tern.cache;

public interface FlushRegistry {

    public void register(Flushable flushable);

    public interface Flushable {

        public void flush();
    }

}
