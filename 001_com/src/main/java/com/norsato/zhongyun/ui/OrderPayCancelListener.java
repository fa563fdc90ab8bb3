package com.norsato.zhongyun.ui;

import com.norsato.ui.myview.MessageDialog;

/**
 * Confirming cancels the order, then leaves the payment screen.
 */
final class OrderPayCancelListener implements MessageDialog.OnPositiveClickListener {
	final OrderPayActivity activity;

	OrderPayCancelListener(OrderPayActivity orderPayActivity) {
		activity = orderPayActivity;
	}

	@Override
	public final void onPositiveClick(MessageDialog dialog) {
		activity.cancelOrder();
		// The countdown, if the order refresh started it, is stopped before leaving, so it cannot
		// fire for an order that is already cancelled.
		if (activity.countdownTimer != null)
			activity.countdownTimer.cancel();
		activity.resetPayState();
		activity.onBackPressed();
	}
}
