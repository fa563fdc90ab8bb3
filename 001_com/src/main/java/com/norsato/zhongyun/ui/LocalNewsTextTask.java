/*
 * Reads all stored news and reports to SearchActivity's handler: code 13 carries the numbered
 * titles under bundle_local_msg, code 14 means the list was null.
 */
package com.norsato.zhongyun.ui;

import android.os.Bundle;
import android.os.Message;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.zhongyun.message.News;

/**
 * Shows cached news titles before any fetch. It writes the shared activity.newsList field.
 */
final class LocalNewsTextTask implements Runnable {
    final SearchActivity activity;

    LocalNewsTextTask(SearchActivity searchActivity) {
        activity = searchActivity;
    }

    @Override
    public final void run() {
        activity.newsList = activity.messageService.listAll();

        // The message comes from the handler's pool, so sending it delivers it on that handler's
        // thread.
        Message message = activity.handler.obtainMessage();

        if (activity.newsList != null) {
            StringBuilder stringBuilder = new StringBuilder();
            // Titles are joined as "1. A; 2. B" with no separator after the last; the 1-based
            // index goes through CacheUtils.toText.
            for (int i = 0; i < activity.newsList.size(); i++) {
                stringBuilder.append(CacheUtils.toText(i + 1)).append(". ")
                        .append(((News) activity.newsList.get(i)).getTitle());
                if (i != activity.newsList.size() - 1) {
                    stringBuilder.append("; ");
                }
            }
            Bundle bundle = new Bundle();
            bundle.putString("bundle_local_msg", stringBuilder.toString());
            message.setData(bundle);
            message.what = 13;
            activity.handler.sendMessage(message);
        } else {
            // An empty list still takes code 13 with empty text; only null leads the handler to
            // hide the news view.
            message.what = 14;
            activity.handler.sendMessage(message);
        }
    }
}
