/*
 * Retry policy for Apache HttpClient: after a connect timeout or a missing response on the first
 * attempt it allows one retry; any other exception is never retried.
 */
package com.norsato.ui.app;

import java.io.IOException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.HttpContext;

final class HttpRetryHandler implements HttpRequestRetryHandler {
	public final boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		boolean retry = false;
		if (executionCount < 2 && ((exception instanceof ConnectTimeoutException) || 
				exception instanceof NoHttpResponseException)) {
			retry = true;
		}
		return retry;
	}
}
