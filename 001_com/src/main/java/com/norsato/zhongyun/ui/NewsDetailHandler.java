/*
 * Main-thread side of the news image load: it receives the result that NewsImageLoader posts and
 * either shows the bitmap as newsImage's background or hides the view.
 */
package com.norsato.zhongyun.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

final class NewsDetailHandler extends Handler {

    final NewsDetailMessageActivity activity;

    NewsDetailHandler(NewsDetailMessageActivity activity) {
        this.activity = activity;
    }

    // 11: the image was loaded, 12: no image could be loaded
    @Override
    public final void handleMessage(Message msg) {

        // What 11 carries the bitmap in the data bundle under "bundle_val", the same key
        // NewsImageLoader writes.
        if (msg.what == 11) {
            Bundle msgBundle = msg.getData();
            Bitmap bitmap = msgBundle
                    .getParcelable("bundle_val");
            Drawable drawable = new BitmapDrawable(bitmap);
            activity.newsImage.setBackgroundDrawable(drawable);
        } else if (msg.what == 12) {
            // GONE rather than INVISIBLE, so the missing image gives up its layout space.
            activity.newsImage.setVisibility(View.GONE);
        }
    }
}
