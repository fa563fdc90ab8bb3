/*
 * After a two-second pause, checks for a stored user. With one, it may start the update task and
 * signals WelcomeHandler with arg1 1; without one, it opens MainActivity itself and finishes.
 */
package com.norsato.zhongyun.ui;

import android.content.Intent;
import android.os.Message;

import com.norsato.zhongyun.user.User;

final class WelcomeLoginTask implements Runnable {
    final WelcomeActivity activity;

    WelcomeLoginTask(WelcomeActivity welcomeActivity) {
        activity = welcomeActivity;
    }

    @Override
    public final void run() {
        try {
            // An interrupt only cuts the pause short.
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            //ignored.
        }
        User user = activity.appService.getUser();
        if (user != null) {
            // The update task starts only when checkUser returns true; the handler is signalled
            // either way.
            if (WelcomeActivity.checkUser(activity, user)) WelcomeActivity.startUpdateTask(activity);

            Message message = activity.handler.obtainMessage();
            message.arg1 = 1;
            activity.handler.sendMessage(message);
        } else {
            // This branch starts the activity from the task's own thread, not through the handler.
            activity.startActivityAnimated(new Intent(activity, MainActivity.class),
                    false);
            activity.finish();
        }
    }
}
