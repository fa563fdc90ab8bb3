/*
 * Receives a callback for each of three phases: open, close and flush.
 */
package com.norsato.tern;

public interface PhaseListener {
    void onOpen();

    void onClose();

    void onFlush();
}
