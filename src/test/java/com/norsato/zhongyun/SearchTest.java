/*
 * Robolectric tests of the coach search. The first test walks the Search tab inside MainActivity,
 * following each picker started for a result and handing its result back by reflection. The other
 * tests build the pickers and the coach list directly, with the extras the Search tab would pass.
 * follow() stores the pending request in a field and handBack() reads its request code, so every
 * handBack must come after the follow of the same screen. BackendServer starts before each test
 * and stops after settle() has drained pending tasks; waits use Steps.waitFor polling.
 */
package com.norsato.zhongyun;

import static com.norsato.zhongyun.ui.Steps.text;
import static com.norsato.zhongyun.ui.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ComponentCaller;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.norsato.stub.backend.BackendServer;
import com.norsato.ui.app.CalendarView;
import com.norsato.zhongyun.system.SystemManager;
import com.norsato.zhongyun.ticket.Coach;
import com.norsato.zhongyun.ticket.KyStation;
import com.norsato.zhongyun.ui.CoachMessageActivity;
import com.norsato.zhongyun.ui.DatePickActivity;
import com.norsato.zhongyun.ui.MainActivity;
import com.norsato.zhongyun.ui.SearchActivity;
import com.norsato.zhongyun.ui.SearchDestActivity;
import com.norsato.zhongyun.ui.SearchStartActivity;
import com.norsato.zhongyun.ui.Steps;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Job 2: the coach search from the Search tab (departure, destination, day, coach list), then the
 * rules the coach list rests on: paging, the day switch, the sort and the not-found branch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.NoSdkSandbox.class)
public class SearchTest {
    private MainActivity main;
    /**
     * The last request MainActivity started for a result, set by follow and used by handBack; only
     * the test that sets main uses it.
     */
    private ShadowActivity.IntentForResult request;

    @Before
    public void startBackend() throws Exception {
        BackendServer.start();
    }

    @After
    public void stopBackend() throws InterruptedException {
        // Pending AsyncTasks finish against a live server and deliver their results before it
        // stops, so nothing lands in the next test.
        AppLauncher.settle();
        BackendServer.stop();
    }

    @Test
    public void searchFromTheSearchTabListsTheDaysCoaches() throws Exception {
        main = AppLauncher.start();
        SearchActivity search = (SearchActivity) main.getLocalActivityManager().getCurrentActivity();
        // Searching with no start shows a toast and starts nothing; Steps.toast reads the latest
        // toast text.
        search.findViewById(R.id.search_btn).performClick();
        assertEquals("请输入出发地", Steps.toast());

        search.findViewById(R.id.search_start).performClick();
        SearchStartActivity start = follow(SearchStartActivity.class);
        ListView stations = (ListView) start.findViewById(R.id.search_start_staion);
        assertEquals(4, stations.getCount());
        // A null view with position 0 is enough for the list's item-click listener to pick the
        // first station; handBack then delivers it to the tab.
        stations.performItemClick(null, 0, 0);
        handBack(start);
        assertEquals("中运汽车总站", text(search, R.id.search_start));
        search.findViewById(R.id.search_btn).performClick();
        assertEquals("请输入目的地", Steps.toast());

        search.findViewById(R.id.search_dest).performClick();
        SearchDestActivity dest = follow(SearchDestActivity.class);
        ListView hot = (ListView) dest.findViewById(R.id.search_dest_host_list);
        assertEquals("深圳", hot.getItemAtPosition(0));
        hot.performItemClick(null, 0, 0);
        handBack(dest);
        assertEquals("深圳", text(search, R.id.search_dest));

        search.findViewById(R.id.search_date).performClick();
        DatePickActivity date = follow(DatePickActivity.class);
        // This advances looper time only, which is what the calendar's delayed setup waits on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the calendar is set up 100 ms in
        // day(2) is midnight two days ahead; cell finds it by its yyyy-MM-dd tag on that month's
        // page.
        cell(date, day(2)).performClick();
        handBack(date);
        assertEquals(format(day(2)), text(search, R.id.ticket_search_time));

        search.findViewById(R.id.search_btn).performClick();
        CoachMessageActivity coaches = follow(CoachMessageActivity.class);
        ListView list = loaded(coaches);
        assertEquals("后天", text(coaches, R.id.coach_msg_date));
        // One page is 30 rows; rows() leaves out the footer view.
        assertEquals(30, rows(list));
        View row = list.getChildAt(0);
        // The expected texts pair with the view ids by index, for the first row only.
        String[] shown = {"06:00", "Z10600班次", "中运汽车总站", "深圳", "￥75.0", "余45张"};
        int[] ids = {R.id.banci_item_time, R.id.banci_item_code, R.id.banci_item_start, R.id.banci_item_dest, R.id.banci_item_price, R.id.banci_item_ticket};
        for (int i = 0; i < ids.length; i++)
            assertEquals(shown[i], text(row.findViewById(ids[i])));

        // the search is remembered: both pickers now offer it first, past a start that no longer resolves
        ((SystemManager) ((BuyApplication) main.getApplication()).getCore().getComponent(SystemManager.class)).addRecentStart("ZY404");
        search.findViewById(R.id.search_start).performClick();
        start = follow(SearchStartActivity.class);
        ListView history = (ListView) start.findViewById(R.id.search_start_his);
        KyStation first = (KyStation) history.getItemAtPosition(0);
        assertEquals("中运汽车总站", first.getName());
        history.performItemClick(null, 0, 0);
        // A history row returns the station's key id under "object", the same extra a station row
        // uses.
        assertEquals(first.getKey().getId(), shadowOf(start).getResultIntent().getStringExtra("object"));
        search.findViewById(R.id.search_dest).performClick();
        dest = follow(SearchDestActivity.class);
        assertEquals("深圳", ((ListView) dest.findViewById(R.id.search_dest_his)).getItemAtPosition(0));

        // back from a picker with nothing picked keeps what the search had
        dest.onBackPressed();
        handBack(dest);
        assertEquals("深圳", text(search, R.id.search_dest));
        search.findViewById(R.id.search_start).performClick();
        start = follow(SearchStartActivity.class);
        start.onBackPressed();
        handBack(start);
        assertEquals("中运汽车总站", text(search, R.id.search_start));
    }

