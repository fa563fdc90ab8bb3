/*
 * Robolectric tests of the departure reminder of paid orders. Orders are made through Orders, the
 * reminder switch and ring are set through AppUtil, and AwokeService is started with
 * "updaterightnow" and scanned again with each startCommand. The tests then check the shadow
 * AlarmManager, fire the alarm, idle the main looper and build AwokeActivity from the intent it
 * started. They also check the vibrator, the first ShadowMediaPlayer created, the dialog and the
 * order-detail screen it opens. The last test calls AppUtil.scheduleAwoke directly to check the
 * trigger time.
 */
package com.norsato.zhongyun.ui.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.Ring;
import com.norsato.zhongyun.Orders;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.system.Awoker;
import com.norsato.zhongyun.ticket.KyOrder;
import com.norsato.zhongyun.ui.AwokeActivity;
import com.norsato.zhongyun.ui.MyOrderDetailActivity;
import com.norsato.zhongyun.ui.Steps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

/** Job: the departure reminder of a paid order, from AwokeService's scan to the order's detail. */
@RunWith(RobolectricTestRunner.class)
public class DepartureReminderTest extends Orders.Backend {
    /**
     * Every order in these tests uses the same identity number.
     */
    static final String ID = "440101199001011234";

    /**
     * Turns the reminder switch off and restores the default ring after each test, so that a
     * missing ring file saved by a test does not carry over into later code.
     */
    @After
    public void awokeOff() {
        AppUtil.setAwokeEnabled(RuntimeEnvironment.getApplication(), false);
        AppUtil.saveDefaultRing(RuntimeEnvironment.getApplication(), Ring.DEFAULT_RING);
    }

