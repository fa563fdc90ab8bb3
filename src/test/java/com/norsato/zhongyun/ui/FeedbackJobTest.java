/*
 * Drives AdviceActivity, the station feedback screen, through the Steps helpers and BackendServer.
 * OTHERS adds a second account and one feedback on each of the first two stations, so the "all"
 * and "mine" lists differ. The first test reaches the screen from the More tab while logged out. A
 * submit and the "my" tab each start LoginActivity; the login's result is handed back to
 * AdviceActivity, the test submits, and it opens a reply list. The second test logs in directly,
 * then cuts the network and shows that the lists then come from records stored locally earlier.
 */
package com.norsato.zhongyun.ui;

import static com.norsato.zhongyun.ui.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.stub.backend.BackendServer;
import com.norsato.zhongyun.AppLauncher;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.system.SystemManager;
import com.norsato.zhongyun.ticket.KyStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Job 12: feedback on a station (all / mine, submit) and its replies. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.NoSdkSandbox.class)
public class FeedbackJobTest {
    /** Another passenger's feedback on 中运汽车总站 and on 天河客运站, beside the demo account's. */
    static final String OTHERS = "account|13900139000|654321|老李\n"
            + "feedback|9|ZY001|13900139000|停车场收费太贵。|1\nfeedback|10|ZY002|13900139000|指示牌太小。|1";

    @Test
    public void feedbackFromMoreAfterLoginListsAllAndMineAndShowsReplies() throws Exception {
        MainActivity main = main();
        // Loaded after main() so the records are added to the data the server already holds.
        BackendServer.load(OTHERS);
        // Tab index 4 is More, the last of the five tab buttons.
        MoreActivity more = (MoreActivity) tab(main, 4);
        more.findViewById(R.id.more_layout_advice).performClick();
        AdviceActivity advice = follow(more, AdviceActivity.class);
        advice.findViewById(R.id.more_advice_station_view).performClick();
        // Row 0 of the station dialog is the first station, which holds two feedbacks: the demo
        // account's and the one from OTHERS.
        tapRow(dialogList(), 0);
        ListView list = (ListView) advice.findViewById(R.id.more_advice_list);
        waitFor("the station's feedback", () -> list.getCount() == 2);

        // logged out, a submit asks for the login first, and so does my tab
        TextView input = (TextView) advice.findViewById(R.id.more_advice_text);
        input.setText("售票厅排队太长");
        advice.findViewById(R.id.more_advice_submit).performClick();
        // Logged out, the submit only starts LoginActivity for a result. That login is never
        // completed, so nothing is sent.
        assertEquals(LoginActivity.class.getName(), shadowOf(advice).getNextStartedActivityForResult().intent.getComponent().getClassName());
        started(advice);
        advice.findViewById(R.id.more_advice_my).performClick();
        // peek keeps the request intent; follow() below consumes the start, and receiveResult
        // needs the intent to match.
        ShadowActivity.IntentForResult forLogin = shadowOf(advice).peekNextStartedActivityForResult();
        LoginActivity login = follow(advice, LoginActivity.class);
        ((TextView) login.findViewById(R.id.et_loginname)).setText("13800138000");
        ((TextView) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.user_login_btn).performClick();
        waitFor("the login", login::isFinishing);
        // Robolectric does not pass results between activities built separately, so the login's
        // code and data are handed to advice by hand. That switches the list to "mine".
        shadowOf(advice).receiveResult(forLogin.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // Only one of the station's two feedbacks belongs to the demo account.
        waitFor("my feedback after the login", () -> list.getCount() == 1);
        assertTrue(text(tapRow(list, 0)).contains("候车室空调温度太低"));
        assertEquals(FeedbackReplyActivity.class.getName(), started(advice).getComponent().getClassName());
        advice.findViewById(R.id.more_advice_all).performClick();
        waitFor("all feedback", () -> list.getCount() == 2);

        // empty text: the field shakes and nothing is sent
        input.setText("  ");
        advice.findViewById(R.id.more_advice_submit).performClick();
        assertNotNull(input.getAnimation());
        input.setText("售票厅排队太长");
        advice.findViewById(R.id.more_advice_submit).performClick();
        // The submitted feedback raises "all" from 2 to 3 and appears in row 0 with 0 replies.
        waitFor("the new feedback", () -> list.getCount() == 3);
        assertEquals("哈哈，您的评论提交成功啦！", toast());
        assertTrue(text(rows(list)[0]).contains("售票厅排队太长|0条回复"));

        // "mine" now holds 2 (the old one and the new one), and "all" holds 3.
        advice.findViewById(R.id.more_advice_my).performClick();
        waitFor("my feedback", () -> list.getCount() == 2);
        advice.findViewById(R.id.more_advice_all).performClick();
        waitFor("all feedback", () -> list.getCount() == 3);

        // Row 2 is the demo account's earlier feedback, the one with a reply; tapping it starts
        // FeedbackReplyActivity.
        assertTrue(text(tapRow(list, 2)).contains("候车室空调温度太低，希望调高一点。|1条回复"));
        FeedbackReplyActivity replies = follow(advice, FeedbackReplyActivity.class);
        ListView replyList = (ListView) replies.findViewById(R.id.reply_list);
        waitFor("the replies", () -> replyList.getCount() == 1);
        // A reply row starts with the replier's name, followed by "|".
        assertTrue(text(rows(replyList)[0]).startsWith("站务值班员|"));
    }

    @Test
    public void offlineListsComeFromTheLocalStore() throws Exception {
        MainActivity main = main();
        BackendServer.load(OTHERS);
        // Logs in through MainActivity's SystemManager with no login screen, so the lists load
        // with a session from the start.
        SystemManager system = main.userService;
        assertTrue(system.checkCredential("13800138000", "123456"));
        KyStation station = (KyStation) system.getStations().get(0);
        // extra_value carries the station key id, so the screen opens on that station without the
        // dialog.
        AdviceActivity advice = Robolectric.buildActivity(AdviceActivity.class,
                new android.content.Intent(main, AdviceActivity.class).putExtra("extra_value", station.getKey().getId())).setup().get();
        ListView list = (ListView) advice.findViewById(R.id.more_advice_list);
        waitFor("all feedback", () -> list.getCount() == 2);
        advice.findViewById(R.id.more_advice_my).performClick();
        waitFor("my feedback", () -> list.getCount() == 1);
        advice.findViewById(R.id.more_advice_station_view).performClick();
        // Row 1 is the second station; its only feedback is the one from OTHERS.
        tapRow(dialogList(), 1);
        waitFor("天河客运站's feedback", () -> list.getCount() == 1 && text(rows(list)[0]).contains("指示牌太小。"));

        // With no active network, the screen stops asking BackendServer and reads what it stored
        // while it was online.
        shadowOf((ConnectivityManager) advice.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A record loaded after going offline: the list still shows 2, so its rows cannot come
        // from BackendServer.
        BackendServer.load("feedback|11|ZY001|13900139000|不在本地。|0");
        advice.findViewById(R.id.more_advice_station_view).performClick();
        tapRow(dialogList(), 0);
        waitFor("中运汽车总站's stored feedback", () -> list.getCount() == 2);
        for (android.view.View row : rows(list))
            assertTrue(text(row).startsWith("中运汽车总站|"));
        advice.findViewById(R.id.more_advice_my).performClick();
        waitFor("my stored feedback", () -> list.getCount() == 1);
        assertTrue(text(rows(list)[0]).contains("候车室空调温度太低"));
    }
}
