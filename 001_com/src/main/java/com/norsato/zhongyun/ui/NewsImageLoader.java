/*
 * Runs off the main thread to fetch a news item's picture through appService.loadImage, keyed by
 * the escaped id of the news key. A loaded bitmap is stored on the news object, cached and posted
 * as what 11. A failed load posts what 12.
 */
package com.norsato.zhongyun.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.norsato.tern.cache.CacheUtils;

/**
 * 异步加载图片
 */
final class NewsImageLoader implements Runnable {

    final NewsDetailMessageActivity activity;

    NewsImageLoader(NewsDetailMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        String key = activity.news.getKey().getEscapedId();
        String url = activity.news.getPicture();
        // With an empty picture URL no message is sent, so the handler neither shows nor hides the
        // image view.
        if(!CacheUtils.isEmpty(url)) {
            Bitmap bitmap = activity.appService.loadImage(key, url);
            Message msg = activity.handler.obtainMessage();
            if (bitmap != null) {
                activity.news.setBitmap(bitmap);
                activity.cacheBitmap(key, activity.news.getBitmap());
                Bundle bundle = new Bundle();
                bundle.putParcelable("bundle_val", bitmap);
                msg.setData(bundle);
                msg.what = 11;
                activity.handler.sendMessage(msg);
            } else {
                msg.what = 12;
                activity.handler.sendMessage(msg);
            }
        }
    }
}
