/*
 * Runs the account screens under Robolectric against BackendServer, which each test starts afresh
 * and gives a mail account on top of the accounts it starts with. The helpers type straight into
 * views, click, and idle the main looper. They wait with waitFor for background calls that end
 * either by finishing the screen or by showing a toast, and follow picks up the screen a click
 * started. Success is checked by logging in with the new credentials or by the name shown on the
 * More tab.
 */
package com.norsato.zhongyun;

import static com.norsato.zhongyun.ui.Steps.follow;
import static com.norsato.zhongyun.ui.Steps.idle;
import static com.norsato.zhongyun.ui.Steps.tab;
import static com.norsato.zhongyun.ui.Steps.text;
import static com.norsato.zhongyun.ui.Steps.toast;
import static com.norsato.zhongyun.ui.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.stub.backend.BackendServer;
import com.norsato.zhongyun.ui.CreateUserActivity;
import com.norsato.zhongyun.ui.CreateUserNewActivity;
import com.norsato.zhongyun.ui.FindKeyNewActivity;
import com.norsato.zhongyun.ui.LoginActivity;
import com.norsato.zhongyun.ui.MainActivity;
import com.norsato.zhongyun.ui.MoreActivity;
import com.norsato.zhongyun.ui.ResetPassActivity;
import com.norsato.zhongyun.ui.ResetPwdNewActivity;
import com.norsato.zhongyun.ui.SetKeyFirActivity;
import com.norsato.zhongyun.ui.SetKeySecActivity;

import java.time.Duration;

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
import org.robolectric.util.ReflectionHelpers;

