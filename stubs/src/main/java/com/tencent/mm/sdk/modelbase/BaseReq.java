/*
 * Stand-in for the WeChat SDK's BaseReq, for running the app without that SDK: a request to WeChat.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
