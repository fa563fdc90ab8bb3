/*
 * Main-thread handler of the push service that turns incoming messages into status-bar
 * notifications. A message whose what is 8 ends a pending wake by releasing the service's wake
 * lock. Any other message raises the unread count, and a non-null PushMessage in it produces a
 * notification. Reward messages get their own notification carrying the message remark, and every
 * other type gets a generic new-message notice.
 */
package com.norsato.zhongyun.background;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.norsato.zhongyun.R;
import com.norsato.zhongyun.message.PushMessage;

final class PushMessageHandler extends Handler {
	final PushService service;

	PushMessageHandler(PushService pushService) {
		this.service = pushService;
	}

	@Override
	public final void handleMessage(Message message) {
		if (8 == message.what) {
			service.wakePending = false;
			service.releaseWakeLock();
		} else {
			service.unreadCount++;
			final PushMessage pushMessage = (PushMessage) message.obj;
			if (pushMessage != null) {
				((ActivityManager) service
						.getSystemService(Context.ACTIVITY_SERVICE))
						.getRunningTasks(1).get(0).topActivity.getClassName();

				if (pushMessage.matchesType(PushMessage.REWARD)) {
					final String messageRemark = pushMessage.getRemark();
					try {
						Notification newNotification = new Notification(
								R.drawable.icon, "噢耶，你的努力有回报哦",
								System.currentTimeMillis());
						// Cancelling the same id before notify replaces any earlier reward notice
						// rather than stacking it; the generic notice uses 10001 the same way.
						service.notificationManager
								.cancel(10004);
						newNotification.flags = Notification.FLAG_AUTO_CANCEL;
						newNotification.vibrate = new long[] { 300L, 100L,
								300L, 100L, 300L };
						newNotification.setLatestEventInfo(service, "噢耶，你的努力有回报哦",
								messageRemark, null);
						service.notificationManager.notify(
								10004,
								newNotification);
						return;
					} catch (Throwable t) {
						PushService.logger.info(t.getMessage());
						return;
					}
				}
				try {
					Notification newNotification = new Notification(
							R.drawable.icon, "您有新的消息",
							System.currentTimeMillis());
					service.notificationManager.cancel(10001);
					newNotification.flags = Notification.FLAG_AUTO_CANCEL;
					newNotification.vibrate = new long[] { 300L, 100L, 300L,
							100L, 300L };
					newNotification.setLatestEventInfo(service, "您有新的消息",
							"新消息在等你，快看看哦~", null);
					service.notificationManager.notify(10001,
							newNotification);
				} catch (Throwable t) {
					PushService.logger.info(t.getMessage());
				}
			}
		}
	}
}
