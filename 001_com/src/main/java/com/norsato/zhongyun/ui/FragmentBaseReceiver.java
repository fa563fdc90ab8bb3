/*
 * On any broadcast it receives, asks the activity to start login for a result, without reading the
 * intent.
 */
package com.norsato.zhongyun.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class FragmentBaseReceiver extends BroadcastReceiver {
	final FragmentBaseActivity activity;
	FragmentBaseReceiver(FragmentBaseActivity activity) {
        this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.startLoginForResult();
	}
}
