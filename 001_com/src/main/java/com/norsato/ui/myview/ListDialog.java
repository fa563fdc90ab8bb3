/*
 * Builds a dialog around one ListView made in the constructor: createDialog sets a centred title
 * above that list in a vertical layout. Because the same ListView is added each time, createDialog
 * can run once per instance; a second call would add a view that already has a parent and throw.
 */
package com.norsato.ui.myview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.ui.app.AppUtil;
import com.norsato.zhongyun.R;

/**
 * A titled list in a dialog (style theme_list_dialog, as MessageDialog). The caller fills
 * getListView() and returns the dialog from onCreateDialog.
 */
public final class ListDialog {
	private final Context context;
	private final ListView listView;

	public ListDialog(Context context) {
		this.context = context;
		this.listView = new ListView(context);
	}

	public final Dialog createDialog(String title) {
		Dialog dialog = new Dialog(context, R.style.theme_list_dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView titleView = new TextView(context);
		int padding = AppUtil.dpToPx(context.getResources().getDisplayMetrics(), 12);
		titleView.setPadding(padding, padding, padding, padding);
		titleView.setGravity(Gravity.CENTER);
		// The size is in sp, so the title follows the user's font-size setting.
		titleView.setTextSize(18);
		titleView.setText(title);
		root.addView(titleView);
		// The WRAP_CONTENT height lets the list grow with its items. These params replace any set
		// earlier by setMaxHeight, so that method takes effect only when called after
		// createDialog.
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(root);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	public final ListView getListView() {
		return listView;
	}

	/**
	 * Fixes the list's height, so a long list scrolls inside the dialog.
	 */
	public final void setMaxHeight(int px) {
		// A fixed height in pixels in place of WRAP_CONTENT; a later createDialog would reset it.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px);
		listView.setLayoutParams(lp);
	}
}