    /**
     * There are two paid orders, departing in 2 and 24 hours, and one unpaid order. With 3 hours
     * ahead, a reminder is due 4 hours before departure. For the 2-hour order that time has
     * already passed, so its alarm fires in about 10 s; the 24-hour order rings in 20 hours.
     */
    @Test
    public void aPaidOrderDepartingSoonRingsAndOpensItsDetail() throws Exception {
        Orders orders = new Orders();
        // The offset 2 * 3600000 ms is two hours.
        KyOrder soon = orders.pay(orders.order(orders.coach(2 * 3600000L), "王小明", ID, 1));
        orders.pay(orders.order(orders.coach(86400000L), "王小明", ID, 2));
        orders.order(orders.coach(3 * 3600000L), "王小明", ID, 1); // unpaid: no reminder
        Application app = RuntimeEnvironment.getApplication();
        AppUtil.setAwokeEnabled(app, true);
        // The rule in the last test is hours + 1 before departure, so 3 here means 4 hours before.
        orders.system.setAdvanceHours(3);
        // Gives every data source a 2000 ms length, so the shadow player can prepare and start any
        // ring file, including one that does not exist.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each player's shadow as it is made; players.get(0) later assumes the ring is
        // the first player created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // Each payment starts the service for a scan; reminders made at the first follow the switch at later scans.
        Intent start = new Intent(app, AwokeService.class).putExtra("updaterightnow", true);
        // Only create() runs here; each scan below delivers its own startCommand.
        ServiceController<AwokeService> service = Robolectric.buildService(AwokeService.class, start).create();
        scan(service, 1);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // There are two alarms, one per paid order; the unpaid order from the line above gets
        // none.
        assertEquals(2, alarms.getScheduledAlarms().size());
        AppUtil.setAwokeEnabled(app, false);
        scan(service, 2);
        AppUtil.setAwokeEnabled(app, true);
        scan(service, 3);
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // The soon order's alarm is at most 10 s away because its 4-hours-before time is already
        // past.
        assertTrue(next.getTriggerAtMs() - System.currentTimeMillis() <= 10000);

        alarms.fireAlarm(next);
        // Firing the alarm only queues the broadcast; idling the main looper runs it, and that
        // starts AwokeActivity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent awoke = shadowOf(app).getNextStartedActivity();
        AwokeActivity activity = Robolectric.buildActivity(AwokeActivity.class, awoke).setup().get();
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        assertTrue(vibrator.isVibrating());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The reminder text in the dialog ends with the departure wording "发车".
        assertTrue(((TextView) dialog.findViewById(R.id.tv_content)).getText().toString().endsWith("发车"));
        // The positive button must stop both the vibration and the ring and then open the order's
        // detail.
        dialog.findViewById(R.id.tv_positive).performClick();
        assertFalse(vibrator.isVibrating());
        assertEquals(ShadowMediaPlayer.State.STOPPED, players.get(0).getState());
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The detail intent carries the order's key id as "extra_value", and it must be the soon
        // order's, not tomorrow's.
        assertEquals(soon.getKey().getId(), open.getStringExtra("extra_value"));
        MyOrderDetailActivity detail = Robolectric.buildActivity(MyOrderDetailActivity.class, open).setup().get();
        // The soon order was paid, so its detail shows the paid state "支付成功".
        assertEquals("支付成功", ((TextView) detail.findViewById(R.id.order_detail_ticket_state)).getText().toString());

        // The same alarm once more: it was switched off, so the screen closes at once.
        assertTrue(Robolectric.buildActivity(AwokeActivity.class, awoke).setup().get().isFinishing());

        // Switched off, tomorrow's reminder closes at once when it fires, and no set alarm is set again.
        AppUtil.setAwokeEnabled(app, false);
        scan(service, 4);
        // Firing removed the soon alarm, so the one left is tomorrow's. A scan with the switch off
        // leaves that alarm as it is and sets no other.
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // The intent started by tomorrow's alarm opens a screen that finishes at once, because the
        // switch is off.
        assertTrue(Robolectric.buildActivity(AwokeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get().isFinishing());
        service.destroy();
    }

    /** A ring whose file is gone falls back to the beep; the ringing screen destroyed ends the ring and the vibration. */
    @Test
    public void aMissingRingBeepsAndTheRingEndsWithTheScreen() throws Exception {
        Orders orders = new Orders();
        orders.pay(orders.order(orders.coach(2 * 3600000L), "王小明", ID, 1));
        Application app = RuntimeEnvironment.getApplication();
        AppUtil.setAwokeEnabled(app, true);
        AppUtil.saveDefaultRing(app, new Ring("旧铃声", "/sdcard/gone.mp3"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ServiceController<AwokeService> service = Robolectric.buildService(AwokeService.class,
                new Intent(app, AwokeService.class).putExtra("updaterightnow", true)).create();
        scan(service, 1);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<AwokeActivity> ringing = Robolectric.buildActivity(AwokeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The player's source must differ from the missing file, which shows the ring fell back to
        // another sound.
        assertNotEquals(DataSource.toDataSource("/sdcard/gone.mp3"), players.get(0).getDataSource());
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        assertTrue(vibrator.isVibrating());
        // Taking the ringing screen through pause, stop and destroy must end the vibration and
        // release the player.
        ringing.pause().stop().destroy();
        assertFalse(vibrator.isVibrating());
        // END is the shadow's state after the player is released.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        service.destroy();
    }

    /** A scan asked for while nobody is logged in ends its update, so ScanThread's scans run after a login. */
    @Test
    public void aScanAskedForLoggedOutLetsLaterScansRun() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AwokeService> service = Robolectric.buildService(AwokeService.class,
                new Intent(app, AwokeService.class).putExtra("updaterightnow", true)).create();
        // With no login, the scan must still clear updating, or this wait would never be met.
        scan(service, 1);
        service.destroy();
    }

    /** The alarm rings hours + 1 before departure (to the minute), or in 10 s once that is past, and not at all once departed. */
    @Test
    @Config(application = Application.class)
    public void theReminderTimeComesFromTheHoursAhead() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        KyOrder order = new KyOrder(null, "KyOrder$5f5e1000-0001");
        // later is now rounded down to the minute, plus 5 hours and 45 s, so the departure falls
        // 45 s into a minute.
        long now = System.currentTimeMillis(), later = now / 60000 * 60000 + 5 * 3600000L + 45000;
        // A departure one minute ago gets no reminder: scheduleAwoke returns false and sets no
        // alarm.
        assertFalse(AppUtil.scheduleAwoke(awoker(now - 60000, 1), app, 1, order));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Departing in 90 minutes with 1 hour ahead gives a due time 2 hours before, 30 minutes in
        // the past. So the alarm comes about 10 s from now, checked within 1 s.
        assertTrue(AppUtil.scheduleAwoke(awoker(now + 90 * 60000, 2), app, 1, order));
        assertEquals(now + 10000, alarms.getNextScheduledAlarm().getTriggerAtMs(), 1000);
        assertTrue(AppUtil.scheduleAwoke(awoker(later, 3), app, 1, order));
        // The trigger is later minus 45 s (back to the start of its minute) minus 2 hours, the 1
        // hour ahead plus one.
        assertEquals(later - 45000 - 2 * 3600000L, alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    /**
     * Each serial gives the Awoker a distinct key in four hex digits; all of them point at the
     * same order key as the KyOrder above.
     */
    static Awoker awoker(long departs, int serial) {
        return new Awoker(null, String.format("Awoker$5f5e1000-%04x", serial), "KyOrder$5f5e1000-0001", new Date(departs), "中运汽车总站 → 惠州");
    }

    static void scan(ServiceController<AwokeService> service, int startId) throws InterruptedException {
        // The startId grows with each scan of a test.
        service.startCommand(0, startId);
        // The scan runs off the calling thread; the wait holds until the service's updating flag
        // is false.
        Steps.waitFor("the scan", () -> !service.get().updating);
    }
}