    /** The destination from the cities A–Z, or typed (blank input is refused). */
    @Test
    public void destinationFromTheCitiesOrTyped() {
        SearchDestActivity dest = Robolectric.buildActivity(SearchDestActivity.class).setup().get();
        ExpandableListView cities = (ExpandableListView) dest.findViewById(R.id.search_dest_lvCity);
        ExpandableListAdapter byLetter = cities.getExpandableListAdapter();
        assertEquals(2, byLetter.getGroupCount());
        assertEquals("S", byLetter.getGroup(0));
        assertEquals("Z", byLetter.getGroup(1));
        // Expanding Z gives its cities flat positions after both group headers; without it
        // position 2 would not be a child.
        cities.expandGroup(1);
        cities.performItemClick(null, 2, 0); // group S, group Z, then Z's first city
        assertEquals("珠海", shadowOf(dest).getResultIntent().getStringExtra("object"));

        dest = Robolectric.buildActivity(SearchDestActivity.class).setup().get();
        EditText typed = (EditText) dest.findViewById(R.id.tvHeaderTitle);
        // Blank input leaves the screen open. The next case shows that inner spaces are dropped
        // from the returned city.
        typed.setText("  ");
        dest.findViewById(R.id.v_headRight).performClick();
        assertFalse(dest.isFinishing());
        typed.setText("佛 山");
        dest.findViewById(R.id.v_headRight).performClick();
        assertTrue(dest.isFinishing());
        assertEquals("佛山", shadowOf(dest).getResultIntent().getStringExtra("object"));
    }

