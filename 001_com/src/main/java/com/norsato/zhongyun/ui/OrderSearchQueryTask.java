package com.norsato.zhongyun.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * outbound true loads valid orders and false loads invalid ones.
 */
final class OrderSearchQueryTask implements Runnable {
	final OrderSearchDetailActivity activity;
	private final boolean outbound;

	OrderSearchQueryTask(
			OrderSearchDetailActivity orderSearchDetailActivity, boolean flag) {
		activity = orderSearchDetailActivity;
		outbound = flag;
	}

	@Override
	public final void run() {
		List arrayList = new ArrayList();
		if (outbound) {
			arrayList = activity.orderService.filterOrders(activity.orders);
		} else {
			arrayList = activity.orderService.sortOrders(activity.orders);
		}
		// A null result becomes an empty list. The stored field is then non-null, which marks it
		// as loaded, and OrderSearchUpdateTask shows its page's tip on the UI thread.
		if (arrayList == null) {
			arrayList = Collections.emptyList();
		}
		if (outbound) {
			activity.validOrders = arrayList;
		} else {
			activity.invalidOrders = arrayList;
		}
		// The list is stored in any case. It is only shown when validOrderView exists to post the
		// UI update through.
		if (activity.validOrderView != null) {
			activity.validOrderView.post(new OrderSearchUpdateTask(this, outbound));
		}
	}
}