/** The account jobs through their screens: login, registration, forgotten and changed passwords, logout. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.NoSdkSandbox.class)
public class AccountJobsTest {
    /**
     * DEMO is never loaded here, yet tests log in with it right after start, so it comes with
     * BackendServer's own accounts.
     */
    static final String DEMO = "13800138000", MAIL = "li@mail.example";

    @Before
    public void startServer() throws Exception {
        BackendServer.start();
        // One pipe-separated line adds the MAIL account with its password and nickname.
        BackendServer.load("account|" + MAIL + "|pw1234|小李");
    }

    @After
    public void stopServer() {
        // Stopping after each test keeps one test's sessions and codes out of the next.
        BackendServer.stop();
    }

    /** Waits for a task that leaves the screen open, until it shows the toast text. */
    static void waitForToast(String text) throws InterruptedException {
        // Used where a failed call leaves the screen open, so only the toast shows that the call
        // ended.
        waitFor("the toast " + text, () -> text.equals(toast()));
    }

    /**
     * Sets the text directly, without key events, so only the value matters.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // idle runs what the click posted to the main looper before the test looks at the result.
        idle();
    }

    static String shown(Activity more) {
        return text(more, R.id.more_txt_loginname);
    }

    static MoreActivity moreTab(MainActivity main) {
        // The More screen sits at tab 4 of MainActivity, as the cast requires.
        return (MoreActivity) tab(main, 4);
    }

    static void login(LoginActivity login, String account, String password) throws InterruptedException {
        type(login, R.id.et_loginname, account);
        type(login, R.id.et_password, password);
        click(login, R.id.user_login_btn);
        // Finishing alone isn't enough: the result code must be RESULT_OK, so a screen closed any
        // other way fails the check.
        waitFor("the login", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    static void loginAgain(String account, String password) throws InterruptedException {
        // A fresh LoginActivity each time, so a success proves the backend accepts these
        // credentials now.
        login(Robolectric.buildActivity(LoginActivity.class).setup().get(), account, password);
    }

    @Test
    public void loginFromMoreIsShownThereAndRestoredAtTheNextStart() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MoreActivity more = moreTab(controller.get());
        // The label shows the login prompt while nobody is logged in, and the user's nickname once
        // someone is.
        assertEquals("登录", shown(more));
        click(more, R.id.more_layout_login);
        // MainActivity is paused while LoginActivity runs and resumed after, so the More tab's
        // label must refresh on resume for the check to pass.
        controller.pause();
        login(follow(controller.get(), LoginActivity.class), DEMO, "123456");
        controller.resume();
        assertEquals("当前用户：小王", shown(more));

        // The app ends; the next start makes a new core and WelcomeActivity restores the login.
        controller.pause().stop().destroy();
        BuyApplication app = (BuyApplication) RuntimeEnvironment.getApplication();
        app.core = null;
        // welcome goes through WelcomeActivity to MainActivity; the user's name there shows the
        // login was stored and restored, not just kept in memory.
        assertEquals("当前用户：小王", shown(moreTab(AppLauncher.welcome())));
    }

    @Test
    public void loginChecksItsFieldsAndRefusesAWrongPassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.user_login_btn);
        // Field checks run on the main thread before any call, so idling for one second is enough
        // to see the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("请输入手机号或邮箱", toast());
        type(login, R.id.et_loginname, DEMO);
        click(login, R.id.user_login_btn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("请输入密码", toast());

        // With a wrong password the call fails, the toast says so and the screen stays open.
        type(login, R.id.et_password, "654321");
        click(login, R.id.user_login_btn);
        waitForToast("登录失败");
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerByPhoneThenSetTheKeyAndLogIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.user_login_register);
        CreateUserActivity register = follow(login, CreateUserActivity.class);
        type(register, R.id.user_register_phone, "13900001111");
        click(register, R.id.user_verify_btn);
        waitForToast("验证码已发送至 13900001111");
        // sent returns the code BackendServer sent to that phone.
        type(register, R.id.user_register_verify, BackendServer.sent("13900001111"));
        click(register, R.id.user_register_btn);
        waitFor("the registration", register::isFinishing);

        // A finished registration opens the first key screen, where the new account gets its
        // password.
        SetKeyFirActivity setKey = follow(register, SetKeyFirActivity.class);
        type(setKey, R.id.find_et_name, "abc123");
        click(setKey, R.id.find_sure_btn);
        waitFor("the key", setKey::isFinishing);
        // Logging in with the phone and the password set just before proves both steps reached the
        // backend.
        loginAgain("13900001111", "abc123");
    }

    @Test
    public void registrationRefusesAWrongCodeHoldsTheResendLimitAndNeedsMatchingPasswords() throws Exception {
        CreateUserActivity register = Robolectric.buildActivity(CreateUserActivity.class).setup().get();
        type(register, R.id.user_register_phone, "13900002222");
        click(register, R.id.user_verify_btn);
        waitForToast("验证码已发送至 13900002222");
        // Any code other than the one sent is refused.
        type(register, R.id.user_register_verify, "0000000");
        click(register, R.id.user_register_btn);
        waitForToast("验证码错误");
        assertFalse(register.isFinishing());

        // The limit holds on a screen opened again, and ends after 60 s.
        TextView again = (TextView) Robolectric.buildActivity(CreateUserActivity.class).setup().get()
                .findViewById(R.id.user_verify_btn);
        assertFalse(again.isClickable());
        assertFalse(register.findViewById(R.id.user_verify_btn).isClickable());
        // 61 s rather than 60 so that the last tick of the countdown has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(again.isClickable());
        assertEquals("重新发送", again.getText().toString());

        CreateUserNewActivity byMail = Robolectric.buildActivity(CreateUserNewActivity.class).setup().get();
        type(byMail, R.id.create_user_new_email, "wang@mail.example");
        type(byMail, R.id.create_user_new_password, "pw1234");
        type(byMail, R.id.create_user_new_check_password, "pw4321");
        click(byMail, R.id.create_user_new_submit);
        // The mismatch is caught before any call, so the toast shows at once, with no waiting.
        assertEquals("两次输入的密码不一致喔~", toast());
        assertFalse(byMail.isFinishing());
    }

    @Test
    public void registerByMailLogsTheNewAccountIn() throws Exception {
        CreateUserNewActivity register = Robolectric.buildActivity(CreateUserNewActivity.class).setup().get();
        type(register, R.id.create_user_new_email, "wang@mail.example");
        type(register, R.id.create_user_new_password, "pw1234");
        type(register, R.id.create_user_new_check_password, "pw1234");
        // The nickname typed here is the one the More screen shows afterwards.
        type(register, R.id.create_user_nickname, "老王");
        click(register, R.id.create_user_new_submit);
        waitFor("the registration", register::isFinishing);
        // Registration by mail also logs the new account in, so the MoreActivity it opens already
        // shows the nickname.
        assertEquals("当前用户：老王", shown(follow(register, MoreActivity.class)));
        loginAgain("wang@mail.example", "pw1234");
    }

    @Test
    public void resetAForgottenPasswordByCodeFromLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.user_login_findkey);
        ResetPassActivity reset = follow(login, ResetPassActivity.class);
        type(reset, R.id.reset_key_mobile, DEMO);
        click(reset, R.id.user_verify_btn);
        waitForToast("发送成功");
        type(reset, R.id.reset_key, "newpw1");
        type(reset, R.id.rest_key_again, "newpw2");
        type(reset, R.id.rest_key_code, BackendServer.sent(DEMO));
        click(reset, R.id.reset_sure_btn);
        // Mismatching new passwords are refused on the screen itself, before the code is checked.
        assertEquals("两次输入的密码不一致", toast());
        type(reset, R.id.rest_key_again, "newpw1");
        click(reset, R.id.reset_sure_btn);
        waitFor("the reset", reset::isFinishing);
        // The original LoginActivity stayed open under the reset screen, so the same one takes the
        // new password.
        login(login, DEMO, "newpw1");
    }

    @Test
    public void findAForgottenPasswordByMailWithTheCaptcha() throws Exception {
        FindKeyNewActivity find = Robolectric.buildActivity(FindKeyNewActivity.class).setup().get();
        ImageView image = (ImageView) find.findViewById(R.id.user_verify_img);
        // The image turns enabled once a captcha has loaded, which is the signal to go on.
        waitFor("the captcha", image::isEnabled);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        type(find, R.id.user_find_name, MAIL);
        type(find, R.id.user_find_verify, "x");
        click(find, R.id.user_find_btn);
        // A wrong captcha answer shows the failure toast and keeps the screen open.
        waitForToast("邮件发送失败，请重试~");
        assertFalse(find.isFinishing());

        // A tap on the image brings a new captcha, since the stand-in drops a key once tried.
        click(find, R.id.user_verify_img);
        waitFor("the captcha", image::isEnabled);
        // The answer comes from BackendServer for the key the screen holds in its verifyKey field,
        // read by reflection.
        type(find, R.id.user_find_verify, BackendServer.captcha(ReflectionHelpers.getField(find, "verifyKey")));
        click(find, R.id.user_find_btn);
        waitFor("the mail", find::isFinishing);
        // Success opens LoginActivity, and the password is whatever BackendServer mailed to MAIL,
        // so the account is usable with the mailed text.
        login(follow(find, LoginActivity.class), MAIL, BackendServer.sent(MAIL));
    }

    @Test
    public void changePasswordFromMoreAndOnItsOwnScreen() throws Exception {
        loginAgain(DEMO, "123456");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // When someone is logged in, the More tab's login row opens the password change screen
        // instead of LoginActivity.
        click(moreTab(controller.get()), R.id.more_layout_login);
        SetKeySecActivity change = follow(controller.get(), SetKeySecActivity.class);
        type(change, R.id.find_et_old, "123456");
        type(change, R.id.find_et_new_one, "pw5678");
        type(change, R.id.find_et_new_two, "pw5678");
        click(change, R.id.find_sure_btn);
        waitFor("the change", change::isFinishing);
        // After the change the user is still logged in, as the More screen shows.
        assertEquals("当前用户：小王", shown(follow(change, MoreActivity.class)));

        // This screen starts from the password set just above, so both changes must reach the
        // backend for the final login to pass.
        ResetPwdNewActivity reset = Robolectric.buildActivity(ResetPwdNewActivity.class).setup().get();
        type(reset, R.id.user_new_reset_old_key, "pw5678");
        type(reset, R.id.user_new_reset_new_key, "pw9999");
        click(reset, R.id.user_reset_sure_btn);
        waitFor("the reset", reset::isFinishing);
        loginAgain(DEMO, "pw9999");
    }

    @Test
    public void changingThePasswordNeedsTheRightOldOneAndMatchingNewOnes() throws Exception {
        loginAgain(DEMO, "123456");
        SetKeySecActivity change = Robolectric.buildActivity(SetKeySecActivity.class).setup().get();
        type(change, R.id.find_et_old, "123456");
        type(change, R.id.find_et_new_one, "pw5678");
        type(change, R.id.find_et_new_two, "pw8765");
        click(change, R.id.find_sure_btn);
        // Checked on the screen before any call, hence no waiting.
        assertEquals("哎呀，两次输入的密码不一样喔", toast());
        type(change, R.id.find_et_old, "654321");
        type(change, R.id.find_et_new_two, "pw5678");
        click(change, R.id.find_sure_btn);
        // The backend refuses a wrong old password, and the screen stays open.
        waitForToast("原密码错误");
        assertFalse(change.isFinishing());

        ResetPwdNewActivity reset = Robolectric.buildActivity(ResetPwdNewActivity.class).setup().get();
        type(reset, R.id.user_new_reset_old_key, "654321");
        type(reset, R.id.user_new_reset_new_key, "pw9999");
        click(reset, R.id.user_reset_sure_btn);
        waitForToast("重置密码失败");
        assertFalse(reset.isFinishing());
        // The old password still works, showing that none of the refused attempts changed it.
        loginAgain(DEMO, "123456");
    }

    @Test
    public void logoutFromMoreOffersLoginAgain() throws Exception {
        loginAgain(DEMO, "123456");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MoreActivity more = moreTab(controller.get());
        click(more, R.id.more_cancel);
        // The logout asks first; tapping the dialog's positive button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        // Pausing and resuming refreshes the label, which then shows the login prompt again.
        controller.pause().resume();
        assertEquals("登录", shown(more));
        click(more, R.id.more_layout_login);
        // Once logged out, the same row leads to LoginActivity again.
        assertNotNull(follow(controller.get(), LoginActivity.class));
    }

    @Test
    public void aLostSessionSendsTheUserToLogin() throws Exception {
        loginAgain(DEMO, "123456");
        BackendServer.start(); // the backend forgets its sessions: the next call that needs one answers 403
        SetKeySecActivity change = Robolectric.buildActivity(SetKeySecActivity.class).setup().get();
        type(change, R.id.find_et_old, "123456");
        type(change, R.id.find_et_new_one, "pw5678");
        type(change, R.id.find_et_new_two, "pw5678");
        click(change, R.id.find_sure_btn);
        // A 403 from the backend shows this toast and sends the user to LoginActivity.
        waitForToast("掉线了，请重新登录试试~");
        assertNotNull(follow(change, LoginActivity.class));
    }
}
