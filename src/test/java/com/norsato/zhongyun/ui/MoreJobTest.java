/*
 * Exercises MoreActivity as the fifth tab of MainActivity: the hotline dialog and its dial intent,
 * the update check for both the current and a newer version, and the About screen. BackendServer's
 * update record decides which dialog the check shows. shows() reads whatever dialog was shown
 * last, so each check waits until the expected text appears there.
 */
package com.norsato.zhongyun.ui;

import static com.norsato.zhongyun.ui.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.widget.ListView;

import com.norsato.stub.backend.BackendServer;
import com.norsato.zhongyun.AppLauncher;
import com.norsato.zhongyun.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 14: the More tab's hotline list, update check and About. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.NoSdkSandbox.class)
public class MoreJobTest {
    @Test
    public void moreTabDialsAHotlineChecksForUpdatesAndOpensAbout() throws Exception {
        MoreActivity more = (MoreActivity) tab(main(), 4);
        // Logged out, the name field shows the login prompt instead of a mobile number.
        assertEquals("登录", text(more.findViewById(R.id.more_txt_loginname)));

        more.findViewById(R.id.more_layout_service).performClick();
        ListView hotlines = dialogList();
        // Six hotline rows; row 2 joins a station name and its number with " : ".
        assertEquals(6, hotlines.getCount());
        assertEquals("天河客运站 : 020-37085070", text(tapRow(hotlines, 2)));
        Intent dial = started(more);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // the number the dialer takes from the tel: URI
        assertEquals("02037085070", PhoneNumberUtils.extractNetworkPortion(dial.getData().getSchemeSpecificPart()));

        // the stand-in's version is the app's own (1.0.0)
        more.findViewById(R.id.more_layout_check).performClick();
        // With no update record loaded, the check answers that this version is the latest.
        waitFor("the update answer", () -> shows("当前使用的已是最新版本~"));

        more.findViewById(R.id.more_layout_about).performClick();
        assertEquals("关于", text(follow(more, AboutActivity.class).findViewById(R.id.tvHeaderTitle)));
    }

    @Test
    public void updateCheckOffersANewerVersionForDownload() throws Exception {
        MoreActivity more = (MoreActivity) tab(main(), 4);
        // An update record giving the version and a URL whose content parameter carries the change
        // log shown in the dialog.
        BackendServer.load("update|1.1.0|http://127.0.0.1:1350/app/zhongyun.apk?version=1.1.0&content=新增站点地图");
        more.findViewById(R.id.more_layout_check).performClick();
        waitFor("the update answer", () -> shows("有新的版本，是否更新"));
        assertTrue(shows("v1.1.0\t更新日志：\n新增站点地图"));

        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        Intent view = started(more);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The download opens the URL with the content parameter removed:
        // "…?version=1.1.0&content=…" becomes "…?version=1.1.0".
        assertEquals("http://127.0.0.1:1350/app/zhongyun.apk?version=1.1.0", view.getDataString());
    }

    /**
     * True only while the latest dialog exists and is showing and its decor view's text contains
     * the phrase; the null check comes first because no dialog may have been shown yet.
     */
    private static boolean shows(String text) {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text);
    }
}
