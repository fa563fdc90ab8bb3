/*
 * Background thread that, until its client's closed flag is set, wakes every ten seconds and drops
 * the pool's expired connections and those idle over sixty seconds.
 */
package com.norsato.mobile.remote;

import java.util.concurrent.TimeUnit;

final  class ConnectionCloser extends Thread {
    final ServiceClient client;

    ConnectionCloser(ServiceClient client, String name) {
        super(name);
        this.client = client;
    }

    public final void run() {
        while (!this.client.closed) {
            try {
                sleep(1000l * 10l);
            } catch (InterruptedException interrupted) {
            }
            this.client.connManager.closeExpiredConnections();
            this.client.connManager.closeIdleConnections(60l, TimeUnit.SECONDS);
        }
    }
}
