package com.norsato.zhongyun.ui;

import android.view.View;

/**
 * Shows a fixed message that is captured when the listener is built.
 */
final class TicketMessageClickListener implements View.OnClickListener {
	final TicketActivity.TicketPagerAdapter holder;
	private final String message;

	TicketMessageClickListener(TicketActivity.TicketPagerAdapter pagerAdapter, String text) {
		holder = pagerAdapter;
		message = text;
	}

	@Override
	public final void onClick(View view) {
		holder.activity.showToast(message);
	}
}
