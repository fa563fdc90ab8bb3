package com.norsato.zhongyun.ui;

import com.norsato.ui.myview.MessageDialog;

final class MyOrderDismissListener implements MessageDialog.OnNegativeClickListener {
	final MyOrderActivity activity;

	MyOrderDismissListener(MyOrderActivity myOrderActivity) {
		activity = myOrderActivity;
	}

	/**
	 * The negative button only calls removeDialog(1000), which discards nothing: the login prompt
	 * is dialog 1.
	 */
	@Override
	public final void onNegativeClick() {
		activity.removeDialog(1000);
	}
}
