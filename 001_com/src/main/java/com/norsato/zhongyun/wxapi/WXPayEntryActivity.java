/*
 * Receives WeChat pay results and reports them to the app. The launching intent, and any later one
 * delivered through onNewIntent, goes to handleIntent, which calls onResp. For a pay response,
 * success broadcasts a pay_result intent with status succ, while cancel, denial and other errors
 * show a toast and log the code without broadcasting. Responses of other types are dropped, and
 * each response ends the activity.
 */
package com.norsato.zhongyun.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.AppUtil;
import com.norsato.zhongyun.BuyApplication;
import com.norsato.zhongyun.ui.FragmentBaseActivity;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信客户端回调activity示例
 */
public class WXPayEntryActivity extends FragmentBaseActivity implements IWXAPIEventHandler {

	private IWXAPI wxApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		wxApi.registerApp("YOUR_WX_APP_ID");
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the intent now being handled when the running
		// activity is reused.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Intent n_succ = new Intent("pay_result");
		// fail is the default status and the cancel case changes it to cancel, but the intent is
		// sent only in the success case.
		n_succ.putExtra("status", "fail");
		String result = null;
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				n_succ.putExtra("status", "succ");
				sendBroadcast(n_succ);
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				result = "用户取消操作";
				n_succ.putExtra("status", "cancel");
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				result = "支付失败，认证被否决";
				break;
			default:
				result = "支付失败，未知错误";
				break;
			}
			// result stays null on success, so only the failure cases show a toast and write a log
			// line.
			if(!CacheUtils.isEmpty(result)){
				AppUtil.showToast(this, result, Toast.LENGTH_SHORT);
				BuyApplication.logger.info("onPayFinish, errCode = " + resp.errCode + "   result===>" + result);
			}
		}
		finish();
	}
}
