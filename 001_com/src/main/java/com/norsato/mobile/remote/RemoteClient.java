/*
 * Sends named remote calls through a ServiceClient and turns the replies into Response objects.
 * Each call takes a fresh id from requestIds and wraps the Request in a callback. When the
 * transport asks for the body, the callback encodes the Request with REQUEST_MAPPER. The reply
 * stream is then decoded with ResultDecoder, which maps object results through the accessor
 * registry. Results and exceptions both pass through the replaceable handler. Downloads use a
 * separate callback that streams the reply into the FileCache instead of decoding it.
 */
package com.norsato.mobile.remote;

import com.norsato.FileCache;
import com.norsato.tern.AccessorRegistry;
import com.norsato.tern.DataType;
import com.norsato.tern.RecordType;
import com.norsato.tern.SchemaSource;
import com.norsato.tern.TypedValue;
import com.norsato.tern.ValueAccessor;
import com.norsato.tern.cache.CacheUtils;
import com.norsato.tern.stream.ObjectDecoder;
import com.norsato.tern.stream.ObjectRecord;
import com.norsato.tern.stream.TernEncoder;
import com.norsato.tern.stream.TernStreamReader;
import com.norsato.tern.stream.TernStreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NoHttpResponseException;

public final class RemoteClient {
    public static interface ResponseHandler {
        Response handleResponse(Response response, Request request);

        Response handleError(Exception e, Request request);
    }

    /**
     * Shared instance; setHandler falls back to it when given null.
     */
    public static final ResponseHandler DEFAULT_HANDLER = new DefaultResponseHandler();

    /**
     * Shared accessor that only encodes: its read returns null, so it is used to write requests
     * and never to decode replies.
     */
    public static final ValueAccessor REQUEST_MAPPER = new RequestMapper();

    /**
     * 值访问器注册表
     */
    final AccessorRegistry accessors;

    /**
     * execute reads callback.reader after sendToServiceUri returns, so the transport must have
     * called readResponse by then.
     */
    final ServiceClient transport;

    /**
     * 请求编号
     */
    final AtomicInteger requestIds;

    /**
     * requestIds starts at zero and is read with incrementAndGet, so the first call on a new
     * client gets id 1.
     */
    public RemoteClient(AccessorRegistry accessors, ServiceClient transport, FileCache cache) {
        this.accessors = accessors;
        this.transport = transport;
        this.cache = cache;
        requestIds = new AtomicInteger();
    }

    /**
     * startDownload and callOnDownloadUri copy this into a local first, so each of those calls
     * uses a single handler throughout.
     */
    ResponseHandler handler = DEFAULT_HANDLER;

    /**
     * Returns the previous handler so a caller can restore it later; passing null resets to
     * DEFAULT_HANDLER, so the field never holds null.
     */
    public final ResponseHandler setHandler(ResponseHandler newHandler) {
        ResponseHandler oldHandler = this.handler;
        this.handler = newHandler != null ? newHandler : DEFAULT_HANDLER;
        return oldHandler;
    }

    /**
     * 取得值访问器注册表
     */
    public final AccessorRegistry getAccessors() {
        return accessors;
    }

    /**
     * Decoding starts only after the transport returns, using the ObjectDecoder that readResponse
     * left on the callback. Any exception, including a mapping failure inside ResultDecoder, goes
     * to handleError.
     */
    private Response execute(Request request) {
        ResponseCallback callback = new RemoteClient.ResponseCallback(request);
        Response response;
        try {
            transport.sendToServiceUri(callback);
            response = (Response) callback.reader.decode(new ResultDecoder());
            response = handler.handleResponse(response, request);
        } catch (Exception e) {
            CacheUtils.logger.error(e.toString(), e);
            response = handler.handleError(e, request);
            // A handler may return null from handleError; the fallback keeps this error path from
            // returning null.
            if (response == null)
                response = new Response(request.id, -57344, e.toString());
        }
        return response;
    }

    /**
     * incrementAndGet gives each call on this client a distinct id, even across threads; for
     * example, the first two calls get 1 and 2.
     */
    public final Response call(String method, Param... params) {
        int id = requestIds.incrementAndGet();
        return execute(new Request(id, method, params));
    }

    /**
     *
     * @param id
     *            资源编号
     * @param fileName
     *            待取文件的键
     * @return 是否有效
     */
    public final boolean ensureDownloaded(String id, String fileName) {
        // startDownload runs only when exists is false and isExpired is true. In every other case
        // true is returned without any request.
        boolean downloaded = true;// 当前只要有，就算成功
        if (!cache.exists(fileName) && cache.isExpired(fileName))
            downloaded = startDownload(id, fileName);
        return downloaded;
    }

    /**
     * Returns true only when the transport finishes without throwing. The one exception is a
     * missing HTTP response, where the result comes from storing an empty entry.
     */
    private boolean startDownload(String id, String fileName) {
        // 主线程中不执行下载
        if ("main".equalsIgnoreCase(Thread.currentThread().getName()))
            return false;

        // subId carries the cache key, the same value DownloadCallback saves the reply under.
        Request request = new Request(requestIds.incrementAndGet(), "download", Param.of("id", id), Param.of("subId", fileName));
        ResponseHandler handler = this.handler;
        DownloadCallback callback = new DownloadCallback(request, fileName);

        boolean success = false;
        try {
            transport.sendToSyncUri(callback);
            success = true;
        } catch (NoHttpResponseException e) {
            // 无响应时按空内容保存
            success = callback.storeEmpty();
        } catch (Exception e) {
            // The handler is told about the failure, but its Response is not used; the method
            // reports false.
            handler.handleError(e, request);
        }
        return success;
    }

