/*
 * Receives WeChat SDK callbacks. onCreate creates the API object, registers the app id and passes
 * the launching intent to handleIntent, which calls onReq or onResp. Requests are ignored; a
 * response's error code picks a message resource, which is shown as a short toast before the
 * activity closes.
 */
package com.norsato.zhongyun.wxapi;

import android.os.Bundle;
import android.widget.Toast;

import com.norsato.zhongyun.R;
import com.norsato.zhongyun.ui.FragmentBaseActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信客户端回调activity 示例。
 * 
 */
public class WXEntryActivity extends FragmentBaseActivity implements IWXAPIEventHandler{

	private IWXAPI wxApi;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        wxApi.registerApp("YOUR_WX_APP_ID");
        wxApi.handleIntent(getIntent(), this);
	}
	
	//微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
	}

	//第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp resp) {
		int result = 0;
		// Only success, user cancel and auth denied get their own message; every other code shows
		// the unknown-error text.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = R.string.errcode_success;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.errcode_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.errcode_deny;
			break;
		default:
			result = R.string.errcode_unknown;
			break;
		}
		Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
		// Every response closes the activity, whatever its code.
		finish();
	}
	
}
