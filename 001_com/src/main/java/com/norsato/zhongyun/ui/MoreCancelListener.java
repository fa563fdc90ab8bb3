/*
 * Closes the dialog on its positive button by cancelling it; the activity reference is kept but
 * not used.
 */
package com.norsato.zhongyun.ui;

import com.norsato.ui.myview.MessageDialog;

final class MoreCancelListener implements MessageDialog.OnPositiveClickListener {
	final MoreActivity activity;

	MoreCancelListener(MoreActivity moreActivity) {
		activity = moreActivity;
	}

	@Override
	public final void onPositiveClick(MessageDialog messageDialog) {
		messageDialog.cancel();
	}
}
