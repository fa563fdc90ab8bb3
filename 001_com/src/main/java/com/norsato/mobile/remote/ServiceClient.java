/*
 * Sends signed HTTP POST exchanges to three endpoints over one shared, thread-safe connection
 * pool. The constructor parses the addresses, sets timeouts and pool limits, and starts a daemon
 * thread that sweeps stale connections. Each send has an ExchangeCallback write the body into
 * memory, adds identity, time-key and signature headers, and on a 200 hands the body,
 * gzip-unwrapped when needed, back to the callback. A 301 to a new absolute Location replaces the
 * stored endpoint and the request goes out again; other statuses become exceptions. Keys, channel
 * and app name are read at each send, so setters take effect on the next request.
 */
package com.norsato.mobile.remote;

import android.content.Context;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import com.norsato.tern.cache.CacheUtils;

public final class ServiceClient {
    /**
     * serviceUri, syncUri and downloadUri are read at the start of every send and overwritten when
     * that endpoint answers 301.
     */
    URI serviceUri,  reportUri;
    /**
     * sessionKey goes into the Z-KEY header; signKey starts the signed string, and while it is
     * null String.valueOf makes that prefix the text "null".
     */
    String sessionKey,  signKey;
    String deviceId,  clientVersion,  userAgent,  acceptLanguage;
    ThreadSafeClientConnManager connManager;
    HttpParams httpParams;
    boolean ready = true;
    /**
     * Polled by the sweeper thread; once true, it stops after its current sweep.
     */
    boolean closed = false;
    /**
     * Both handlers are shared by every HttpClient that createHttpClient builds.
     */
    HttpRequestRetryHandler retryHandler = new RetryHandler(this);
    DefaultRedirectHandler redirectHandler = new ConnectionRedirectHandler(this);
    String channel,appName;
    Context context;
    URI syncUri;
    URI downloadUri;

    /**
     * writeRequest is called once per attempt, so in sendToServiceUri it runs again after each
     * 301; readResponse is called only on a 200, and the stream is closed as soon as it returns.
     */
    public interface ExchangeCallback {
        void writeRequest(OutputStream out) throws IOException;

        void readResponse(InputStream in) throws IOException;
    }

    public ServiceClient( Context context, String serviceAddress, String reportAddress, String syncAddress, String downloadAddress,  String sessionKey, String deviceId, String screenSize, String version) {
        this.context = context;
        // Addresses are parsed in order, so a bad one is logged and leaves its own URI and every
        // later one null.
        try {
            this.serviceUri = new URI(serviceAddress);
            this.reportUri = new URI(reportAddress);
            this.syncUri = new URI(syncAddress);
            this.downloadUri = new URI(downloadAddress);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            CacheUtils.logger.error("无效URI " + serviceAddress + "," + reportAddress, e);
        }
        // The session key is passed through CacheUtils.clean here and again in setSessionKey.
        this.sessionKey = CacheUtils.clean(sessionKey);
        this.signKey = null;
        this.deviceId = deviceId;
        this.clientVersion = version;
        // The screen size (AppCore passes width x height) goes into User-Agent; the pp-chn header
        // reads the channel field, which stays null until setChannel. Example: model "Pixel",
        // version "2.1", release "9", screen size "480x800" gives "Pixel/2.1(android;9;480x800)".
        this.userAgent = new StringBuilder(String.valueOf(Build.MODEL)).append("/").append(version).append("(android;").append(Build.VERSION.RELEASE).append(";").append(screenSize).append(")").toString();
        this.acceptLanguage = "zh-CN";
        this.httpParams = new BasicHttpParams();
        // Connect timeout 10 s, socket read timeout 60 s, both in milliseconds.
        HttpConnectionParams.setConnectionTimeout(this.httpParams, 10 * 1000);
        HttpConnectionParams.setSoTimeout(this.httpParams, 60 * 1000);
        // With Expect: 100-continue off, the body is sent straight after the headers without
        // waiting for an interim reply.
        HttpProtocolParams.setUseExpectContinue(httpParams, false);
        // Pool limits: 200 connections overall, 20 per route by default, and 50 for the plain
        // route to serviceUri's host on port 80; an https route to that host is a different route
        // and keeps 20.
        ConnManagerParams.setMaxTotalConnections(this.httpParams, 200);
        ConnPerRouteBean connPerRouteBean = new ConnPerRouteBean(20);
        HttpHost httpHost = new HttpHost(this.serviceUri.getHost(), 80);
        connPerRouteBean.setMaxForRoute(new HttpRoute(httpHost), 50);
        ConnManagerParams.setMaxConnectionsPerRoute(this.httpParams, connPerRouteBean);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // One pool serves every HttpClient made by createHttpClient, so connections are reused
        // across calls and threads.
        this.connManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        // hashCode in the name tells apart the sweepers of several clients.
        Thread connectionCloser = new ConnectionCloser(this, "CloseConnectionThread" + hashCode());
        // As a daemon the sweeper does not keep the process alive after other threads end.
        connectionCloser.setDaemon(true);
        connectionCloser.start();
    }

