/*
 * Broadcast receiver tied to the order pay activity. It ignores the intent's contents, and on each
 * broadcast it receives it logs the event and starts a PayStatusCheck to refresh the order.
 */
package com.norsato.zhongyun.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norsato.zhongyun.BuyApplication;

/**
 * 支付成功广播接收者
 */
final class PaySuccessReceiver extends BroadcastReceiver {

    final OrderPayActivity activity;

    PaySuccessReceiver(OrderPayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        BuyApplication.logger.info("支付成功，刷新订单");
        activity.new PayStatusCheck().execute();
    }
}
