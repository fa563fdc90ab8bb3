package com.norsato.zhongyun.ui;

import com.norsato.ui.myview.MessageDialog;

final class MoreDismissListener implements MessageDialog.OnNegativeClickListener {
	final MoreActivity activity;

	MoreDismissListener(MoreActivity moreActivity) {
		activity = moreActivity;
	}

	/**
	 * Dismissing discards the managed logout dialog so that it is rebuilt the next time it is shown.
	 */
	@Override
	public final void onNegativeClick() {
		activity.removeDialog(MoreActivity.DIALOG_LOGOUT);
	}
}
