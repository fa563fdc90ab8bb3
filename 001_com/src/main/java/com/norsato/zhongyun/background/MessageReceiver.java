/*
 * Broadcast receiver that resets the push service's unread count to zero on any broadcast it gets;
 * PushService registers it for the filter_see_msg action.
 */
package com.norsato.zhongyun.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MessageReceiver extends BroadcastReceiver {
	final PushService service;

	MessageReceiver(PushService pushService) {
		service = pushService;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		service.unreadCount = 0;
	}
}