    public final void setSessionKey(String sessionKey) {
        this.sessionKey = CacheUtils.clean(sessionKey);
    }

    public final void setSignKey(String signKey) {
        this.signKey = signKey;
    }
    
    public final void setChannel(String channel) {
        this.channel = CacheUtils.clean(channel);
    }
    public final void setAppName(String appName) {
        this.appName = CacheUtils.clean(appName);
    }
    

    /**
     * Loops until a 200 arrives: each pass builds a fresh client on the shared pool, signs and
     * posts to the current serviceUri, and a 301 stores the new URI and loops; then the body is
     * checked for emptiness, unwrapped if gzip, and passed to readResponse.
     */
    public final void sendToServiceUri(ServiceClient.ExchangeCallback exchangeCallback) throws IOException {
        HttpResponse httpResponse = null;
        HttpEntity entity = null;
        InputStream contentStream = null;
        // a 301 switches serviceUri and the request is repeated
        while (true) {
            // Read on each pass, so the URI stored by a 301 is the one posted to next.
            URI targetURI = serviceUri;
            HttpClient httpClient = createHttpClient();
            HttpPost httpPost = new HttpPost(targetURI);
            httpPost.addHeader("Content-Type", "x-omni/hex");
            httpPost.addHeader("User-Agent", userAgent);
            httpPost.addHeader("Accept-Language", acceptLanguage);
            httpPost.addHeader("Z-ID", deviceId);
            httpPost.addHeader("Z-BIZ", "sns");//业务名称
            httpPost.addHeader("pp-chn",channel);//渠道
            httpPost.addHeader("apk-n",appName);//apk名称
            // Hex milliseconds, a dash, then the session key; for example time 4096 and session
            // key "s1" give "1000-s1".
            String timeKey = new StringBuilder(Long.toHexString(System.currentTimeMillis())).append("-").append(sessionKey).toString();
            httpPost.addHeader("Z-KEY", timeKey);
            httpPost.addHeader("Accept-Encoding", "gzip, deflate");
            // The signed string is signKey, timeKey and the URI path, for example "k" + "1000-s1"
            // + "/api" gives "k1000-s1/api"; the host and body are not part of it.
            String signContent = new StringBuilder(String.valueOf(this.signKey)).append(timeKey).append(targetURI.getPath()).toString();
            String md5 = CacheUtils.sign(signContent);
            httpPost.addHeader("Z-SIGN", md5);
            // The body is buffered whole so it can be sent as a byte-array entity, which lets the
            // retry handler resend it.
            ByteArrayOutputStream writer = new ByteArrayOutputStream();
            exchangeCallback.writeRequest(writer);
            httpPost.setEntity(new ByteArrayEntity(writer.toByteArray()));
            // Retries from RetryHandler and redirects from the redirect handler happen inside
            // execute, before the status is seen here.
            httpResponse = httpClient.execute(httpPost);
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            entity = httpResponse.getEntity();
            // On a 200 the entity is left unread for the block below.
            if (200 == statusCode) {
                break;
            }
            // Consumed before looping or throwing so the pooled connection is released.
            if (entity != null) {
                entity.consumeContent();
            }
            if (301 == statusCode) {
                URI redirectURI = extractRedirectLocation(httpResponse);
                // A missing, unusable or unchanged Location throws instead of posting to the same
                // URI again.
                if (redirectURI == null || redirectURI.toString().equals(targetURI.toString())) {
                    throw new RemoteException("重定向301失败：" + String.valueOf(httpResponse.getFirstHeader("location")));
                }
                this.serviceUri = redirectURI;
                CacheUtils.logger.info("切换serviceuri:" + targetURI + "->" + redirectURI);
            } else {
                // Status mapping: below 200 or 500 and up is RemoteException, 403 is
                // FileNotFoundException, and anything else, such as 302 or 404, is a plain
                // IOException.
                if (statusCode < 200 || statusCode >= 500) {
                    throw new RemoteException("服务不可用：" + statusCode + " " + statusLine.toString());
                }
                if (403 == statusCode) {
                    // The exception text carries the computed signature to help match a rejected
                    // request.
                    throw new FileNotFoundException("认证失败：" + md5 + " " + statusLine.toString());
                }
                throw new IOException("服务异常：" + statusCode + " " + statusLine.toString());
            }
        }
        try {
            // The 200 path assumes the response has an entity.
            contentStream = entity.getContent();
            contentStream = new BufferedInputStream(contentStream);
            // A BufferedInputStream supports mark, so this probe always runs: one byte is read and
            // reset back, and an empty body throws NoHttpResponseException before the callback
            // sees anything.
            if (contentStream.markSupported()) {
                contentStream.mark(1);
                if (contentStream.read() < 0) {
                    throw new NoHttpResponseException("无响应结果");
                }
                contentStream.reset();
            }
            // The first Content-Encoding header containing "gzip" in any case wraps the stream
            // once; a deflate encoding is left as is.
            Header[] encodingHeaders = httpResponse.getHeaders("Content-Encoding");
            if (encodingHeaders != null && encodingHeaders.length > 0) {
                for (Header header : encodingHeaders) {
                    String contentEncoding = header.getValue();
                    if (CacheUtils.isBlank(contentEncoding) == false && contentEncoding.toLowerCase().indexOf("gzip") >= 0) {
                        // GZIPInputStream reads the gzip header while being built, so a malformed
                        // body throws here.
                        contentStream = new GZIPInputStream(contentStream);
                        break;
                    }
                }
            }
            exchangeCallback.readResponse(new BufferedInputStream(contentStream));
        } finally {
            // Closing the outermost wrapper also closes the streams beneath it; consumeContent
            // then frees the connection for the pool.
            contentStream.close();
            entity.consumeContent();
        }
    }

