/*
 * On message 1, passes the submitted feedback to AdviceActivity.addFeedback, reloads the adapter
 * with the list for the selected tab, and confirms with a toast.
 */
package com.norsato.zhongyun.ui;

import android.os.Handler;
import android.os.Message;

/**
 * 提交帖子结果的异步处理
 */
final class AdviceSubmitHandler extends Handler {
	final AdviceActivity activity;

	AdviceSubmitHandler(AdviceActivity adviceActivity) {
		activity = adviceActivity;
	}

	@Override
	public final void handleMessage(Message message) {
		if (message.what == 1) {
			AdviceActivity.addFeedback(activity, activity.submittedFeedback);
			// If neither tab is selected, the shown list stays as it was.
			if (activity.allTab.isSelected()) {
				activity.adviceAdapter.setItems(activity.allFeedbacks);
			} else if (activity.myTab.isSelected()) {
				activity.adviceAdapter.setItems(activity.myFeedbacks);
			}
			activity.showToast("哈哈，您的评论提交成功啦！");
		}
	}
}
