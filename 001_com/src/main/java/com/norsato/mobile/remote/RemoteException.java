/*
 * An IOException that carries only a message.
 */
package com.norsato.mobile.remote;

import java.io.IOException;

public final class RemoteException extends IOException {
    public RemoteException(String message) {
        super(message);
    }
}