    /** Only today and later can be picked, also once the screen is made again; the day goes back to the Search tab. */
    @Test
    public void dayPickOffersTodayAndLater() {
        // Robolectric's clock (read by DateUtils.isToday) starts at 1970; the app reads the real one.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // fromclass names the screen the result goes to; the day passed in is tomorrow, and isgo
        // is set true.
        Intent intent = new Intent().putExtra("fromclass", SearchActivity.class.getName())
                .putExtra("deptDate", new Date(System.currentTimeMillis() + 86400000L)).putExtra("isgo", true);
        ActivityController<DatePickActivity> picker = Robolectric.buildActivity(DatePickActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // turned: the screen is made again, with the month pages it saved
        DatePickActivity date = picker.recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // every day shown, the grey ones of the months before and after too
        ViewGroup pager = (ViewGroup) ((CalendarView) date.findViewById(R.id.calendarP)).getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each pager child holds a month page; its first child's third child holds the week
            // rows, seven cells each.
            ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) pager.getChildAt(i)).getChildAt(0)).getChildAt(2);
            for (int r = 0; r < rows.getChildCount(); r++)
                for (int d = 0; d < 7; d++) {
                    View cell = ((ViewGroup) rows.getChildAt(r)).getChildAt(d);
                    // Tags are zero-padded yyyy-MM-dd strings, so string order equals date order:
                    // any cell before today must be unclickable and every later one clickable. The
                    // tag doubles as the failure message.
                    assertEquals(cell.getTag().toString(), cell.getTag().toString().compareTo(format(day(0))) >= 0, cell.isClickable());
                }
        }
        cell(date, day(0)).performClick();
        Intent back = shadowOf(date).getResultIntent();
        assertEquals(SearchActivity.class.getName(), back.getComponent().getClassName());
        // The result must be today at exactly midnight for equals() with day(0) to hold.
        assertEquals(day(0), back.getSerializableExtra("deptDate"));
    }

    /** 48 coaches: a page of 30, the rest on scrolling to the end, then no more. */
    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Row 0 of the start picker, to 深圳, tomorrow: the backend holds 48 coaches for this
        // search.
        CoachMessageActivity screen = coachList(pickStart(0), "深圳", new Date(System.currentTimeMillis() + 86400000L));
        ListView list = loaded(screen);
        assertEquals(30, rows(list));
        dragToEnd(list);
        waitFor("page 2", () -> rows(list) > 30);
        assertEquals(48, rows(list));
        Set<Date> departures = new HashSet<>();
        for (int i = 0; i < rows(list); i++)
            departures.add(((Coach) list.getItemAtPosition(i)).getDepartureTime());
        // 48 distinct departure times show that page 2 added new coaches instead of repeating page
        // 1.
        assertEquals(48, departures.size());
        assertEquals("已经没有更多班次了~", text(screen, R.id.tv_footer));
        // A drag after the last page must not load again; settle() gives any load the chance to
        // finish before the count is checked.
        dragToEnd(list);
        AppLauncher.settle();
        assertEquals(48, rows(list));
    }

    /** Next and previous day search again; the previous day stops at today. */
    @Test
    public void dayMovesForwardAndBackToToday() throws Exception {
        CoachMessageActivity screen = coachList(pickStart(0), "深圳", new Date(System.currentTimeMillis() + 86400000L));
        ListView list = loaded(screen);
        View previous = screen.findViewById(R.id.coach_msg_before);
        screen.findViewById(R.id.coach_msg_next).performClick();
        // Both the label and the first row's departure must have moved, since the label can change
        // before the new page arrives.
        waitFor("the next day", () -> "后天".equals(text(screen, R.id.coach_msg_date)) && sameDay(list, day(2)));
        assertEquals(30, rows(list));
        previous.performClick();
        waitFor("tomorrow", () -> sameDay(list, day(1)));
        assertEquals("明天", text(screen, R.id.coach_msg_date));
        // The previous-day button is visible on tomorrow and hidden once the list reaches today.
        assertTrue(previous.isShown());
        previous.performClick();
        waitFor("today", () -> sameDay(list, day(0)));
        assertEquals("今天", text(screen, R.id.coach_msg_date));
        assertFalse(previous.isShown());

        // today as the calendar gives it (midnight) has no previous day either
        CoachMessageActivity today = coachList(pickStart(0), "深圳", day(0));
        loaded(today);
        assertFalse(today.findViewById(R.id.coach_msg_before).isShown());
    }

    /** From all stations to 深圳 (75.0 and 70.0 a seat): sort by price, then by time again. */
    @Test
    public void sortByPriceAndByTime() throws Exception {
        // -1 takes the all-stations choice, so coaches from every station, at both prices, are
        // listed.
        CoachMessageActivity screen = coachList(pickStart(-1), "深圳", new Date(System.currentTimeMillis() + 86400000L));
        ListView list = loaded(screen);
        View byTime = screen.findViewById(R.id.coach_msg_time_view), byPrice = screen.findViewById(R.id.coach_msg_price_view);
        byPrice.performClick();
        // The wait needs both the reordered first row and the selected state, since either can
        // show before the other.
        waitFor("the price order", () -> coach(list, 0).getPrice() == 70.0 && byPrice.isSelected());
        assertFalse(byTime.isSelected());
        for (int i = 1; i < rows(list); i++)
            assertTrue(coach(list, i - 1).getPrice() <= coach(list, i).getPrice());
        byTime.performClick();
        waitFor("the time order", () -> "06:00".equals(coach(list, 0).formatDepartureTime()) && byTime.isSelected());
        assertFalse(byPrice.isSelected());
        for (int i = 1; i < rows(list); i++)
            assertFalse(coach(list, i).getDepartureTime().before(coach(list, i - 1).getDepartureTime()));
    }

    /** 芳村客运站 to 肇庆 has no coach: the not-found view, and retry goes back to the search. */
    @Test
    public void noCoachShowsNotFoundAndRetryGoesBack() throws Exception {
        // Row 2 of the start picker, which the method's doc names.
        CoachMessageActivity screen = coachList(pickStart(2), "肇庆", new Date(System.currentTimeMillis() + 86400000L));
        loaded(screen);
        assertFalse(screen.findViewById(R.id.staple_msg_list).isShown());
        assertTrue(screen.findViewById(R.id.coach_msg_nofind).isShown());
        screen.findViewById(R.id.coach_msg_try).performClick();
        Intent retry = shadowOf(screen).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), retry.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // The Search screen built from the retry Intent must come up with its search button
        // showing.
        assertTrue(Robolectric.buildActivity(SearchActivity.class, retry).setup().get().findViewById(R.id.search_btn).isShown());
    }

    /** The start as the start picker hands it to the Search tab: a station's row, or -1 for all stations. */
    private static String pickStart(int row) {
        SearchStartActivity picker = Robolectric.buildActivity(SearchStartActivity.class).setup().get();
        if (row < 0)
            picker.findViewById(R.id.search_start_all_stations).performClick();
        else
            ((ListView) picker.findViewById(R.id.search_start_staion)).performItemClick(null, row, row);
        // The all-stations choice returns its value under "extra_value", a station under "object".
        return shadowOf(picker).getResultIntent().getStringExtra(row < 0 ? "extra_value" : "object");
    }

    /** The coach list with the extras the Search tab gives it. */
    private static CoachMessageActivity coachList(String start, String dest, Date day) {
        // The same extra keys the Search tab puts on the coach list Intent.
        Intent intent = new Intent().putExtra("start", start).putExtra("dest", dest).putExtra("deptDate", day);
        return Robolectric.buildActivity(CoachMessageActivity.class, intent).setup().get();
    }

    /** The coach list once its first page, or the not-found view, is in. */
    private static ListView loaded(CoachMessageActivity screen) throws InterruptedException {
        ListView list = (ListView) screen.findViewById(R.id.staple_msg_list);
        // This returns once either a row is in or the retry button of the not-found view shows; an
        // empty list alone does not count.
        waitFor("the first page", () -> rows(list) > 0 || screen.findViewById(R.id.coach_msg_try).isShown());
        return list;
    }

    /** The next screen the Search tab started for a result, created from its Intent. */
    private <T extends Activity> T follow(Class<T> type) {
        // getNextStartedActivityForResult consumes the request, so each follow takes the next one
        // in start order.
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, request.intent).setup().get();
    }

    /**
     * Hands a finished screen's result back as ActivityThread does: to MainActivity, naming the tab
     * that asked, which ActivityGroup passes it on to (Robolectric's receiveResult skips that step).
     */
    private void handBack(Activity done) throws Exception {
        assertTrue(done.isFinishing());
        // Activity's six-argument dispatchActivityResult is looked up reflectively;
        // getDeclaredMethod throws NoSuchMethodException where the runtime's Activity has no such
        // form.
        Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult", String.class, int.class, int.class,
                Intent.class, ComponentCaller.class, String.class);
        dispatch.setAccessible(true);
        // The who argument is SearchActivity's simple name, the tab that asked; the request code
        // comes from the stored request and the result code and Intent from the finished screen.
        dispatch.invoke(main, SearchActivity.class.getSimpleName(), request.requestCode, shadowOf(done).getResultCode(),
                shadowOf(done).getResultIntent(), null, "ACTIVITY_RESULT");
    }

    /** A finger drags the list up far past its end and lets go. */
    private static void dragToEnd(ListView list) {
        // The finger goes down at y 300, makes 100 moves of 60 px 10 ms apart to y −5700, and
        // lifts at 1010 ms. One second of looper time then lets the scroll and any fling settle.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int i = 1; i <= 100; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 300 - i * 60, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1010, MotionEvent.ACTION_UP, 100, -5700, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A day of the calendar: the cell tagged with its date on the page of its month. */
    private static View cell(DatePickActivity screen, Date day) {
        ViewGroup pager = (ViewGroup) ((CalendarView) screen.findViewById(R.id.calendarP)).getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
            // Year times 12 plus month, from Date's getYear and zero-based getMonth, gives each
            // month one integer, matched against the page's caleandarTag.
            if (Integer.valueOf(day.getYear() * 12 + day.getMonth()).equals(page.getTag(R.id.caleandarTag)))
                return page.findViewWithTag(format(day));
        }
        throw new AssertionError("no page for " + day);
    }

    /** Midnight, offset days from today. */
    private static Date day(int offset) {
        // Calendar works in the default time zone, and add rolls over month and year ends.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static String format(Date day) {
        // A new SimpleDateFormat for each call, since one instance keeps mutable state.
        return new SimpleDateFormat("yyyy-MM-dd").format(day);
    }

    private static boolean sameDay(ListView list, Date day) {
        Date depart = coach(list, 0).getDepartureTime();
        // True when the first row departs in [day, day + 24 h); for example, 06:00 on that day is
        // 21,600,000 ms past midnight, under 86,400,000.
        return !depart.before(day) && depart.getTime() - day.getTime() < 86400000L;
    }

    private static Coach coach(ListView list, int row) {
        return (Coach) list.getItemAtPosition(row);
    }

    private static int rows(ListView list) {
        // Footer views such as the "no more coaches" line are counted by getCount and are
        // subtracted here.
        return list.getCount() - list.getFooterViewsCount();
    }
}
