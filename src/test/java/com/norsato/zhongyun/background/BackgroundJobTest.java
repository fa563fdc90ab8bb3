/*
 * Exercises the background pieces of one BuyApplication. The core starts PushService, whose poll
 * thread keeps currentUser in step with SystemManager's login. WeChat SDK answers are routed to
 * WXPayEntryActivity and WXEntryActivity. StatLogger's flusher thread writes page records to a
 * file. stubs.Payments holds a static paid flag that decides how payment answers come back;
 * unpaid() resets it after every test so a paid answer cannot leak into the next one. Every
 * asynchronous result is awaited with Steps.waitFor polling a condition.
 */
package com.norsato.zhongyun.background;

import static com.norsato.zhongyun.ui.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.norsato.stat.StatLogger;
import com.norsato.stub.backend.BackendServer;
import com.norsato.zhongyun.BuyApplication;
import com.norsato.zhongyun.system.SystemManager;
import com.norsato.zhongyun.ui.AboutActivity;
import com.norsato.zhongyun.wxapi.WXEntryActivity;
import com.norsato.zhongyun.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubs.Payments;

/** Job 18, the background: PushService and its PollThread, the WeChat callbacks, StatLogger's page records. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobTest {
    /**
     * Robolectric's application for this test; the core, the queued service starts and the
     * broadcasts are all read from it.
     */
    final BuyApplication app = (BuyApplication) RuntimeEnvironment.getApplication();

    /**
     * Runs after each test, even a failed one, because the flag is static and outlives the test
     * instance.
     */
    @After
    public void unpaid() {
        Payments.setPaid(false);
    }

    @Test
    public void pushServiceStartsWithTheCoreAndItsPollThreadRefreshesTheUser() throws Exception {
        // Starts BackendServer before anything polls it.
        BackendServer.start();
        SystemManager system = (SystemManager) app.getCore().getComponent(SystemManager.class);
        // The intent reads as the one queued by asking the application for its core, so this
        // assertion shows that the core requested PushService.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), start.getComponent().getClassName());
        // create() followed by startCommand(flags 0, startId 1) runs the service through the same
        // lifecycle calls the system would make for that queued intent.
        ServiceController<PushService> controller = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
        PushService service = controller.get();
        // currentUser is filled in by the poll thread rather than by onStartCommand, so the test
        // waits for it; before any login, the polled user reports isChief().
        waitFor("the first poll", () -> service.currentUser != null);
        assertTrue(service.currentUser.isChief());

        assertTrue(system.checkCredential("13800138000", "123456"));
        // notify() needs the thread object's monitor. Notifying it wakes a poll that waits on that
        // monitor, so the next poll runs now instead of after the full interval.
        synchronized (service.pollThread) {
            service.pollThread.notify(); // ends the poll's wait early
        }
        waitFor("the next poll", () -> !service.currentUser.isChief());
        assertEquals("13800138000", service.currentUser.getMobile());
        // Destroys the service first, then wakes the thread once more so it can see the service
        // has gone and return.
        controller.destroy();
        synchronized (service.pollThread) {
            service.pollThread.notify();
        }
        // The join is bounded at 5000 ms, so a thread that never ends fails the isAlive check
        // instead of hanging the run.
        service.pollThread.join(5000);
        assertFalse(service.pollThread.isAlive());
    }

    @Test
    public void weChatAnswersReachTheCallbackActivities() {
        // WeChat answers a paid PayReq by starting WXPayEntryActivity, which broadcasts the result
        Payments.setPaid(true);
        PayReq req = new PayReq();
        req.prepayId = "ZY202612151001";
        // The SDK is created with an empty app id. With Payments paid, the answer arrives as a
        // start of WXPayEntryActivity on the application.
        assertTrue(WXAPIFactory.createWXAPI(app, "").sendReq(req));
        Intent answer = shadowOf(app).getNextStartedActivity();
        // setup() runs create, start and resume; the activity handles the answer in that pass and
        // is already finishing.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get().isFinishing());
        // Index 0 is the first broadcast this application sent, the "pay_result" one, with "succ"
        // in its status extra.
        Intent result = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("pay_result", result.getAction());
        assertEquals("succ", result.getStringExtra("status"));

        // an answer the user cancelled, handed to WXEntryActivity: a toast, and the screen closes
        Payments.setPaid(false);
        assertTrue(WXAPIFactory.createWXAPI(app, "").sendReq(req));
        // The same unpaid answer is retargeted with setClass so that WXEntryActivity handles it as
        // well.
        answer = shadowOf(app).getNextStartedActivity().setClass(app, WXEntryActivity.class);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
        assertEquals("操作已取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statLoggerWritesPageEnterAndLeave() throws Exception {
        // pause() after setup() gives the page both an enter and a leave, so both records can
        // appear.
        Robolectric.buildActivity(AboutActivity.class).setup().pause();
        // the flusher writes every 15 s where the first page logged was; an interrupt cuts its wait short
        Field context = StatLogger.class.getDeclaredField("appContext");
        context.setAccessible(true);
        File stats = new File(((Context) context.get(null)).getFilesDir(), "stat.dat");
        // The flusher is looked up by its thread name; get() throws if no such thread exists,
        // which fails the test.
        Thread flusher = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("stat_flusher")).findFirst().get();
        waitFor("the page records", () -> {
            // Interrupting on every poll forces a flush before each read, so the test does not
            // wait out the 15 s interval.
            flusher.interrupt();
            try {
                // A file that does not yet exist reads as "", so the condition stays false until
                // the first flush.
                String written = stats.exists() ? new String(Files.readAllBytes(stats.toPath()), StandardCharsets.UTF_8) : "";
                return written.contains("+|AboutActivity|ENTER|") && written.contains("-|AboutActivity|LEAVE|");
            } catch (java.io.IOException e) {
                // Rethrown unchecked because the lambda given to waitFor cannot throw IOException.
                throw new IllegalStateException(e);
            }
        });
    }
}
