/*
 * Holds the call id, method name and ordered parameters, plus a mode set only by
 * RemoteClient.callOnDownloadUri.
 */
package com.norsato.mobile.remote;

public class Request {
    /**
     * 模式
     */
    int mode;

    public Request(int id, String method, Param... params) {
        this.id = id;
        this.method = method;
        this.params = params;
    }

    /**
     * 编号
     */
    public final int id;

    /**
     * 方法
     */
    public final String method;

    /**
     * 参数
     */
    public final Param[] params;

    /**
     * Checks only the last parameter, by reference; for example, (a, UNNOTIFY) gives false while
     * (UNNOTIFY, a) gives true.
     */
    public final boolean isNotifyEnabled() {
        return params.length == 0 || params[params.length - 1] != Param.UNNOTIFY;
    }

    public final boolean isUnnotifyAllowed() {
        return params.length == 0 || params[params.length - 1] != Param.UNNOTIFY_FORBIDDEN;
    }
}
