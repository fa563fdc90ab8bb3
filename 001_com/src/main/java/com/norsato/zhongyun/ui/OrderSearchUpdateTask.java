/*
 * Runs on the UI thread after OrderSearchQueryTask stores a list; for the tab chosen by valid it
 * either shows the empty message in that tab's tip or hides the tip and gives the orders to that
 * tab's adapter.
 */
package com.norsato.zhongyun.ui;

final class OrderSearchUpdateTask implements Runnable {
	final OrderSearchQueryTask queryTask;
	private final boolean valid;

	OrderSearchUpdateTask(
			OrderSearchQueryTask orderSearchQueryTask, boolean valid) {
		queryTask = orderSearchQueryTask;
		this.valid = valid;
	}

	@Override
	public final void run() {
		// Skipped once the activity is finishing or destroyed, so no views are touched after that.
		if (!queryTask.activity.isFinishing() && !queryTask.activity.isDestroyed()) {
			if (valid) {
				// null and size 0 are treated alike and both show the empty message.
				if ((queryTask.activity.validOrders == null)
						|| (queryTask.activity.validOrders.size() <= 0)) {
					queryTask.activity.validTipView.setText("暂无订单数据");
				} else {
					OrderSearchDetailActivity.hideViews(queryTask.activity.validTipView);
					// Each tab feeds its own adapter: valid orders here, invalid ones below.
					queryTask.activity.validAdapter.setOrders(queryTask.activity.validOrders);
				}
			} else if ((queryTask.activity.invalidOrders == null)
					|| (queryTask.activity.invalidOrders.size() <= 0)) {
				queryTask.activity.invalidTipView.setText("暂无订单数据~");
			} else {
				OrderSearchDetailActivity.hideViews(queryTask.activity.invalidTipView);
				queryTask.activity.invalidAdapter.setOrders(queryTask.activity.invalidOrders);
			}
		}
	}
}
