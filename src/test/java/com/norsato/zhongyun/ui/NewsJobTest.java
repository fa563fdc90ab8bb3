/*
 * Follows the Search tab's news ticker to the news list and then to one news item. The ticker, the
 * list and the picture each load asynchronously, so each is awaited with waitFor before it is
 * asserted. The row tapped in the list matches the second ticker title and opens
 * NewsDetailMessageActivity.
 */
package com.norsato.zhongyun.ui;

import static com.norsato.zhongyun.ui.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ListView;

import com.norsato.zhongyun.AppLauncher;
import com.norsato.zhongyun.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 13: the Search tab's news ticker → the news list → one news item with its picture. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.NoSdkSandbox.class)
public class NewsJobTest {
    @Test
    public void tickerLeadsToNewsListAndNewsWithPicture() throws Exception {
        // Right after start, the hosted tab is SearchActivity.
        SearchActivity search = (SearchActivity) AppLauncher.start().getLocalActivityManager().getCurrentActivity();
        // The ticker stays empty until the news arrives.
        waitFor("the news ticker", () -> text(search.findViewById(R.id.search_news)).length() > 0);
        // The ticker numbers each title with "n. " and separates them with "; ".
        assertEquals("1. 春运购票提醒; 2. 天河客运站新增韶关班次; 3. 肇庆线路暂停", text(search.findViewById(R.id.search_news)));

        search.findViewById(R.id.search_news_view).performClick();
        NewsMessageActivity news = follow(search, NewsMessageActivity.class);
        ListView list = (ListView) news.findViewById(R.id.news_msg_list);
        waitFor("the news list", () -> list.getCount() == 3);

        // Row 1 is the second item, the same one the ticker numbers 2.
        tapRow(list, 1);
        NewsDetailMessageActivity detail = follow(news, NewsDetailMessageActivity.class);
        assertEquals("天河客运站新增韶关班次", text(detail.findViewById(R.id.news_detail_title)));
        assertEquals("自本月起天河客运站每日新增 3 班往韶关的班车。", text(detail.findViewById(R.id.news_detail_content)));
        // The picture is set as the view's background; the test waits until that background is a
        // BitmapDrawable.
        waitFor("the news picture", () -> detail.findViewById(R.id.news_detail_img).getBackground() instanceof BitmapDrawable);
        assertTrue(detail.findViewById(R.id.news_detail_img).isShown());
    }
}
