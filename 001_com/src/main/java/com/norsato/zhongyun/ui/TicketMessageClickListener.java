/*
 * When the view is clicked, shows the text fixed at construction as a toast through the pager
 * adapter's activity.
 */
package com.norsato.zhongyun.ui;

import android.view.View;

final class TicketMessageClickListener implements View.OnClickListener {
	final TicketActivity.TicketPagerAdapter adapter;
	private final String message;

	TicketMessageClickListener(TicketActivity.TicketPagerAdapter pagerAdapter, String text) {
		adapter = pagerAdapter;
		message = text;
	}

	@Override
	public final void onClick(View view) {
		adapter.activity.showToast(message);
	}
}
