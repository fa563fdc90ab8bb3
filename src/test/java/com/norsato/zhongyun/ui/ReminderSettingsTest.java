/*
 * Checks the reminder switch, the advance-hours choice and the ringtone picker together. The test
 * registers Media as the "media" provider so ChooseRingActivity lists two audio files. It also
 * gives the shadow media player what it needs to play one of them and records every player the app
 * creates. NoticeActivity is driven through its switch, hours dialog and ring row;
 * ChooseRingActivity then picks a ring and closes, and the notice screen is paused and resumed to
 * show it. The reminder flag lives in AppUtil's preferences, so the test resets it before the
 * screen is built.
 */
package com.norsato.zhongyun.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.ui.app.AppUtil;
import com.norsato.zhongyun.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job: reminder settings in NoticeActivity, and the ringtone chosen in ChooseRingActivity. */
@RunWith(RobolectricTestRunner.class)
public class ReminderSettingsTest {
    /**
     * Path of the second audio file. It is both a row of Media and the data source the shadow
     * player is told about, so the two must stay equal.
     */
    static final String WAVES = "/sdcard/Ringtones/waves.ogg";

    /** The device's audio files, as MediaStore lists them. */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Ignores the URI, columns, filter and sort order and always returns the same two rows,
         * with titles under "title" and paths under "_data".
         */
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor files = new MatrixCursor(new String[] {"title", "_data"});
            files.addRow(new Object[] {"晨光", "/sdcard/Ringtones/morning.ogg"});
            files.addRow(new Object[] {"海浪", WAVES});
            return files;
        }
        /**
         * Media is only ever read, so type lookups and writes do nothing.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void remindersGoOnAndOffWithTheirHoursAndTheChosenRing() throws Exception {
        ShadowContentResolver.registerProviderInternal("media", new Media());
        // Gives WAVES a duration of 2000 ms and no preparation delay, so a player set to that file
        // can be prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WAVES), new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates lands in players, so an empty list proves nothing was
        // played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // A new user's setting: AppUtil keeps the preferences of the first context it saw, which
        // may be an earlier test's.
        AppUtil.setAwokeEnabled(RuntimeEnvironment.getApplication(), false);
        // The controller is kept so this screen can be paused and resumed later.
        ActivityController<NoticeActivity> controller = Robolectric.buildActivity(NoticeActivity.class).setup();
        NoticeActivity notice = controller.get();
        View ring = notice.findViewById(R.id.v_chooseRing);
        TextView hours = notice.findViewById(R.id.more_notice_time_tx);
        // With reminders off, the ring row is hidden and the hours line asks for a time.
        assertEquals(View.GONE, ring.getVisibility());
        assertEquals("请设置闹铃的提醒时间", hours.getText().toString());

        notice.findViewById(R.id.tb_notice).performClick();
        assertTrue(AppUtil.isAwokeEnabled(notice));
        assertEquals(View.VISIBLE, ring.getVisibility());
        notice.findViewById(R.id.more_notice_time).performClick();
        // The hours dialog offers three choices; index 2 sets 3 hours, which shows as 提前3小时 and is
        // kept by appService.
        ListView options = Steps.dialogList();
        assertEquals(3, options.getAdapter().getCount());
        shadowOf(options).performItemClick(2);
        assertEquals("提前3小时", hours.getText().toString());
        assertEquals(3, notice.appService.getAdvanceHours());

        ring.performClick();
        Intent next = shadowOf(notice).getNextStartedActivity();
        ChooseRingActivity choose = Robolectric.buildActivity(ChooseRingActivity.class, next).setup().get();
        ListView rings = choose.findViewById(R.id.lv_ring);
        // There are three rows: the two files from Media and one more. They load after setup, so
        // the count is polled.
        Steps.waitFor("the rings", () -> rings.getAdapter().getCount() == 3);
        shadowOf(rings).performItemClick(0); // the ring already chosen: nothing to play
        assertTrue(players.isEmpty());
        // Row 2 is 海浪, the WAVES file, so the first player created plays it.
        shadowOf(rings).performItemClick(2);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The header's right button confirms the choice and closes the picker.
        choose.findViewById(R.id.v_headRight).performClick();
        assertTrue(choose.isFinishing());

        // The notice screen shows the chosen ring's title only after it comes back to the front,
        // as it does when the picker finishes.
        controller.pause().resume();
        assertEquals("海浪", ((TextView) notice.findViewById(R.id.tv_defualtring)).getText().toString());
        // Turning reminders off again hides the ring row.
        notice.findViewById(R.id.tb_notice).performClick();
        assertFalse(AppUtil.isAwokeEnabled(notice));
        assertEquals(View.GONE, ring.getVisibility());
    }
}
