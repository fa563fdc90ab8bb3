/*
 * Loads the device ringtones into activity.rings and then sends message 1 so ChooseRingHandler
 * shows them.
 */
package com.norsato.zhongyun.ui;

import com.norsato.ui.app.AppUtil;

final class ChooseRingLoadTask implements Runnable {
	final ChooseRingActivity activity;

	ChooseRingLoadTask(ChooseRingActivity chooseRingActivity) {
		activity = chooseRingActivity;
	}

	@Override
	public final void run() {
        activity.rings = AppUtil.getRingtones(activity.getApplicationContext());
        // The field is set before the message goes out, so the handler reads the full list.
        activity.handler.sendEmptyMessage(1);
    }
}
