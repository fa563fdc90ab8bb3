package com.norsato.zhongyun.ui;

import com.norsato.ui.myview.MessageDialog;

final class MyOrderConfirmListener implements MessageDialog.OnPositiveClickListener {
	final MyOrderActivity activity;

	MyOrderConfirmListener(MyOrderActivity myOrderActivity) {
		activity = myOrderActivity;
	}

	/**
	 * Cancels the order, then discards managed dialog 1000 so that it is rebuilt next time.
	 */
	@Override
	public final void onPositiveClick(MessageDialog messageDialog) {
		activity.cancel();
		activity.removeDialog(1000);
	}
}
