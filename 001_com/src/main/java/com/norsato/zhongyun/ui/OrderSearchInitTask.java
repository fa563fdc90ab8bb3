/*
 * Shows the valid-orders tip while that list is still null, then starts loading valid orders in
 * every case.
 */
package com.norsato.zhongyun.ui;

final class OrderSearchInitTask implements Runnable {
	final OrderSearchDetailActivity activity;

	OrderSearchInitTask(OrderSearchDetailActivity orderSearchDetailActivity) {
		activity = orderSearchDetailActivity;
	}

	@Override
	public final void run() {
		if (activity.validOrders == null) {
			OrderSearchDetailActivity.showViews(activity.validTipView);
		}
		activity.loadOrders(true);
	}
}
