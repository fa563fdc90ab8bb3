/*
 * Leaves the welcome screen for MainActivity when a message with arg1 equal to 1 arrives; null or
 * other messages are ignored.
 */
package com.norsato.zhongyun.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

final class WelcomeHandler extends Handler {
	final WelcomeActivity activity;

	WelcomeHandler(WelcomeActivity welcomeActivity) {
		activity = welcomeActivity;
	}

	@Override
	public final void handleMessage(Message message) {
        if (message != null && message.arg1 == 1) {
            Intent intent = new Intent(activity, MainActivity.class);
            activity.startActivity(intent);
            // finish removes the welcome screen, so back does not return to it.
            activity.finish();
        }
	}
}
