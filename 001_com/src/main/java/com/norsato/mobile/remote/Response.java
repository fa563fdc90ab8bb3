/*
 * The immutable outcome of one call: the request id, a status code, and either the decoded result
 * or the error text.
 */
package com.norsato.mobile.remote;

public class Response {
    /**
     * 编号
     */
    public final int id;

    /**
     * 状态
     */
    public final int status;

    /**
     * 结果
     */
    public final Object result;

    public Response(int id, int status, Object result) {
        this.id = id;
        this.status = status;
        this.result = result;
    }

    /**
     * Only status zero counts as success, so the negative codes built on failure make this false.
     */
    public final boolean isSuccess() {
        return status == 0;
    }

    public final Object getResult() {
        return result;
    }
}
