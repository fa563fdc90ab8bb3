/*
 * Runs the Alipay PayTask pay call off the main thread, as it blocks, then sends the result string
 * as message 1 to the activity's payHandler.
 */
package com.norsato.zhongyun.ui;

import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.norsato.zhongyun.ticket.ResultMessage;

final class PayThread extends Thread {
	final OrderPayActivity activity;
	private final ResultMessage payInfo;

	PayThread(OrderPayActivity orderPayActivity, ResultMessage message) {
		activity = orderPayActivity;
		payInfo = message;
	}

	@Override
	public final void run() {
		// The order string handed to pay is payInfo.title.
		String pay = new PayTask(activity).pay(payInfo.title);
        Message msg = new Message();
        msg.what = 1;
        msg.obj = pay;
        activity.payHandler.sendMessage(msg);
	}
}