    private static java.net.URI extractRedirectLocation(HttpResponse response) {
        java.net.URI redirectLocation = null;
        org.apache.http.Header locationHeader = response.getFirstHeader("Location");
        if (locationHeader != null) {
            String location = locationHeader.getValue();
            if (CacheUtils.isBlank(location) == false) {
                if (location.indexOf("http://") == 0 || location.indexOf("https://") == 0) {
                    try {
                        redirectLocation = new java.net.URI(location);
                    } catch (java.net.URISyntaxException ex) {
                        CacheUtils.logger.warn(ex.toString(), ex);
                    }
                }
            }
        }
        return redirectLocation;
    }

    /**
     * Clients are cheap here: each shares connManager and httpParams, so only the handlers need
     * setting.
     */
    private HttpClient createHttpClient() {
        DefaultHttpClient httpClient = new DefaultHttpClient(this.connManager, this.httpParams);
        httpClient.setHttpRequestRetryHandler(retryHandler);
        httpClient.setRedirectHandler(redirectHandler);
        return httpClient;
    }

    /**
     * One attempt against syncUri with the same headers and signing as sendToServiceUri, so the
     * signed path is syncUri's path. A 301 to a usable, different absolute URI replaces syncUri
     * and the request is sent there.
     */
    public final void sendToSyncUri(ServiceClient.ExchangeCallback exchangeCallback) throws IOException {
        HttpResponse httpResponse = null;
        InputStream contentStream = null;
        URI targetURI = syncUri;
        HttpClient httpClient = createHttpClient();
        HttpPost httpPost = new HttpPost(targetURI);
        httpPost.addHeader("Content-Type", "x-omni/hex");
        httpPost.addHeader("User-Agent", userAgent);
        httpPost.addHeader("Accept-Language", acceptLanguage);
        httpPost.addHeader("Z-ID", deviceId);
        httpPost.addHeader("Z-BIZ", "sns");
        httpPost.addHeader("pp-chn",channel);//渠道
        httpPost.addHeader("apk-n",appName);//apk名称
        String timeKey = new StringBuilder(Long.toHexString(System.currentTimeMillis())).append("-").append(sessionKey).toString();
        httpPost.addHeader("Z-KEY", timeKey);
        httpPost.addHeader("Accept-Encoding", "gzip, deflate");
        String signContent = new StringBuilder(String.valueOf(this.signKey)).append(timeKey).append(targetURI.getPath()).toString();
        String md5 = CacheUtils.sign(signContent);
        httpPost.addHeader("Z-SIGN", md5);
        ByteArrayOutputStream writer = new ByteArrayOutputStream();
        exchangeCallback.writeRequest(writer);
        httpPost.setEntity(new ByteArrayEntity(writer.toByteArray()));
        // Any retries by RetryHandler happen inside execute; only the final response reaches the
        // status checks.
        httpResponse = httpClient.execute(httpPost);
        StatusLine statusLine = httpResponse.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        HttpEntity entity = httpResponse.getEntity();
        // The 200 path matches sendToServiceUri: empty-body probe, gzip unwrap, callback, then
        // close and consume.
        if (200 == statusCode) {
            try {
                contentStream = entity.getContent();
                contentStream = new BufferedInputStream(contentStream);
                if (contentStream.markSupported()) {
                    contentStream.mark(1);
                    if (contentStream.read() < 0) {
                        throw new NoHttpResponseException("无响应结果");
                    }
                    contentStream.reset();
                }
                Header[] encodingHeaders = httpResponse.getHeaders("Content-Encoding");
                if (encodingHeaders != null && encodingHeaders.length > 0) {
                    for (Header header : encodingHeaders) {
                        String contentEncoding = header.getValue();
                        if (CacheUtils.isBlank(contentEncoding) == false && contentEncoding.toLowerCase().indexOf("gzip") >= 0) {
                            contentStream = new GZIPInputStream(contentStream);
                            break;
                        }
                    }
                }
                exchangeCallback.readResponse(new BufferedInputStream(contentStream));
            } finally {
                contentStream.close();
                entity.consumeContent();
            }
        }
        else {
            // Consumed before a resend or exception so the connection goes back to the pool.
            if (entity != null) {
                entity.consumeContent();
            }
            if (301 == statusCode) {
                URI redirectURI = extractRedirectLocation(httpResponse);
                // An unchanged or unusable Location throws rather than posting to the same URI
                // again.
                if (redirectURI == null || redirectURI.toString().equals(targetURI.toString())) {
                    throw new RemoteException("重定向301失败：" + String.valueOf(httpResponse.getFirstHeader("location")));
                }
                // Stored so later calls go straight to the new URI.
                this.syncUri = redirectURI;
                CacheUtils.logger.info("切换syncuri:" + targetURI + "->" + redirectURI);
                // Each 301 adds a nested call, which calls writeRequest again and ends on the
                // first non-301 answer or an exception.
                sendToSyncUri(exchangeCallback);
            } else {
                // Same status mapping as sendToServiceUri: RemoteException, then
                // FileNotFoundException for 403, else IOException.
                if (statusCode < 200 || statusCode >= 500) {
                    throw new RemoteException("服务不可用：" + statusCode + " " + statusLine.toString());
                }
                if (403 == statusCode) {
                    throw new FileNotFoundException("认证失败：" + md5 + " " + statusLine.toString());
                }
                throw new IOException("服务异常：" + statusCode + " " + statusLine.toString());
            }
        } 
    }
    