    /**
     * Follows the same flow as execute but over the download URI, and it sets mode on the request
     * before sending. Exceptions are printed with printStackTrace rather than logged through
     * CacheUtils.
     */
    public final Response callOnDownloadUri(String method, Param... params) {
        int id = requestIds.incrementAndGet();
        Request request = new Request(id, method, params);
        request.mode = 0x3;
        ResponseHandler handler = this.handler;
        ResponseCallback callback = new ResponseCallback(request);
        Response response;
        try {
            transport.sendToDownloadUri(callback);
            response = (Response) callback.reader.decode(new ResultDecoder());
            response = handler.handleResponse(response, request);
        } catch (Exception e) {
            e.printStackTrace();
            response = handler.handleError(e, request);
            if (response == null)
                response = new Response(request.id, -57344, e.toString());
        }
        return response;
    }

    /**
     * On reading, only prepares an ObjectDecoder over the stream; the actual decode is done later
     * by the caller. So reader stays null until readResponse has run.
     */
    final class ResponseCallback implements ServiceClient.ExchangeCallback {

        final Request req;

        ResponseCallback(Request req) {
            this.req = req;
        }

        @Override
        public final void writeRequest(OutputStream output) throws IOException {
            TernStreamWriter writer = new TernStreamWriter(output);
            TernEncoder encoder = TernEncoder.wrap(accessors);
            encoder.begin(writer);
            encoder.addObject(req, REQUEST_MAPPER);
            encoder.commit();
        }

        ObjectDecoder reader;

        @Override
        public final void readResponse(InputStream input) throws IOException {
            TernStreamReader reader = new TernStreamReader(input);
            this.reader = new ObjectDecoder(accessors);
            this.reader.begin(reader);
        }
    }

    /**
     * Encodes the request the same way as ResponseCallback, but saves the raw reply in the cache
     * under subId instead of decoding it.
     */
    final class DownloadCallback implements ServiceClient.ExchangeCallback {

        final Request request;
        final String subId;

        DownloadCallback(Request req, String subId) {
            this.request = req;
            this.subId = subId;
        }

        @Override
        public final void writeRequest(OutputStream output) throws IOException {
            TernStreamWriter writer = new TernStreamWriter(output);
            TernEncoder encoder = TernEncoder.wrap(accessors);
            encoder.begin(writer);
            encoder.addObject(request, REQUEST_MAPPER);
            encoder.commit();
        }

        @Override
        public final void readResponse(InputStream input) throws IOException {
            cache.saveStream(subId, input);
        }

        /**
         * Saves a null stream under subId for the no-response case. Any cache failure goes to the
         * client's current handler field, not the local copy taken in startDownload, and yields
         * false.
         */
        final boolean storeEmpty() {
            boolean success = true;
            try {
                cache.saveStream(subId, null);
            } catch (Exception e) {
                handler.handleError(e, request);
                success = false;
            }
            return success;
        }
    }

    /**
     * Used by ensureDownloaded for its exists and isExpired checks, and by DownloadCallback to
     * save replies.
     */
    FileCache cache;

    /**
     * A read-only accessor that turns a decoded reply record holding result, id and status into a
     * Response; write does nothing.
     */
    final class ResultDecoder implements ValueAccessor {

        @Override
        public final RecordType getType() {
            return null;
        }

        @Override
        public final void write(Object object, SchemaSource schema) {
        }

        @Override
        public final Object read(SchemaSource schema) {
            // The result can take three shapes. A single ObjectRecord is mapped through the
            // accessor registered for its type name. An array becomes a List. Anything else,
            // including null, is kept as it is.
            TypedValue val = schema.lookup("result");
            Object result = val.getObject();
            if (result instanceof ObjectRecord) {
                ObjectRecord obj = (ObjectRecord) result;
                ValueAccessor accessor = accessors.getByName(obj.getType().getName());
                // An unregistered type name fails the whole decode with NoSuchElementException,
                // and the caller's catch passes it to handleError.
                if (accessor == null) {
                    throw new NoSuchElementException("没有合适的映射器：" + obj.getType());
                }
                result = accessor.read(obj);
            } else if (result != null && result.getClass().isArray()) {
                // Each element must be a TypedValue. For example, [mapped record, null, string]
                // becomes a three-element list holding the mapped object, null and the string,
                // while an empty array becomes the shared immutable empty list.
                Object[] array = (Object[]) result;
                if (array.length > 0) {
                    List<Object> list = new ArrayList<Object>(array.length);
                    for (int i = 0; i < array.length; i++) {
                        TypedValue tmp = (TypedValue) array[i];
                        if (tmp == null || tmp.isNull())
                            list.add(null);
                        else {
                            if (tmp.getType() == DataType.MAPPED) {
                                ObjectRecord obj = (ObjectRecord) tmp.getObject();
                                ValueAccessor accessor = accessors.getByName(obj.getType().getName());
                                if (accessor == null) {
                                    throw new NoSuchElementException("没有合适的映射器：" + obj.getType());
                                }
                                list.add(accessor.read(obj));
                            } else {
                                list.add(tmp.getObject());
                            }
                        }
                    }
                    result = list;
                } else {
                    result = Collections.emptyList();
                }
            }

            // id and status are read only after the result is mapped, so a mapping failure stops
            // before them.
            int id = schema.lookup("id").getInt();
            int status = schema.lookup("status").getInt();
            return new Response(id, status, result);
        }
    }
}
