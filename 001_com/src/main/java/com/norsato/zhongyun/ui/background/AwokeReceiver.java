/*
 * Turns an "action.awoke" broadcast into a launch of AwokeActivity, forwarding the "aid" and "msg"
 * string extras; broadcasts with any other action are ignored.
 */
package com.norsato.zhongyun.ui.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norsato.zhongyun.ui.AwokeActivity;

public class AwokeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("action.awoke".equals(action)) {
            Intent awokeIntent = new Intent();
            awokeIntent.putExtra("aid", intent.getStringExtra("aid"));
            awokeIntent.putExtra("msg", intent.getStringExtra("msg"));
            awokeIntent.setClass(context, AwokeActivity.class);
            // A receiver's Context is not an activity, so starting one from here needs
            // FLAG_ACTIVITY_NEW_TASK.
            awokeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(awokeIntent);
        }
    }
}
