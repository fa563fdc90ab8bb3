/*
 * Wraps Robolectric calls into user steps for the UI tests: main starts the backend and the main
 * screen, tab switches tabs, and follow or open build the screen an Intent asks for. idle runs
 * whatever is queued on the main looper, and waitFor repeats it while background work finishes.
 * Every step that posts work therefore ends with idle. The text, rows and dialogList helpers read
 * what is on screen after a layout, for use in assertions.
 */
package com.norsato.zhongyun.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.stub.backend.BackendServer;
import com.norsato.zhongyun.R;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What a user does on the screens, for the job tests: taps, waits, following the app's Intents. */
public final class Steps {
    private Steps() {
    }

    /** The backend stand-in with its seed data, then MainActivity (the Search tab first). */
    public static MainActivity main() throws Exception {
        // Starts the backend before the activity is built, then idles so work posted during setup
        // has run before the caller looks at the screen.
        BackendServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Taps the tab button at index and returns the tab's activity. */
    public static Activity tab(MainActivity main, int index) {
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(index).performClick();
        idle();
        // The tab's activity runs inside MainActivity's LocalActivityManager, so the current one
        // is the tab just shown.
        return main.getLocalActivityManager().getCurrentActivity();
    }

    public static void idle() {
        // Runs, on the test's thread, every task already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's own threads and tasks work, until done holds (10 s at most). */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // The condition is checked before any wait, so one that is already true returns at once.
        // Otherwise each round fails past the 10000 ms deadline, sleeps 50 ms so the app's threads
        // can progress, then idles to deliver what they posted. Example: a list filled after 120
        // ms is seen in about the third round.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean();) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle();
        }
    }

    /** Starts, as the app does, the activity that from (or its tab host) asked for last. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        return open(type, started(from));
    }

    /** Builds and shows the activity of type that next asks for. */
    public static <T extends Activity> T open(Class<T> type, Intent next) {
        assertNotNull("nothing was started", next);
        // The Intent must name exactly type, so a tap that opens another screen fails here and
        // prints the Intent.
        assertTrue(next.toString(), next.getComponent().getClassName().equals(type.getName()));
        // Building with next hands its extras to the new activity.
        T activity = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return activity;
    }

    public static Intent started(Activity from) {
        // An activity with a parent has its starts recorded on the parent, so the parent's queue
        // is read. Each call takes the next Intent off that queue and returns null when none is
        // left.
        return shadowOf(from.getParent() != null ? from.getParent() : from).getNextStartedActivity();
    }

    /** Lays the list out and taps its row at position. */
    public static View tapRow(ListView list, int position) {
        View row = rows(list)[position];
        // The row position also serves as the item id.
        list.performItemClick(row, position, position);
        idle();
        return row;
    }

    public static View[] rows(ListView list) {
        // A ListView creates row views only when it is laid out. With the fixed size of 720 by
        // 2400 pixels, only the rows that fit become children, so a longer list yields fewer views
        // than items.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2400);
        View[] rows = new View[list.getChildCount()];
        for (int i = 0; i < rows.length; i++)
            rows[i] = list.getChildAt(i);
        return rows;
    }

    /** The texts a view shows, joined by '|'. */
    public static String text(View view) {
        // A TextView gives its text; a group gives its children's texts recursively, adding no
        // separator while the result is still empty; any other view gives "". Example: a row
        // holding a TextView "a" and a group of "b" and "c" gives "a|b|c".
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            sb.append(sb.length() > 0 ? "|" : "").append(text(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    /** The text of the TextView id on activity. */
    public static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /** The list of the ListDialog shown last. */
    public static ListView dialogList() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
        // Relies on the dialog's layout putting the list as the second child of the first view in
        // its content; a different layout breaks the casts.
        return (ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    /** The text of the last toast (AppUtil's toasts carry their own view). */
    public static String toast() {
        // Returns null when no toast has been shown.
        return ShadowToast.getLatestToast() == null ? null : text(ShadowToast.getLatestToast().getView());
    }
}
