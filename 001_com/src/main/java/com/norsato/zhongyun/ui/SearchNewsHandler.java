/*
 * Handles news results on its thread: 11 shows fetched titles and records the fetch time, 12
 * resets it to 0 and starts updateThread, 13 shows cached titles, 14 hides the news view.
 */
package com.norsato.zhongyun.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class SearchNewsHandler extends Handler {
	final SearchActivity activity;

	@Override
	public final void handleMessage(Message message) {
		if (message.what == 11) {
			// The fetch time is recorded only when a fetch returned a list.
			activity.messageService.setLastFetchTime(System.currentTimeMillis());
            String msg = message.getData().getString("bundle_msg");
            activity.newsTextView.setText(msg);
		} else if (message.what == 12) {
			activity.messageService.setLastFetchTime(0L);
			activity.updateThread.start();
        } else if (message.what == 13) {
            String msg = message.getData().getString("bundle_local_msg");
            activity.newsTextView.setText(msg);
        } else if (message.what == 14) {
            activity.newsView.setVisibility(View.GONE);
		}
	}

	SearchNewsHandler(SearchActivity searchActivity) {
		activity = searchActivity;
	}
}
