/*
 * Makes a back button click act like the system back key by calling the activity's onBackPressed.
 */
package com.norsato.zhongyun.ui;

import android.view.View;

final class FragmentBaseBackClickListener implements View.OnClickListener {
	final FragmentBaseActivity activity;

	FragmentBaseBackClickListener(FragmentBaseActivity activity) {
        this.activity = activity;
    }

	@Override
	public final void onClick(View view) {
		activity.onBackPressed();
	}
}
