/*
 * Interprets payment results posted to the order pay activity, then either starts a PayStatusCheck
 * or shows a popup saying why the payment did not complete.
 */
package com.norsato.zhongyun.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norsato.pay.PayResultParser;

final class OrderPayResultHandler extends Handler {

    final OrderPayActivity activity;

    OrderPayResultHandler(OrderPayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        // A message with no payload skips parsing and goes straight to a PayStatusCheck, whatever
        // its what code.
        if (msg.obj == null) {
            activity.new PayStatusCheck().execute();
        } else {
            // obj must be a String here; only what 1 is handled, so other codes that carry a
            // payload do nothing.
            String resultInfo = (String) msg.obj;
            PayResultParser parser = new PayResultParser(resultInfo);
            switch (msg.what) {
                case 1:
                    if (parser.isSuccess()) {
                        activity.new PayStatusCheck().execute();
                    } else {
                        // The checks run in this order, so a result matching several states gets
                        // the first popup; anything unrecognised falls to the generic system-error
                        // message.
                        if (parser.isCanceled()) {
                            activity.showPopup("你已取消了本次订单的支付~！");
                        } else if (parser.isFailed()) {
                            Log.i("com.norsato.zhongyun", "订单支付失败");
                            activity.showPopup("订单支付失败");
                        } else if (parser.isProcessing()) {
                            activity.showPopup("订单正在处理中");
                        } else if (parser.isNetworkError()) {
                            activity.showPopup("网络连接出错");
                        } else {
                            activity.showPopup("支付失败，支付宝支付系统异常");
                        }
                    }
                    break;
            }
        }
    }
}
