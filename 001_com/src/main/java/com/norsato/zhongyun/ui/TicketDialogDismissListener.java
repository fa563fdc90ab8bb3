package com.norsato.zhongyun.ui;

import android.app.Dialog;
import android.view.View;

/**
 * Closes only the dialog it was built with; the activity is not touched.
 */
final class TicketDialogDismissListener implements View.OnClickListener {
	final TicketActivity activity;
	private final Dialog dialog;

	TicketDialogDismissListener(TicketActivity ticketActivity, Dialog dialog1) {
		activity = ticketActivity;
		dialog = dialog1;
	}

	@Override
	public final void onClick(View view) {
		dialog.dismiss();
	}
}
