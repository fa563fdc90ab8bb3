package com.norsato.zhongyun.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class MoreConfirmListener implements MessageDialog.OnPositiveClickListener {
	final MoreActivity activity;

	MoreConfirmListener(MoreActivity moreActivity) {
		activity = moreActivity;
	}

	/**
	 * After logout the change-password entry is hidden. removeDialog(DIALOG_LOGOUT) makes the next
	 * showDialog build the dialog again.
	 */
	@Override
	public final void onPositiveClick(MessageDialog messageDialog) {
		MoreActivity.onLogout(activity);
        activity.changePwdText.setVisibility(View.GONE);
		activity.removeDialog(MoreActivity.DIALOG_LOGOUT);
	}
}
