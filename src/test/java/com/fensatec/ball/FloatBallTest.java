/*
 * Robolectric tests that carry the SDK from privacy consent through an account login against a
 * stub CGI server on port 18080, then inspect the float ball views placed on the example game
 * activity. Each test calls startLoggedIn, which resets static login state, waits for the game
 * settings, starts the game and completes a login, so the ball is laid out before any assertion.
 * Positions are read from RelativeLayout margins. Time moves on the main looper through idle, so
 * the ball's timed shrink and snap happen with no real waiting. The server and game activity are
 * per-test fields that tearDown stops and destroys.
 */
package com.fensatec.ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.fensatec.FNSdk;
import com.fensatec.TestSupport;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.conf.GameConf;
import com.fensatec.example.GameActivity;
import com.fensatec.game.sdk.ball.FloatBallHelp;
import com.fensatec.game.sdk.ball.FloatWindowActivity;
import com.fensatec.game.sdk.china.R;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.fensatec.login.FNLoginManager;
import com.fensatec.missions.FNMissions;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.user.FNUserinfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

import stubserver.CgiServer;

/**
 * The float ball over the game after login, its drag, snap, shrink and remembered place,
 * the tap that opens the float window, and the game's show/hide through the platform.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatBallTest {
    CgiServer server;
    /**
     * Each test assigns this; tearDown destroys it, and destroying the game activity takes its
     * ball away with it.
     */
    ActivityController<GameActivity> game;

    @Before
    public void setUp() {
        server = CgiServer.start(18080);
    }

    @After
    public void tearDown() {
        server.stop();
        game.destroy();
    }

    /** The ret of an account login ({userid, code}); on 0 the player's info is filled. */
    static int login(String user, String pwd) {
        // MIN_VALUE means the callback has not run yet, because any real ret, negative errors
        // included, must end the wait.
        int[] ret = {Integer.MIN_VALUE};
        FNMissions.addLoginMission(11, Map.of("userid", user, "code", pwd), (r, msg) -> ret[0] = r);
        TestSupport.waitUntil(() -> ret[0] != Integer.MIN_VALUE);
        return ret[0];
    }

    /**
     * The player agreed to the privacy policy (modules start, the game's settings arrive), the game
     * starts and a new account player logs in; the ball is then laid out.
     */
    static ActivityController<GameActivity> startLoggedIn(CgiServer server, String user, String pwd) {
        // These are static and outlive a single test, so they are cleared before each login.
        FNUserinfo.getInstance().clear();
        FloatBallHelp.destroy(); // a ball left over a game activity of an earlier test
        FNLoginManager.logoutNotifier = null;
        // Nulling the list makes the wait below end only when the settings requested by the
        // consent have arrived again.
        GameConf.loginTypeList = null;
        FNLifecycleBroadcast.getInstance().onPrivacyAuthorization(true);
        TestSupport.waitUntil(() -> GameConf.loginTypeList != null);
        // The account has to exist on the stub server before the login request is sent.
        server.addAccount(user, pwd);
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // Starting the game opens the login page; taking it off the started-activity queue keeps
        // later getNextStartedActivity checks from seeing it.
        shadowOf(game.get()).getNextStartedActivity(); // the login page
        assertEquals(0, login(user, pwd));
        // The login request only fills the player's info; passing it to the login manager's
        // success path, as a finished login page would, is what leads to the ball appearing after
        // the idle below.
        FNLoginManager.getInstance().onSuccess(FNUserinfo.getInstance().getLoginUserInfo());
        idle(1000);
        return game;
    }

    static void idle(long millis) {
        // Advances the main looper's clock and runs every task due within the span, with no real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static RelativeLayout.LayoutParams lp(View view) {
        return (RelativeLayout.LayoutParams) view.getLayoutParams();
    }

    private static void touch(View view, int action, float x, float y) {
        // Both event times are 0 and meta state is 0; the event goes straight to the view's touch
        // dispatch, not through click handling.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void loginAddsBallAtRightEdgeAndTapOnBigIconOpensWindow() {
        game = startLoggedIn(server, "ballplayer", "pw123456");
        GameActivity activity = game.get();
        View icon = activity.findViewById(R.id.float_ball_iv_icon);
        View half = activity.findViewById(R.id.float_ball_iv_half_icon);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(View.VISIBLE, activity.findViewById(R.id.float_ball_root).getVisibility());
        // At the right edge the left margin is the screen width less the icon width.
        assertEquals(width - icon.getWidth(), lp(icon).leftMargin);
        assertEquals(8, lp(icon).topMargin); // no notch here: 8dp at density 1
        assertEquals(width - half.getWidth(), lp(half).leftMargin);
        // A 180 degree Y rotation mirrors the half icon at the right edge; at the left edge it is
        // 0.
        assertEquals(180f, half.getRotationY(), 0);

        // It starts shrunk: the faded big icon ignores taps, the half icon expands it.
        icon.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        half.performClick();
        // Expanding restores full opacity, and only then does the big icon's tap open the window.
        assertEquals(1f, icon.getAlpha(), 0);
        icon.performClick();
        assertEquals(FloatWindowActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        idle(2100); // shrinks again after two seconds
        assertTrue(icon.getAlpha() < 1);
        assertEquals(1f, half.getAlpha(), 0);
    }

    @Test
    public void dragStaysOnScreenSnapsToNearerEdgeShrinksAndIsRememberedAfterDestroy() {
        game = startLoggedIn(server, "dragplayer", "pw123456");
        GameActivity activity = game.get();
        View icon = activity.findViewById(R.id.float_ball_iv_icon);
        View half = activity.findViewById(R.id.float_ball_iv_half_icon);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Expands the ball first so the drag acts on the full icon.
        half.performClick();

        touch(icon, MotionEvent.ACTION_DOWN, 300, 20);
        // A move far past the screen is clamped so the icon stays inside: left at width minus icon
        // width, top at height minus twice the icon height.
        touch(icon, MotionEvent.ACTION_MOVE, 5000, 5000);
        assertEquals(width - icon.getWidth(), lp(icon).leftMargin);
        assertEquals(height - 2 * icon.getHeight(), lp(icon).topMargin);
        // Moves apply the change since the previous event to the clamped place, so going back 200
        // and 100 puts the icon 200 left of the right edge and 100 above the clamped bottom, as
        // top below computes.
        touch(icon, MotionEvent.ACTION_MOVE, 4800, 4900);
        touch(icon, MotionEvent.ACTION_UP, 4800, 4900);
        assertNull("a drag is not a tap", shadowOf(activity).getNextStartedActivity());
        int top = height - 2 * icon.getHeight() - 100;
        assertEquals(top, lp(icon).topMargin);

        idle(3000); // snaps to the left (nearer) edge, then the half icon shows there
        assertEquals(0, lp(icon).leftMargin);
        assertEquals(0, lp(half).leftMargin);
        assertEquals(top, lp(half).topMargin);
        assertEquals(0f, half.getRotationY(), 0);
        assertTrue(icon.getAlpha() < 1);
        // The snapped margin is saved under this key; the default of -1 tells a saved 0 apart from
        // no saved value.
        assertEquals(0, SharedPreUtil.getInt(activity, "floatBallLeftMarginPX", -1));

        game.destroy();
        assertNull(activity.findViewById(R.id.float_ball_root));

        // A new game activity has no ball on its own; ShowFloatView brings it back at the saved
        // place, shrunk at the left edge with the half icon unmirrored.
        game = Robolectric.buildActivity(GameActivity.class).setup();
        FNSdk.ShowFloatView();
        idle(1000);
        View again = game.get().findViewById(R.id.float_ball_iv_half_icon);
        assertEquals(0, lp(again).leftMargin);
        assertEquals(top, lp(again).topMargin);
        assertEquals(0f, again.getRotationY(), 0);
    }

    @Test
    public void gameLogoutRemovesBallUntilNextLogin() {
        game = startLoggedIn(server, "outplayer", "pw123456");
        FNSdk.Logout();
        // The pause and resume cycle must not bring the ball back once the player has logged out.
        game.pause().resume();
        idle(300);
        assertNull(game.get().findViewById(R.id.float_ball_root));
    }

    @Test
    public void logoutFromTheGameEnginesThreadRemovesBall() throws InterruptedException {
        game = startLoggedIn(server, "engineplayer", "pw123456");
        FNSdk.setLogoutNotifier(null); // the example's notifier sets its text on the UI thread only
        // Logout runs on a plain thread and join waits for it; the ball's removal must still reach
        // the UI thread by the idle below.
        Thread engine = new Thread(FNSdk::Logout);
        engine.start();
        engine.join();
        game.pause().resume();
        idle(300);
        assertNull(game.get().findViewById(R.id.float_ball_root));
    }

    @Test
    public void logoutInTheGamesLoginCallbackLeavesNoBall() {
        game = startLoggedIn(server, "refusedplayer", "pw123456");
        FNSdk.Logout();
        // The first logout removes the ball, so the next login starts with none.
        idle(300);
        FNSdk.Login(new FNLoginNotifier() {
            @Override
            public void onSuccess(FNLoginUserinfo userinfo) {
                FNSdk.Logout(); // the game's own check refuses the player
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onFailed(String code, String msg) {
            }
        });
        // Logs in the same account again; the success now reaches the notifier above, which logs
        // out at once, and after that no ball may be left on the game.
        assertEquals(0, login("refusedplayer", "pw123456"));
        FNLoginManager.getInstance().onSuccess(FNUserinfo.getInstance().getLoginUserInfo());
        idle(1000);
        assertNull(game.get().findViewById(R.id.float_ball_root));
    }

    @Test
    public void gameHidesAndShowsBallThroughPlatform() {
        game = startLoggedIn(server, "showplayer", "pw123456");
        View root = game.get().findViewById(R.id.float_ball_root);
        FNSdk.HideFloatView();
        idle(10);
        // Hiding keeps the root view and only sets it GONE, so the same view is found and made
        // visible again on show.
        assertEquals(View.GONE, root.getVisibility());
        FNSdk.ShowFloatView();
        idle(300);
        assertEquals(View.VISIBLE, root.getVisibility());
    }
}
