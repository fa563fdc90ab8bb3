/*
 * Checks, under Robolectric with AppLauncher.NoSdkSandbox as a shadow, that the launch path ends
 * on MainActivity with the Search tab in front, and that each tab button swaps the hosted screen.
 * Both tests begin from AppLauncher.start(). After every click they read the hosted child activity
 * through MainActivity's LocalActivityManager rather than through started intents.
 */
package com.norsato.zhongyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsato.zhongyun.ui.MainActivity;
import com.norsato.zhongyun.ui.MoreActivity;
import com.norsato.zhongyun.ui.MyOrderActivity;
import com.norsato.zhongyun.ui.SearchActivity;
import com.norsato.zhongyun.ui.StapleActivity;
import com.norsato.zhongyun.ui.StationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 1: the start, as the launcher runs it, reaches MainActivity with the Search tab shown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.NoSdkSandbox.class)
public class StartTest {
    @Test
    public void startReachesSearchTab() throws Exception {
        // start() returns the MainActivity it reached, and showsSearchTab judges that very
        // instance, so no second activity is built for the check.
        assertTrue(AppLauncher.showsSearchTab(AppLauncher.start()));
    }

    /** Each tab button opens its screen, in the order of the main layout; Staple is an empty page. */
    @Test
    public void eachTabOpensWhenTapped() throws Exception {
        MainActivity main = AppLauncher.start();
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tabs);
        // This order must match the children of R.id.tabs from first to last, because the loop
        // pairs button i with screens[i]; for example, index 2 is SearchActivity.
        Class<?>[] screens = {MyOrderActivity.class, StapleActivity.class, SearchActivity.class, StationActivity.class, MoreActivity.class};
        // Guards the loop: an added or removed button fails here instead of shifting every later
        // pairing.
        assertEquals(screens.length, tabs.getChildCount());
        for (int i = 0; i < screens.length; i++) {
            tabs.getChildAt(i).performClick();
            Activity tab = main.getLocalActivityManager().getCurrentActivity();
            assertEquals(screens[i], tab.getClass());
            // Exactly one button is selected at a time; after the click on index 2, only child 2
            // reports isSelected() and the other four report false.
            for (int j = 0; j < screens.length; j++)
                assertEquals(i == j, tabs.getChildAt(j).isSelected());
            assertTrue(tab.getWindow().getDecorView().isShown());
        }
        // Goes back to Staple (index 1) to check that its content root holds a single TextView and
        // no other views.
        tabs.getChildAt(1).performClick();
        ViewGroup staple = (ViewGroup) main.getLocalActivityManager().getCurrentActivity().findViewById(android.R.id.content);
        assertEquals(1, staple.getChildCount());
        assertTrue(staple.getChildAt(0) instanceof TextView);
        AppLauncher.settle();
    }
}
