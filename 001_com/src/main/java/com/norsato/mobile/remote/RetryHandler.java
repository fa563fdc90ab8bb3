/*
 * Retry policy for the pooled client: a request is retried only after a connect timeout or a
 * no-response error, and only while fewer than two attempts have failed, so one retry at most.
 */
package com.norsato.mobile.remote;

import java.io.IOException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.HttpContext;

final class RetryHandler  implements HttpRequestRetryHandler {
    final ServiceClient client;

    RetryHandler(ServiceClient client) {
        this.client = client;
    }

    public final boolean retryRequest(IOException cause, int failedCount, HttpContext httpContext) {
        if (failedCount < 2) {
            if (cause instanceof ConnectTimeoutException || cause instanceof NoHttpResponseException) {
                return true;
            }
        }
        return false;
    }
}
