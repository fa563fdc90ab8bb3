package com.norsato.zhongyun.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the valid orders when valid is true and the invalid ones when it is false.
 */
final class OrderSearchQueryTask implements Runnable {
	final OrderSearchDetailActivity activity;
	private final boolean valid;

	OrderSearchQueryTask(
			OrderSearchDetailActivity orderSearchDetailActivity, boolean valid) {
		activity = orderSearchDetailActivity;
		this.valid = valid;
	}

	@Override
	public final void run() {
		List loaded = new ArrayList();
		if (valid) {
			loaded = activity.orderService.filterValidOrders(activity.orders);
		} else {
			loaded = activity.orderService.filterInvalidOrders(activity.orders);
		}
		// A null result becomes an empty list. The stored field is then non-null, which marks it
		// as loaded, and OrderSearchUpdateTask shows its page's tip on the UI thread.
		if (loaded == null) {
			loaded = Collections.emptyList();
		}
		if (valid) {
			activity.validOrders = loaded;
		} else {
			activity.invalidOrders = loaded;
		}
		// The list is stored in any case. It is only shown when validOrderView exists to post the
		// UI update through.
		if (activity.validOrderView != null) {
			activity.validOrderView.post(new OrderSearchUpdateTask(this, valid));
		}
	}
}
