/*
 * Walks one station through the app. The fourth tab of MainActivity lists the backend's four
 * stations; each row must receive its picture, and reopening the tab must fetch nothing. A tapped
 * row opens StationDetaliActivity. Its hotline, feedback and map buttons each start another
 * screen, which Steps.follow picks up from the detail activity's queue of started Intents in the
 * order they were tapped.
 */
package com.norsato.zhongyun.ui;

import static com.norsato.zhongyun.ui.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ListView;

import com.norsato.ui.app.BitmapCache;
import com.norsato.zhongyun.AppLauncher;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.ticket.KyStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 11: the Stations tab → a station's details (hotline, feedback) → its map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.NoSdkSandbox.class)
public class StationsJobTest {
    @Test
    public void stationTabLeadsToDetailsHotlineFeedbackAndMap() throws Exception {
        // Index 3 is the fourth tab button; main() also starts the backend with its seed data.
        StationActivity tab = (StationActivity) tab(main(), 3);
        ListView list = (ListView) tab.findViewById(R.id.station_msg_list);
        assertEquals(4, list.getCount());
        // fetched now, or kept from an earlier start in the shared image cache
        waitFor("station pictures", () -> {
            for (int i = 0; i < list.getCount(); i++) {
                KyStation station = (KyStation) list.getItemAtPosition(i);
                if (station.getBitmap() == null && BitmapCache.getInstance().get(station.getKey().getBareId()) == null)
                    return false;
            }
            return true;
        });
        for (android.view.View row : rows(list))
            assertTrue(row.findViewById(R.id.station_item_icon).getBackground() instanceof BitmapDrawable);
        // Steps.text joins the row's texts with '|', so the name and address read as one string.
        assertTrue(text(rows(list)[0]).contains("中运汽车总站|广州市越秀区环市西路 145 号"));
        // the pictures are kept: the tab opened again fetches none, so no loading dialog shows
        android.app.Dialog last = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(StationActivity.class).setup();
        // A new dialog would replace the latest one, so getting the same instance back proves no
        // loading dialog was shown.
        assertSame(last, ShadowDialog.getLatestDialog());

        // The list's picture is kept to tell it apart from the one the detail screen fetches.
        Bitmap logo = ((BitmapDrawable) rows(list)[0].findViewById(R.id.station_item_icon).getBackground()).getBitmap();
        tapRow(list, 0);
        StationDetaliActivity detail = follow(tab, StationDetaliActivity.class);
        // the station's own picture, once fetched, replaces the list's logo
        android.view.View picture = detail.findViewById(R.id.station_detail_img);
        waitFor("the station's picture", () -> picture.getBackground() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getBackground()).getBitmap() != logo);
        assertEquals("广州市越秀区环市西路 145 号", text(detail.findViewById(R.id.station_detali_address)));
        // Both hotlines, joined by " , ".
        assertEquals("020-86661234 , 020-86665678", text(detail.findViewById(R.id.station_detail_phone)));

        detail.findViewById(R.id.station_detail_phone_view).performClick();
        ListView hotlines = dialogList();
        assertEquals(2, hotlines.getCount());
        // Row 1 is the second number; the dial Intent carries it without the hyphen.
        tapRow(hotlines, 1);
        Intent dial = started(detail);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02086665678", dial.getDataString());

        detail.findViewById(R.id.station_detail_advice).performClick();
        AdviceActivity advice = follow(detail, AdviceActivity.class);
        assertEquals("中运汽车总站", text(advice.findViewById(R.id.more_advice_station)));
        ListView feedback = (ListView) advice.findViewById(R.id.more_advice_list);
        // Feedback loads after the screen opens, so the test waits for its one entry.
        waitFor("the station's feedback", () -> feedback.getCount() == 1);

        detail.findViewById(R.id.station_detail_map).performClick();
        // follow takes the next Intent the detail screen started, the map's, because the feedback
        // screen's Intent was already taken.
        StationMapActivity map = follow(detail, StationMapActivity.class);
        // the AMap stand-in shows the marker's info window, the station's name, on the map view
        assertEquals("中运汽车总站", text(map.findViewById(R.id.map)));
    }
}
