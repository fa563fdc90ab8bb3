/*
 * Runs ordering, paying and the My-orders tab through the real screens against BackendServer,
 * which starts before and stops after each test. The helpers chain. fill() opens tomorrow's coach
 * list and the order form. login() completes a login screen that a caller started and returns its
 * result. order() sets the ticket count and the taker and submits, giving the pay screen. pay()
 * follows whatever screen a pay button starts. The static stubs.Payments flag and
 * BackendServer.paySeconds are shared by all tests and reset in stopServer(), so a shortened pay
 * time or a paid flag never reaches the next test.
 */
package com.norsato.zhongyun.ui;

import static com.norsato.zhongyun.ui.Steps.dialogList;
import static com.norsato.zhongyun.ui.Steps.idle;
import static com.norsato.zhongyun.ui.Steps.open;
import static com.norsato.zhongyun.ui.Steps.text;
import static com.norsato.zhongyun.ui.Steps.toast;
import static com.norsato.zhongyun.ui.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.scaleView.GestureImageView;
import com.norsato.stub.backend.BackendServer;
import com.norsato.tern.NamedId;
import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.BrightnessUtil;
import com.norsato.zhongyun.AppLauncher;
import com.norsato.zhongyun.BuyApplication;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.ticket.KyOrder;
import com.norsato.zhongyun.ticket.OrderRepository;
import com.norsato.zhongyun.ui.background.AwokeService;
import com.norsato.zhongyun.wxapi.WXPayEntryActivity;
import com.payplugin.PayPluginActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 7–9: ordering a coach, paying the order, and the My-orders tab, each run through the screens. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    @Before
    public void startServer() throws Exception {
        BackendServer.start();
    }

    @After
    public void stopServer() {
        stubs.Payments.setPaid(false);
        // Back to 900 s after any test shortened it. The "14分" countdown checks rely on this
        // value: 900 s is 15 minutes, so a few seconds after ordering the countdown reads 14
        // minutes.
        BackendServer.paySeconds = 900;
        BackendServer.stop();
    }

    /** The next screen that activity starts, waiting for it. */
    static Intent next(Activity activity) throws InterruptedException {
        // Waits with peek so nothing is consumed; the get below then consumes it, so each start is
        // returned exactly once.
        waitFor("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The first view of type under root. */
    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first and root first: the root itself is checked before any child. The result is
        // null when nothing under root matches.
        if (type.isInstance(root))
            return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Logs in through the login screen that caller started, and hands its result back. */
    static void login(Activity caller) throws InterruptedException {
        // The form starts the login screen itself when no one is logged in; this takes that start,
        // and the same intent is the request passed back in receiveResult.
        Intent intent = next(caller);
        LoginActivity login = open(LoginActivity.class, intent);
        ((TextView) login.findViewById(R.id.et_loginname)).setText("13800138000");
        ((TextView) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.user_login_btn).performClick();
        // On success the login screen finishes itself, so isFinishing marks the end of the login.
        waitFor("the login", login::isFinishing);
        // Results are not passed between separately built activities, so the code and data go back
        // to the caller by hand.
        shadowOf(caller).receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** Opens tomorrow's 中运汽车总站 → 深圳 coach list and taps its second coach: the order form. */
    static OrderFillActivity fill() throws InterruptedException {
        // The start key is the first station's; the departure is one day (86400000 ms) from now.
        Intent search = new Intent(RuntimeEnvironment.getApplication(), CoachMessageActivity.class)
                .putExtra("start", "KyStation$1").putExtra("dest", "深圳")
                .putExtra("deptDate", new Date(System.currentTimeMillis() + 86400000L));
        CoachMessageActivity coaches = Robolectric.buildActivity(CoachMessageActivity.class, search).setup().get();
        ListView list = (ListView) coaches.findViewById(R.id.staple_msg_list);
        // Waits until at least three coaches have loaded, so position 1 exists.
        waitFor("the coaches", () -> list.getAdapter().getCount() > 2);
        // Position 1 is the second coach; the form opens from the intent that the list starts.
        shadowOf(list).performItemClick(1);
        return open(OrderFillActivity.class, next(coaches));
    }

    /** Fills the form for tickets and submits it: the pay screen of the new order. */
    static OrderPayActivity order(OrderFillActivity fill, int tickets) throws InterruptedException {
        // Reads the count shown and clicks add or minus until it equals tickets; for example, from
        // 1 to 3 that is two add clicks, and from 3 to 1 two minus clicks.
        for (int n = Integer.parseInt(text(fill, R.id.order_fill_ticketmsg)); n != tickets; n += n < tickets ? 1 : -1)
            fill.findViewById(n < tickets ? R.id.order_fill_addbtn : R.id.order_fill_minus).performClick();
        ((TextView) fill.findViewById(R.id.order_fill_taker_name)).setText("王小明");
        ((TextView) fill.findViewById(R.id.order_fill_taker_idcard)).setText("440101199001011233");
        ((TextView) fill.findViewById(R.id.order_fill_taker_phone)).setText("13800138000");
        fill.findViewById(R.id.order_fill_ok).performClick();
        return open(OrderPayActivity.class, next(fill));
    }

    @Test
    public void orderACoach() throws Exception {
        OrderFillActivity fill = fill();
        // With no login, the form has already started the login screen; once it returns, fill
        // reports isLoggedIn.
        login(fill);
        assertTrue(fill.isLoggedIn());
        // an ID card with a wrong check digit is refused before anything is sent
        ((TextView) fill.findViewById(R.id.order_fill_taker_idcard)).setText("440101199001011235");
        fill.findViewById(R.id.order_fill_ok).performClick();
        // Runs pending main-looper work, so a start triggered by the submit would already be
        // recorded.
        idle();
        assertNull(shadowOf(fill).peekNextStartedActivity());
        OrderPayActivity pay = order(fill, 3);
        assertEquals("3", text(fill, R.id.order_fill_ticketmsg));
        assertEquals("3", text(pay, R.id.order_detail_ticket_num));
        // 3 tickets make 225.0, so each ticket on this coach costs 75.0.
        assertEquals("225.0", text(pay, R.id.order_detail_ticket_acount));
        assertEquals("王小明", text(pay, R.id.order_detail_taker_name));
        // With paySeconds at 900, the countdown starts just under 15 minutes, showing 14 minutes.
        waitFor("the countdown", () -> text(pay, R.id.order_pay_surptime).startsWith("支付剩余时间：14分"));

        // the taker was kept as a usual passenger: the next form picks him again
        OrderFillActivity again = fill();
        // The button is tapped repeatedly until the dialog shows, because the saved passengers
        // load asynchronously.
        waitFor("the passengers", () -> {
            again.findViewById(R.id.order_fill_recent).performClick();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        // Row 0 is the taker saved by the order above; picking him fills the ID card field with
        // his number.
        shadowOf(dialogList()).performItemClick(0);
        assertEquals("440101199001011233", text(again, R.id.order_fill_taker_idcard));
    }

    /** The text of the message dialog or the toast shown last, if any. */
    static String shown(boolean dialog) {
        // Returns the latest toast when dialog is false. Otherwise it returns the latest dialog's
        // tv_content text, or null when there is no dialog or no such view.
        if (!dialog)
            return toast();
        View view = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.tv_content);
        return view == null ? null : text(view);
    }

    /** Taps a pay button and follows the stand-in's screens as the app hands on to them. */
    static void pay(OrderPayActivity pay, int button) throws InterruptedException {
        pay.findViewById(button).performClick();
        // The WeChat path starts WXPayEntryActivity, which is opened so that it handles the
        // answer. The Union path starts PayPluginActivity, whose result is created and handed back
        // by hand. Any other button starts no screen here.
        if (button == R.id.order_pay_wx) {
            open(WXPayEntryActivity.class, next(pay));
        } else if (button == R.id.order_pay_union) {
            Intent intent = next(pay);
            PayPluginActivity plugin = Robolectric.buildActivity(PayPluginActivity.class, intent).create().get();
            shadowOf(pay).receiveResult(intent, shadowOf(plugin).getResultCode(), shadowOf(plugin).getResultIntent());
        }
    }

    @Test
    public void payAnOrder() throws Exception {
        OrderFillActivity fill = fill();
        login(fill);
        // Turns reminders on, so that a completed payment starts AwokeService.
        AppUtil.setAwokeEnabled(fill, true);
        int[] buttons = {R.id.order_pay_wx, R.id.order_pay_union, R.id.order_pay_zhifubao};
        // The cancel message for each button in turn. Index 2 (Alipay) shows it in a dialog and
        // the others as a toast, which is why shown(n == 2) is used.
        String[] unpaid = {"用户取消操作", "你已取消了本次订单的支付！ ", "你已取消了本次订单的支付~！"};
        for (int i = 0; i < 3; i++) {
            OrderPayActivity pay = order(fill, 1);
            View ticketLink = pay.findViewById(R.id.order_pay_view_gototicket);
            pay(pay, buttons[i]);
            // Copied into an effectively final local for the lambda.
            int n = i;
            waitFor(unpaid[n], () -> unpaid[n].equals(shown(n == 2)));
            assertEquals(View.GONE, ticketLink.getVisibility());

            stubs.Payments.setPaid(true);
            // Clears earlier service starts, so the next one read is the reminder this payment
            // started.
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            pay(pay, buttons[i]);
            waitFor("the ticket link", () -> ticketLink.getVisibility() == View.VISIBLE);
            assertTrue(pay.order.isCompleted());
            Intent reminder = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(AwokeService.class.getName(), reminder.getComponent().getClassName());
            // The reminder is asked to refresh at once through the updaterightnow extra.
            assertTrue(reminder.getBooleanExtra("updaterightnow", false));
            stubs.Payments.setPaid(false);
        }

        // leaving an unpaid order asks first, and confirming gives it up
        OrderPayActivity pay = order(fill, 1);
        // Waits for the countdown, so the back press below meets a pay screen that is fully
        // loaded.
        waitFor("the countdown", () -> pay.countdownTimer != null);
        pay.onBackPressed();
        assertEquals("你还没有完成支付，确认退出该页面？", shown(true));
        assertFalse(pay.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        assertTrue(pay.isFinishing());
        // Confirming the exit cancels the order: its state becomes statusCancelled.
        assertEquals(KyOrder.statusCancelled.id, pay.order.getState());
    }

    /** The pay screen opened with the backend down, so its countdown never started: paying, or leaving, still ends it. */
    @Test
    public void payWithoutCountdown() throws Exception {
        OrderFillActivity fill = fill();
        login(fill);
        for (boolean paid : new boolean[] {true, false}) {
            Intent intent = order(fill, 1).getIntent();
            // Stopped after the order exists; a second pay screen opened from the same intent then
            // cannot refresh.
            BackendServer.stop();
            OrderPayActivity pay = open(OrderPayActivity.class, intent);
            // The failed refresh shows the network toast and leaves countdownTimer null.
            waitFor("the refresh to fail", () -> "咳咳…您的网络好像不大好".equals(shown(false)));
            assertNull(pay.countdownTimer);
            // The server comes back, so the payment or the exit can still reach it.
            BackendServer.resume();
            if (paid) {
                stubs.Payments.setPaid(true);
                pay(pay, R.id.order_pay_zhifubao);
                waitFor("the ticket link", () -> pay.findViewById(R.id.order_pay_view_gototicket).getVisibility() == View.VISIBLE);
                // A payment with no countdown running still hides the pay buttons and the time
                // left.
                assertEquals(View.GONE, pay.findViewById(R.id.order_pay_viewpay).getVisibility());
                assertEquals(View.GONE, pay.findViewById(R.id.order_pay_surptime).getVisibility());
                stubs.Payments.setPaid(false);
            } else {
                pay.onBackPressed();
                ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
                assertTrue(pay.isFinishing());
            }
        }
    }

    @Test
    @Config(shadows = AppLauncher.NoSdkSandbox.class)
    public void myOrders() throws Exception {
        // The host is built with the SDK shadow; tab_order is tapped while logged out, and
        // confirming the dialog starts login from main.
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = host.get();
        main.findViewById(R.id.tab_order).performClick();
        waitFor("the login dialog", () -> "您还没登录，请登录后查看".equals(shown(true)));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        // Paused and stopped, so the later restart runs the tab's resume again and shows the
        // orders made after the login.
        host.pause().stop();
        login(main);

        // a paid order of 2 tickets, then an unpaid one that the stand-in lets expire soon
        OrderFillActivity fill = fill();
        stubs.Payments.setPaid(true);
        OrderPayActivity paid = order(fill, 2);
        pay(paid, R.id.order_pay_zhifubao);
        waitFor("the payment", () -> paid.order.isCompleted());
        stubs.Payments.setPaid(false);
        // The next order has 2 s to be paid, so it expires during the test.
        BackendServer.paySeconds = 2;
        Thread.sleep(1000); // orders are ranked by the second they last changed
        OrderPayActivity unpaid = order(fill, 1);

        // Bringing the host back reloads the My-orders tab with both orders.
        host.restart().start().resume();
        MyOrderActivity tab = (MyOrderActivity) main.getLocalActivityManager().getCurrentActivity();
        ListView list = (ListView) tab.findViewById(R.id.order_msg_list);
        // Two orders: row 0 is the newer unpaid one (1 ticket) and row 1 is the paid one (2
        // tickets), as the ranking by last change places them.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        assertEquals("1张", text(list.getChildAt(0).findViewById(R.id.order_car_item_num)));
        assertEquals("2张", text(list.getChildAt(1).findViewById(R.id.order_car_item_num)));
        // The unpaid row starts the pay screen and the paid row starts the order detail.
        shadowOf(list).performItemClick(0);
        assertEquals(OrderPayActivity.class.getName(), next(main).getComponent().getClassName());
        shadowOf(list).performItemClick(1);
        Intent detailIntent = next(main);

        // the detail refreshes the order from the stand-in: the unpaid one has expired there
        Thread.sleep(2000);
        Intent expiredIntent = new Intent(detailIntent).putExtra("extra_value", unpaid.order.getKey().getId());
        MyOrderDetailActivity expired = open(MyOrderDetailActivity.class, expiredIntent);
        waitFor("the expiry", () -> "订单过期".equals(text(expired, R.id.order_detail_ticket_state)));

        MyOrderDetailActivity detail = open(MyOrderDetailActivity.class, detailIntent);
        waitFor("the paid state", () -> "支付成功".equals(text(detail, R.id.order_detail_ticket_state)));
        detail.findViewById(R.id.order_detail_ticket).performClick();
        // automatic brightness goes manual while the tickets show, and back whenever the screen is left
        ContentResolver settings = detail.getContentResolver();
        // Set to automatic first, so the switch to manual is visible.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        ActivityController<TicketActivity> shown = Robolectric.buildActivity(TicketActivity.class, next(detail)).setup();
        TicketActivity tickets = shown.get();
        // The header reads "current/total"; 2 tickets give 2 pages, and moving to page 1 shows
        // "2/2".
        assertEquals("1/2", text(tickets, R.id.tvHeaderTitle));
        assertEquals(2, tickets.pager.getAdapter().getCount());
        tickets.pager.setCurrentItem(1);
        assertEquals("2/2", text(tickets, R.id.tvHeaderTitle));
        assertFalse(BrightnessUtil.isAutoBrightness(settings));
        // Pausing restores automatic brightness and resuming makes it manual again.
        shown.pause();
        assertTrue(BrightnessUtil.isAutoBrightness(settings));
        shown.resume();
        assertFalse(BrightnessUtil.isAutoBrightness(settings));
        View qr = tickets.pager.getChildAt(1).findViewById(R.id.iv_rqcode);
        assertEquals(View.VISIBLE, qr.getVisibility());
        Bitmap code = ((BitmapDrawable) ((ImageView) qr).getDrawable()).getBitmap();
        // The code bitmap must be square: its width equals its height.
        assertEquals("a square code", code.getWidth(), code.getHeight());
        qr.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Tapping the code opens a dialog that holds a GestureImageView, found with find().
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GestureImageView.class));
    }

    /** Which states are valid or invalid (the split of order search), wait for payment, count as paid, or show their name. */
    @Test
    public void orderStates() {
        OrderRepository tickets = (OrderRepository) ((BuyApplication) RuntimeEnvironment.getApplication()).getCore()
                .getComponent(OrderRepository.class);
        // The states counted as valid; filterValidOrders and filterInvalidOrders must split every
        // order along this list.
        List<Integer> valid = Arrays.asList(1, 2, 3, 6, 9, 10, 16, 17);
        List<KyOrder> all = new ArrayList<>();
        for (NamedId state : KyOrder.allStatusCodes) {
            // One order per status code, with no core and a key built from the state id; each one
            // has 60 paid cents.
            KyOrder order = new KyOrder(null, "KyOrder$" + state.id);
            order.setState(state.id);
            order.setPaidCents(60);
            all.add(order);
            assertEquals(state.name, order.getStatusText());
            // Only state 6 is part paid, and only states 3 and 9 are completed.
            assertEquals(state.id == 6, order.isPartPaid());
            assertEquals(state.id == 3 || state.id == 9, order.isCompleted());
        }
        for (KyOrder order : (List<KyOrder>) tickets.filterValidOrders(all))
            assertTrue(valid.contains(order.getState()));
        for (KyOrder order : (List<KyOrder>) tickets.filterInvalidOrders(all))
            assertFalse(valid.contains(order.getState()));
        // Every order lands in exactly one of the two filters.
        assertEquals(all.size(), tickets.filterValidOrders(all).size() + tickets.filterInvalidOrders(all).size());
        // filterValidOrders answers null, not an empty list, for the orders at positions 3 and 4,
        // none of which is valid.
        assertNull(tickets.filterValidOrders(all.subList(3, 5)));

        // With its paid cents set to 0, the order at position 5 no longer counts as part paid.
        all.get(5).setPaidCents(0);
        assertFalse("no time left to pay", all.get(5).isPartPaid());
        // State 0 gets the status text 确认中.
        all.get(0).setState(0);
        assertEquals("确认中", all.get(0).getStatusText());
    }

    /**
     * Alipay's result codes as the pay screen reads them; a success that the backend does not confirm leaves the
     * order unpaid, refreshed from the stand-in with the time left to pay.
     */
    @Test
    public void payResultCodes() throws Exception {
        OrderFillActivity fill = fill();
        login(fill);
        OrderPayActivity pay = order(fill, 1);
        waitFor("the countdown", () -> pay.countdownTimer != null);
        KyOrder shown = pay.order;
        // Each Alipay resultStatus code paired with the dialog text the pay screen shows for it.
        String[][] codes = {{"8000", "订单正在处理中"}, {"4000", "订单支付失败"}, {"6002", "网络连接出错"}, {"7000", "支付失败，支付宝支付系统异常"}};
        for (String[] code : codes) {
            // Posts what = 1 with a result string in Alipay's "key={value};" form straight to
            // payHandler, without any payment screen.
            pay.payHandler.obtainMessage(1, "resultStatus={" + code[0] + "};memo={};result={}").sendToTarget();
            waitFor(code[1], () -> code[1].equals(shown(true)));
        }
        // 9000 is success, but Payments is unpaid, so the backend does not confirm it: a toast
        // shows, and pay.order becomes a refreshed instance.
        pay.payHandler.obtainMessage(1, "resultStatus={9000};memo={};result={}").sendToTarget();
        waitFor("the refreshed order", () -> "订单完成失败~".equals(shown(false)) && pay.order != shown);
        // The refreshed time left is 14 min 50–59 s: the 900 s default less the few seconds the
        // test has taken.
        assertTrue(text(pay, R.id.order_pay_surptime).matches("支付剩余时间：14分5\\d秒"));
        assertEquals(View.GONE, pay.findViewById(R.id.order_pay_view_gototicket).getVisibility());
        assertEquals(KyOrder.statusAwaitingPayment.id, pay.order.getState());
    }

    /** Once the countdown has run out, the pay buttons refuse before any payment starts. */
    @Test
    public void payCountdownExpires() throws Exception {
        // A 5 s pay time, so the countdown can run out quickly.
        BackendServer.paySeconds = 5;
        OrderFillActivity fill = fill();
        login(fill);
        OrderPayActivity pay = order(fill, 1);
        waitFor("the countdown", () -> pay.countdownTimer != null);
        // Advances the main looper's clock by 5 s, so the countdown expires without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // At expiry the time field is emptied.
        assertEquals("", text(pay, R.id.order_pay_surptime));
        pay.findViewById(R.id.order_pay_wx).performClick();
        pay.findViewById(R.id.order_pay_union).performClick();
        idle();
        // Neither button starts a payment screen; a dialog shows instead.
        assertNull(shadowOf(pay).peekNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