    /**
     * Same as sendToSyncUri against downloadUri (a 301 replaces downloadUri), plus an apk-f header.
     */
    public final void sendToDownloadUri(ServiceClient.ExchangeCallback exchangeCallback) throws IOException {
        HttpResponse httpResponse = null;
        InputStream contentStream = null;
        URI targetURI = downloadUri;
        HttpClient httpClient = createHttpClient();
        HttpPost httpPost = new HttpPost(targetURI);
        httpPost.addHeader("Content-Type", "x-omni/hex");
        httpPost.addHeader("User-Agent", userAgent);
        httpPost.addHeader("Accept-Language", acceptLanguage);
        httpPost.addHeader("Z-ID", deviceId);
        httpPost.addHeader("Z-BIZ", "sns");
        httpPost.addHeader("pp-chn",channel);//渠道
        httpPost.addHeader("apk-n",appName);//apk名称
        // apk-f is sent but is not part of the signed string, which still covers signKey, timeKey
        // and path only.
        httpPost.addHeader("apk-f","xianquan");
        String timeKey = new StringBuilder(Long.toHexString(System.currentTimeMillis())).append("-").append(sessionKey).toString();
        httpPost.addHeader("Z-KEY", timeKey);
        httpPost.addHeader("Accept-Encoding", "gzip, deflate");
        String signContent = new StringBuilder(String.valueOf(this.signKey)).append(timeKey).append(targetURI.getPath()).toString();
        String md5 = CacheUtils.sign(signContent);
        httpPost.addHeader("Z-SIGN", md5);
        ByteArrayOutputStream writer = new ByteArrayOutputStream();
        exchangeCallback.writeRequest(writer);
        httpPost.setEntity(new ByteArrayEntity(writer.toByteArray()));
        httpResponse = httpClient.execute(httpPost);
        StatusLine statusLine = httpResponse.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        HttpEntity entity = httpResponse.getEntity();
        if (200 == statusCode) {
            try {
                contentStream = entity.getContent();
                contentStream = new BufferedInputStream(contentStream);
                // Always true for a BufferedInputStream: one byte is peeked so an empty body
                // throws before the callback runs.
                if (contentStream.markSupported()) {
                    contentStream.mark(1);
                    if (contentStream.read() < 0) {
                        throw new NoHttpResponseException("无响应结果");
                    }
                    contentStream.reset();
                }
                Header[] encodingHeaders = httpResponse.getHeaders("Content-Encoding");
                if (encodingHeaders != null && encodingHeaders.length > 0) {
                    for (Header header : encodingHeaders) {
                        String contentEncoding = header.getValue();
                        // Only gzip is unwrapped; the first matching Content-Encoding header wins.
                        if (CacheUtils.isBlank(contentEncoding) == false && contentEncoding.toLowerCase().indexOf("gzip") >= 0) {
                            contentStream = new GZIPInputStream(contentStream);
                            break;
                        }
                    }
                }
                exchangeCallback.readResponse(new BufferedInputStream(contentStream));
            } finally {
                // Closing the outer stream closes the wrapped ones; consumeContent then returns
                // the connection.
                contentStream.close();
                entity.consumeContent();
            }
        }
        else {
            // Released before a resend or exception so the pool does not hold the connection.
            if (entity != null) {
                entity.consumeContent();
            }
            if (301 == statusCode) {
                URI redirectURI = extractRedirectLocation(httpResponse);
                if (redirectURI == null || redirectURI.toString().equals(targetURI.toString())) {
                    throw new RemoteException("重定向301失败：" + String.valueOf(httpResponse.getFirstHeader("location")));
                }
                // Kept for later downloads, so the next call skips the redirect.
                this.downloadUri = redirectURI;
                CacheUtils.logger.info("切换downloaduri:" + targetURI + "->" + redirectURI);
                // The resend builds a new request and calls writeRequest again; nesting ends on
                // the first non-301 answer or an exception.
                sendToDownloadUri(exchangeCallback);
            } else {
                // Same mapping: out of range to RemoteException, 403 to FileNotFoundException,
                // others to IOException.
                if (statusCode < 200 || statusCode >= 500) {
                    throw new RemoteException("服务不可用：" + statusCode + " " + statusLine.toString());
                }
                if (403 == statusCode) {
                    throw new FileNotFoundException("认证失败：" + md5 + " " + statusLine.toString());
                }
                throw new IOException("服务异常：" + statusCode + " " + statusLine.toString());
            }
        } 
    }

}
