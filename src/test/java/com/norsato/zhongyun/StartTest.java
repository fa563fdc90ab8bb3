package com.norsato.zhongyun;

import static org.junit.Assert.assertTrue;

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
        assertTrue(AppLauncher.showsSearchTab(AppLauncher.start()));
    }
}
