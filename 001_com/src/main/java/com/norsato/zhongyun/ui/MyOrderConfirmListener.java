package com.norsato.zhongyun.ui;

import com.norsato.ui.myview.MessageDialog;

final class MyOrderConfirmListener implements MessageDialog.OnPositiveClickListener {
	final MyOrderActivity activity;

	MyOrderConfirmListener(MyOrderActivity myOrderActivity) {
		activity = myOrderActivity;
	}

	/**
	 * Opens login, then calls removeDialog(1000). The login prompt is dialog 1, so nothing is
	 * discarded and the prompt is reused next time.
	 */
	@Override
	public final void onPositiveClick(MessageDialog messageDialog) {
		MyOrderActivity.startLogin(activity);
		activity.removeDialog(1000);
	}
}
