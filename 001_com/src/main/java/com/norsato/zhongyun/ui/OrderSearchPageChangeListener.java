/*
 * On a page change, loads that page's orders with its tip shown the first time it appears, then
 * switches the tab. Page 0 is valid orders; any other index is invalid orders.
 */
package com.norsato.zhongyun.ui;

import android.support.v4.view.ViewPager;

final class OrderSearchPageChangeListener implements
		ViewPager.OnPageChangeListener {
	final OrderSearchDetailActivity activity;

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	OrderSearchPageChangeListener(
			OrderSearchDetailActivity orderSearchDetailActivity) {
		activity = orderSearchDetailActivity;
	}

	@Override
	public final void onPageSelected(int index) {
		if (index == 0) {
			// A non-null list, even empty, counts as loaded, so it is not fetched again while it
			// stays non-null.
			if (activity.validOrders == null) {
				OrderSearchDetailActivity.showViews(activity.validTipView);
				activity.loadOrders(true);
			}
		} else if (activity.invalidOrders == null) {
			OrderSearchDetailActivity.showViews(activity.invalidTipView);
			activity.loadOrders(false);
		}
		activity.switchTab(index);
	}
}
