/*
 * Takes message 1 from ChooseRingLoadTask on the handler's thread, gives the loaded ringtones to
 * the adapter and hides loading.
 */
package com.norsato.zhongyun.ui;

import android.os.Handler;
import android.os.Message;

final class ChooseRingHandler extends Handler {
	final ChooseRingActivity activity;

	ChooseRingHandler(ChooseRingActivity chooseRingActivity) {
		activity = chooseRingActivity;
	}

	@Override
	public final void handleMessage(Message message) {
		// A message arriving after the activity is finishing or destroyed is dropped, so no views
		// are touched.
		if (!activity.isFinishing() && !activity.isDestroyed()) {
			if (activity.handler != null && message.what == 1) {
                activity.ringAdapter.setRings(activity.rings);
                activity.hideLoading();
            }
        }
	}
}
