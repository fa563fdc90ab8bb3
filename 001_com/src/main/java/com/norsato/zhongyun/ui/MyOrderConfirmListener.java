package com.norsato.zhongyun.ui;

import com.norsato.ui.myview.MessageDialog;

final class MyOrderConfirmListener implements MessageDialog.OnPositiveClickListener {
	final MyOrderActivity activity;

	MyOrderConfirmListener(MyOrderActivity myOrderActivity) {
		activity = myOrderActivity;
	}

	/**
	 * Opens login, then discards managed dialog 1000 so that it is rebuilt next time.
	 */
	@Override
	public final void onPositiveClick(MessageDialog messageDialog) {
		MyOrderActivity.startLogin(activity);
		activity.removeDialog(1000);
	}
}
