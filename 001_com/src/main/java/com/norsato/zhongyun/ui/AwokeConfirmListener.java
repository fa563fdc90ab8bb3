/*
 * On the dialog's positive button, stops the awoke state, opens the order detail screen with the
 * order id under extra_value, and finishes this activity.
 */
package com.norsato.zhongyun.ui;

import android.content.Intent;

import com.norsato.ui.myview.MessageDialog;

final class AwokeConfirmListener implements MessageDialog.OnPositiveClickListener {
	final AwokeActivity activity;

	AwokeConfirmListener(AwokeActivity awokeActivity) {
		activity = awokeActivity;
	}

	@Override
	public final void onPositiveClick(MessageDialog dialog) {
		AwokeActivity.stopAwoke(activity);

		Intent intent = new Intent(activity, MyOrderDetailActivity.class);
		intent.putExtra("extra_value", activity.order.getKey().getId());
		activity.startActivity(intent);
		activity.finish();
	}
}
