/*
 * Stand-in for the WeChat SDK's BaseResp, for running the app without that SDK: WeChat's answer to
 * a request, handed to IWXAPIEventHandler.onResp.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;

	/** The command this answers, such as ConstantsAPI.COMMAND_PAY_BY_WX. */
	public abstract int getType();
}
