/*
 * Main-thread handler for the order pay screen: message what 1 calls refreshOrderViews and every
 * other code is ignored.
 */
package com.norsato.zhongyun.ui;

import android.os.Handler;
import android.os.Message;

final class OrderPayHandler extends Handler {

    final OrderPayActivity activity;

    OrderPayHandler(OrderPayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                activity.refreshOrderViews();
                break;
        }
    }
}
