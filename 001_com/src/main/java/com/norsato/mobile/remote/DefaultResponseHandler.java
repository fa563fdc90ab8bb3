/*
 * Default handler for RemoteClient: replies pass through unchanged, and each failure is logged and
 * turned into an error Response that carries the request id and the exception text.
 */
package com.norsato.mobile.remote;

import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.NoHttpResponseException;

import com.norsato.tern.cache.CacheUtils;

final class DefaultResponseHandler implements RemoteClient.ResponseHandler {

    @Override
    public final Response handleResponse(Response response, Request request) {
        return response;
    }

    @Override
    public final Response handleError(Exception e, Request request) {
        CacheUtils.logger.error(e.toString(), e);
        // Socket, unknown-host and no-response failures get one negative status, and every other
        // exception gets a different one, so callers can tell these network failures apart.
        if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof NoHttpResponseException)
            return new Response(request.id, -61440, e.toString());
        return new Response(request.id, -57344, e.toString());
    }

}
