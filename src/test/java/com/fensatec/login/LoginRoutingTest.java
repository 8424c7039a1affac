/*
 * Drives the example game through FNSdk.Login and checks three things: which page
 * AccountTabActivity shows, how a registered type-19 channel takes over the login, and what the
 * game's status and a Heard notifier receive. Every test shares static SDK state:
 * GameConf.loginTypeList, FNUserinfo and the login channel map. The base class resets that state
 * around each test, and stopServer removes channel 19 afterwards. OneKey does no login of its own.
 * It only keeps the notifier it is handed, so a test can finish the login by calling onSuccess
 * itself.
 */
package com.fensatec.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fensatec.FNSdk;
import com.fensatec.conf.GameConf;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.game.sdk.account.fragment.AccountLoginFragment;
import com.fensatec.game.sdk.account.fragment.PhoneLoginFragment;
import com.fensatec.game.sdk.china.R;
import com.fensatec.missions.FNMissions;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.user.FNUserinfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The game's login opens the page chosen by the login methods, the server's login
 * types and the one-key channel; a login ends at the anti-addiction gate, then the game hears of
 * it once and the float ball shows.
 */
public class LoginRoutingTest extends LoginTestBase {
    @Test
    public void gameLoginOpensPhonePageThenServerTypesChooseAccountPage() {
        // startServer reset loginTypeList to null, so no server types are known yet and the first
        // page is the phone page.
        assertTrue(page(startGame()) instanceof PhoneLoginFragment);

        // The account request after privacy consent allows account login only.
        server.loginTypeList = List.of(11);
        FNMissions.addQueryAccountInfoMission(null);
        // The account answer arrives on another thread, so waitFor turns the main looper until the
        // list is filled in.
        waitFor(() -> GameConf.loginTypeList != null);
        // A type-19 channel is registered here, yet the server's list of only 11 still decides the
        // page.
        FNLoginManager.registerLoginChannel(19, new OneKey());
        // Each Login call starts its own AccountTabActivity, which next() then picks up.
        FNSdk.Login(new Heard());
        assertTrue(page(next()) instanceof AccountLoginFragment);
    }

    @Test
    public void oneKeyChannelLogsInAndItsSuccessReachesTheGame() {
        OneKey oneKey = new OneKey();
        FNLoginManager.registerLoginChannel(19, oneKey);
        AccountTabActivity tab = startGame();
        // With channel 19 registered and no server list, the login goes to OneKey, and the
        // activity finishes at once.
        assertTrue(tab.isFinishing());

        // What the channel's own login answer sets.
        FNUserinfo.getInstance().FnUid = "19001";
        // onSuccess is given null. The uid in the expected status therefore has to come from
        // FNUserinfo, which is set just above.
        FNLoginManager.antiAddiction.setAddictionData(-1, false);
        oneKey.notifier.onSuccess(null);
        assertEquals("登录成功 19001", status());
    }

    @Test
    public void missingOrUnknownRouterPageClosesTheActivity() {
        // Without the ROUTER_PAGE extra, and then with a value that names no page, setup finishes
        // the activity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountTabActivity.class);
        assertTrue(Robolectric.buildActivity(AccountTabActivity.class, intent).setup().get().isFinishing());
        intent.putExtra(AccountTabActivity.ROUTER_PAGE, "nowhere");
        assertTrue(Robolectric.buildActivity(AccountTabActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void gameHearsOnceThenFloatBallShows() {
        startGame();
        Heard heard = new Heard();
        FNSdk.Login(heard);
        // startGame already took the first intent, so next() gets the page opened by Login(heard).
        phoneLogin(next(), TEL);
        // The float ball is added later on the main looper, so a single idle is not enough.
        waitFor(() -> game.findViewById(R.id.float_ball_root) != null);
        // A single "ok" entry carrying the uid shows that onSuccess reached heard exactly once.
        assertEquals("[ok " + FNUserinfo.getInstance().FnUid + "]", heard.calls.toString());
        // The nick masks the middle of TEL: 13800001111 keeps "138" and "1111" with four stars
        // between.
        assertEquals("138****1111", FNUserinfo.getInstance().Nick);
        // The success went to heard, the notifier of the latest Login call, so the game's own
        // status keeps its start text.
        assertEquals("游戏已启动", status());
    }

    @Test
    public void floatBallStaysHiddenWhenSetAndUnregisteredChannelsFail() {
        // The meta-data must be set before startGame, since the SDK reads it during that login.
        metaData("FN_FLOAT_AUTO_DISPLAY", "false");
        phoneLogin(startGame(), TEL);
        waitFor(() -> status().startsWith("登录成功"));
        // idle runs any posted work, so a float ball added late would already be present.
        idle();
        assertNull(game.findViewById(R.id.float_ball_root));

        Heard heard = new Heard();
        // Type 16 is never registered here, and neither is 19 in this test. Both calls fail with
        // code -1.
        FNLoginManager.getInstance().Login(16, heard);
        FNLoginManager.getInstance().Login(19, heard);
        assertEquals("[failed -1, failed -1]", heard.calls.toString());
    }

    /** A one-key (type 19) channel that keeps the notifier it is given. */
    static class OneKey implements IFNChannelLogin {
        /**
         * Null until the manager routes a login to this channel.
         */
        FNLoginNotifier notifier;

        @Override
        public void Login(FNLoginNotifier notifier) {
            this.notifier = notifier;
        }

        @Override
        public void Bind(FNLoginNotifier notifier) {
        }

        @Override
        public void clearCache() {
        }

        @Override
        public IFNChannelLogin getNewInstance() {
            // Returning this instance keeps the test's reference on the object that receives the
            // notifier.
            return this;
        }
    }
}
