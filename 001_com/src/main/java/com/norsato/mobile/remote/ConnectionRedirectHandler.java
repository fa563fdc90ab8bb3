/*
 * Redirect handler for the Apache HTTP client that refuses every automatic redirect, so a 3xx
 * response reaches the caller as is.
 */
package com.norsato.mobile.remote;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Follows no redirect itself: ServiceClient reads a 301 and moves to the new address on its own.
 */
final class ConnectionRedirectHandler extends DefaultRedirectHandler {
    final ServiceClient client;

    ConnectionRedirectHandler(ServiceClient client) {
        this.client = client;
    }

    public final boolean isRedirectRequested(HttpResponse response, HttpContext context) {
        // Answering false for every response keeps the default handler's redirect logic from ever
        // running.
        return false;
    }
}
