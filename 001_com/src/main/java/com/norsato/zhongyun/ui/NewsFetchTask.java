/*
 * When online, fetches news since the activity's last update, waits two seconds and sends code 11
 * with numbered titles under bundle_msg, or code 12 if the result is null. Offline, it sends
 * nothing.
 */
package com.norsato.zhongyun.ui;

import android.os.Bundle;
import android.os.Message;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.zhongyun.message.News;

final class NewsFetchTask implements Runnable {
	final SearchActivity activity;

	NewsFetchTask(SearchActivity searchActivity) {
		activity = searchActivity;
	}

	@Override
	public final void run() {
        if (!activity.isOffline()) {
            // This overwrites the shared newsList field, replacing what LocalNewsTextTask stored.
            activity.newsList = activity.messageService.listSince(activity.lastUpdate);
            try {
                // An interrupt during the pause is swallowed and the message is still sent.
                Thread.sleep(2000L);
            } catch (Exception exception) {
                //ignore
            }
            Message message = activity.handler.obtainMessage();
            if (activity.newsList != null) {
                StringBuilder stringBuilder = new StringBuilder();
                // Same format as the cached list, e.g. "1. A; 2. B", with no separator after the
                // last title.
                for (int i = 0; i < activity.newsList.size(); i++) {
                    stringBuilder.append(CacheUtils.toText(i + 1)).append(". ").append(((News) activity.newsList.get(i)).getTitle());
                    if (i != activity.newsList.size() - 1) {
                        stringBuilder.append("; ");
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putString("bundle_msg", stringBuilder.toString());
                message.setData(bundle);

                message.what = 11;
                activity.handler.sendMessage(message);
            } else {
                // Code 12 makes SearchNewsHandler reset the fetch time to 0 and start
                // updateThread.
                message.what = 12;
                activity.handler.sendMessage(message);
            }
        }
	}
}
