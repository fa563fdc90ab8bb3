/*
 * Boots the app under Robolectric the way a user opens it, and holds the launch helpers the other
 * screen tests reuse. start() runs BackendServer and then welcome(), which polls WelcomeActivity
 * until it fires its Intent and builds MainActivity from that Intent. showsSearchTab checks both
 * the tab button and the tab's running activity. settle() drains the AsyncTask pool before a test
 * ends. The NoSdkSandbox shadow, registered through @Config, lets MainActivity's
 * LocalActivityManager start tab activities. The launch test then lets the screen fill in, prints
 * every visible text and draws the decor view into a PNG.
 */
package com.norsato.zhongyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsato.stub.backend.BackendServer;
import com.norsato.zhongyun.ui.MainActivity;
import com.norsato.zhongyun.ui.SearchActivity;
import com.norsato.zhongyun.ui.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Starts the app as a user does, with Robolectric as its host: the backend stand-in on 127.0.0.1,
 * then the launcher activity WelcomeActivity under the manifest's BuyApplication, which hands on
 * to MainActivity. Prints the texts the screen shows and saves it as target/start.png.
 * Run: mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppLauncher.NoSdkSandbox.class)
public class AppLauncher {

    /**
     * Robolectric's package manager cannot answer the SDK-sandbox check that ActivityThread makes
     * when LocalActivityManager (MainActivity's tabs) starts an activity; no intent of this app
     * is an SDK-sandbox one.
     */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Answering false for every intent sends each start down the ordinary activity path.
            return false;
        }
    }

    /** Starts the backend and WelcomeActivity, follows its hand-off and returns MainActivity. */
    public static MainActivity start() throws Exception {
        // The backend must be up first, because welcome() expects it already running.
        BackendServer.start();
        return welcome();
    }

    /** Starts WelcomeActivity with the backend already running and follows it to MainActivity. */
    static MainActivity welcome() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // WelcomeLoginTask waits 2 s on its own thread before it hands on.
        Intent next = null;
        // This waits in real time, not looper time, because the hand-off comes from another
        // thread: every 100 ms it idles the main looper so posted work runs, then checks for a
        // started Intent, giving up after 20 s.
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end;) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(welcome).getNextStartedActivity();
        }
        assertNotNull("WelcomeActivity started no screen", next);
        // Only a hand-off to MainActivity counts; getNextStartedActivity consumes the Intent, so
        // it is read once.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("WelcomeActivity did not finish", welcome.isFinishing());
        // MainActivity is built from the captured Intent so that whatever extras WelcomeActivity
        // put on it reach the new screen; the idle after setup runs work the tabs posted during
        // creation.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * The Search tab is the selected tab button and the running tab activity (asked of the
     * LocalActivityManager: Robolectric's ShadowActivityGroup answers getCurrentActivity itself).
     */
    static boolean showsSearchTab(MainActivity main) {
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tabs);
        // Child 2 of the tab bar is the Search button; a selected button alone is not enough, and
        // the group must also be running a SearchActivity.
        return tabs.getChildAt(2).isSelected() && main.getLocalActivityManager().getCurrentActivity() instanceof SearchActivity;
    }

    /**
     * Waits for the screens' AsyncTasks to end and delivers their results, so that none lands in
     * the next test's main looper (AsyncTask's handler outlives a test).
     */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // This polls every 20 ms while any pool thread is busy or a task is queued, and stops
        // after 10 s without failing; the idle afterwards runs the results those tasks posted to
        // the main looper.
        for (long end = System.currentTimeMillis() + 10000; (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
                && System.currentTimeMillis() < end;)
            Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launch() throws Exception {
        MainActivity main = start();
        // the news ticker fills in from the backend after a moment
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("MainActivity does not show the Search tab", showsSearchTab(main));
        View root = main.getWindow().getDecorView();
        System.out.println("Screen " + main.getClass().getSimpleName() + ", tab "
                + main.getLocalActivityManager().getCurrentActivity().getClass().getSimpleName() + ":");
        print(root);
        // The bitmap takes the decor view's laid-out size from setup(); a zero width or height
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target/
        // does not exist there.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown())
            return;
        // TextView subclasses such as buttons and edit fields print too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
