/*
 * Closes the dialog given at construction on any click of its view; the activity reference is kept
 * but not used.
 */
package com.norsato.zhongyun.ui;

import android.app.Dialog;
import android.view.View;

final class TicketDialogDismissListener implements View.OnClickListener {
	final TicketActivity activity;
	private final Dialog dialog;

	TicketDialogDismissListener(TicketActivity ticketActivity, Dialog shownDialog) {
		activity = ticketActivity;
		dialog = shownDialog;
	}

	@Override
	public final void onClick(View view) {
		dialog.dismiss();
	}
}
