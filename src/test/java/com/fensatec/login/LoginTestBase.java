/*
 * Sets up the pieces every login test needs and the helpers they share. Before each test it starts
 * a CgiServer on port 18080 and clears static SDK state; after each test it stops the server and
 * drops channel 19. The helpers work on Robolectric's main looper. Started activities are popped
 * with getNextStartedActivity and built, pages are read after idling, and waitFor mixes looper
 * time with real sleeps, because server answers come on other threads. phoneLogin chains these
 * steps into one complete code login.
 */
package com.fensatec.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fensatec.FNContext;
import com.fensatec.TestFNApplication;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.conf.GameConf;
import com.fensatec.example.GameActivity;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.game.sdk.account.fragment.AccountBaseFragment;
import com.fensatec.game.sdk.ball.FloatBallHelp;
import com.fensatec.game.sdk.china.R;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.user.FNUserinfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import stubserver.CgiServer;

/**
 * The login tests' common part: the stand-in server, the example game that calls FNSdk.Login,
 * and the player's taps on the account pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFNApplication.class)
public abstract class LoginTestBase {
    /**
     * An 11-digit number the pages accept. PhoneLoginTest shows that a 10-digit one is refused.
     */
    static final String TEL = "13800001111";
    CgiServer server;
    /**
     * Set by startGame, or directly by a test. status() reads it, so status() needs it set first.
     */
    GameActivity game;

    @Before
    public void startServer() {
        // Each test binds the fixed port, and stopServer releases it so the next test can bind
        // again.
        server = CgiServer.start(18080);
        // This static state outlives a test in the same process. Clearing it makes each test start
        // before any login.
        GameConf.loginTypeList = null;
        FNContext.isCheckPrivacy = false;
        FNUserinfo.getInstance().clear();
        FloatBallHelp.destroy();
    }

    @After
    public void stopServer() {
        server.stop();
        // Channel 19 sits in a static map. Removing it keeps later tests routing to pages.
        FNLoginManager.getLoginChannelMap().remove(19);
    }

    /** The game starts and calls FNSdk.Login; returns the account page that opened, if any. */
    AccountTabActivity startGame() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        return next();
    }

    /** The account activity started last, running. */
    static AccountTabActivity next() {
        // getNextStartedActivity removes and returns the oldest intent not yet taken, so each call
        // sees the next start in order.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails the test if the next start was not an account page.
        assertEquals(AccountTabActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AccountTabActivity.class, intent).setup().get();
    }

    static Fragment page(AccountTabActivity tab) {
        // Idling first lets the fragment transactions posted during setup run before the lookup.
        idle();
        return tab.getSupportFragmentManager().findFragmentById(R.id.account_tab_frame_layout);
    }

    /** A tap, made after the two seconds that the pages' double-tap guard asks for. */
    static void tap(Activity activity, int id) {
        // Setting the static lastClickTime to 0 makes the guard see a long gap since the last tap.
        ReflectionHelpers.setStaticField(AccountBaseFragment.class, "lastClickTime", 0L);
        activity.findViewById(id).performClick();
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idle() {
        // idle runs only the tasks already due. It does not move the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread and its clock until cond holds; requests answer on other threads. */
    static void waitFor(BooleanSupplier cond) {
        // The limit is 10 seconds of real time. Each round moves the looper clock by 100 ms and
        // then sleeps 10 ms, giving other threads time to answer. A post delayed by 1 s therefore
        // runs by the tenth round.
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            LockSupport.parkNanos(10_000_000);
        }
    }

    static String toast() {
        idle();
        // Idling first lets a toast posted to the main looper be shown. The result is null if no
        // toast was shown.
        return ShadowToast.getTextOfLatestToast();
    }

    static String pref(String key) {
        // A missing key reads as "", which the tests take to mean the login was forgotten.
        return SharedPreUtil.getString(null, key, "");
    }

    static void metaData(String key, String value) {
        // Edits the meta-data of the application's package info. It must be done before the SDK
        // reads the key.
        String name = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(name).applicationInfo.metaData.putString(key, value);
    }

    String status() {
        return game.getStatus().toString();
    }

    /** On the phone page: the code is sent to tel, typed in, the terms ticked, login tapped. */
    void phoneLogin(AccountTabActivity tab, String tel) {
        // The number has to be typed before the code is sent. The code is read back from the
        // server once it records it.
        type(tab, R.id.phone_login_et_phone_num, tel);
        tap(tab, R.id.phone_login_tv_send_phone_code);
        waitFor(() -> server.smsCode(tel) != null);
        type(tab, R.id.phone_login_et_phone_code, server.smsCode(tel));
        // The terms box is ticked before login is tapped, and the helper returns only after the
        // page has finished.
        tap(tab, R.id.phone_login_cb_protocol);
        tap(tab, R.id.phone_login_btn_login);
        waitFor(tab::isFinishing);
    }

    /** A notifier that writes down what it hears. */
    static class Heard implements FNLoginNotifier {
        /**
         * Entries are kept in call order, so toString gives, for example, "[ok 19001]".
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onSuccess(FNLoginUserinfo userinfo) {
            // A null userinfo is written as "ok null", which is the entry the WeChat bind test
            // expects.
            calls.add("ok " + (userinfo == null ? null : userinfo.FnUid));
        }

        @Override
        public void onCancel() {
            calls.add("cancel");
        }

        @Override
        public void onFailed(String code, String msg) {
            // Only the code is recorded; the message is dropped.
            calls.add("failed " + code);
        }
    }
}
