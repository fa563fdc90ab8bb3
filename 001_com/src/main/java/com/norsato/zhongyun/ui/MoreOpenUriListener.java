/*
 * Holds a Uri fixed at construction and, when the dialog's positive button is pressed, asks the
 * activity to open it.
 */
package com.norsato.zhongyun.ui;

import android.net.Uri;

import com.norsato.ui.myview.MessageDialog;

final class MoreOpenUriListener implements MessageDialog.OnPositiveClickListener {
	final MoreActivity activity;
	private final Uri uri;

	MoreOpenUriListener(MoreActivity moreActivity, Uri uri) {
		activity = moreActivity;
		this.uri = uri;
	}

	@Override
	public final void onPositiveClick(MessageDialog messageDialog) {
		activity.openUrl(uri);
	}
}
