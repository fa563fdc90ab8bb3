/*
 * Stand-in for the WeChat SDK's WXAPIFactory, for running the app without WeChat. Its IWXAPI answers
 * a PayReq the way WeChat does, by starting <package>.wxapi.WXPayEntryActivity with the answer in
 * the extras: cancelled (-2) unless a test has called stubs.Payments.setPaid(true) (0).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

import stubs.Payments;

public final class WXAPIFactory {
	private static final String EXTRA_COMMAND = "wx_command";
	private static final String EXTRA_ERR_CODE = "wx_err_code";

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		// The appId is ignored here.
		return new StandInApi(context);
	}

	private static final class StandInApi implements IWXAPI {
		/** The lowest WeChat version that pays, the one the app asks for. */
		private static final int PAY_SUPPORTED_API = 0x22000001;
		private final Context context;

		StandInApi(Context context) {
			this.context = context;
		}

		@Override
		public boolean registerApp(String appId) {
			// Always true here, whatever appId is.
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_COMMAND)) {
				return false;
			}
			final int command = intent.getIntExtra(EXTRA_COMMAND, 0);
			BaseResp resp = new BaseResp() {
				@Override
				public int getType() {
					return command;
				}
			};
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
			handler.onResp(resp);
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			// Other requests are refused here.
			if (!(req instanceof PayReq)) {
				return false;
			}
			boolean paid = Payments.answer(((PayReq) req).prepayId);
			Intent intent = new Intent();
			intent.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
			intent.putExtra(EXTRA_COMMAND, ConstantsAPI.COMMAND_PAY_BY_WX);
			intent.putExtra(EXTRA_ERR_CODE, paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		}

		@Override
		public int getWXAppSupportAPI() {
			// A fixed value here, whether or not WeChat is installed; the real call reads it from
			// the installed WeChat.
			return PAY_SUPPORTED_API;
		}
	}
}
