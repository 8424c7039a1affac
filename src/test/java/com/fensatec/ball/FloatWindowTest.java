/*
 * Robolectric tests of the float window opened from the ball, each starting from a logged-in
 * account player on the stub CGI server. Helpers build a fresh FloatWindowActivity, tap an entry,
 * take the page intent it starts over the game, then build the AccountTabActivity from that
 * intent, type into its fields and wait for the toast that reports the server's answer. SMS codes
 * are read back from the stub server, and wrong codes come from changing the first digit. Host
 * settings are changed by editing the example app's manifest metadata, and a new window is built
 * after each change so it reads them again.
 */
package com.fensatec.ball;

import static com.fensatec.ball.FloatBallTest.idle;
import static com.fensatec.ball.FloatBallTest.login;
import static com.fensatec.ball.FloatBallTest.startLoggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fensatec.FNSdk;
import com.fensatec.TestSupport;
import com.fensatec.callback.IMissionCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.conf.GameConf;
import com.fensatec.example.GameActivity;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.game.sdk.account.fragment.AccountBaseFragment;
import com.fensatec.game.sdk.account.help.AccountHelp;
import com.fensatec.game.sdk.ball.FloatWindowActivity;
import com.fensatec.game.sdk.china.R;
import com.fensatec.missions.FNMissions;
import com.fensatec.user.FNUserinfo;
import com.fensatec.user.UserInfoHelp;
import com.qiyukf.unicorn.api.Unicorn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import stubserver.CgiServer;

/**
 * The float window's blocks and account management (bind and rebind phone, change
 * password), FAQ, QQ group, public account, privacy link, logout and account deletion.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {
    private static final String USER = "winplayer";
    private static final String PWD = "pw123456";
    CgiServer server;
    ActivityController<GameActivity> game;

    @Before
    public void setUp() {
        server = CgiServer.start(18080);
        // Every test begins with this player logged in and the ball on the game.
        game = startLoggedIn(server, USER, PWD);
    }

    @After
    public void tearDown() {
        server.stop();
        game.destroy();
    }

    /**
     * Edits the metadata held by Robolectric's package manager in place, so later reads of the
     * host settings see the new value.
     */
    private static void meta(String key, String value) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.fensatec.example").applicationInfo.metaData.putString(key, value);
    }

    private static FloatWindowActivity window() {
        // A new window each call, with setup run, so its blocks reflect whatever settings are
        // current.
        return Robolectric.buildActivity(FloatWindowActivity.class).setup().get();
    }

    /** A tap; the pages ignore taps within two seconds of the last one. */
    private static void tap(Activity activity, int id) {
        // The guard's last tap time is static, so setting it to 0 by reflection, with a null
        // target, lets back-to-back taps through; the same reset is used for window taps.
        try {
            Field last = AccountBaseFragment.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        activity.findViewById(id).performClick();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void waitToast(String text) {
        // Polls the latest toast text, because the server reply and its toast arrive through the
        // main looper.
        TestSupport.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps a window entry; the intent of the page it opens over the game. */
    private Intent pageIntent(int entry) {
        // The window finishes itself after starting the page, so once it is finishing the start
        // has happened; the intent is taken from the game activity, which started it.
        FloatWindowActivity window = window();
        tap(window, entry);
        TestSupport.waitUntil(window::isFinishing);
        return shadowOf(game.get()).getNextStartedActivity();
    }

    private AccountTabActivity page(int entry) {
        // Built from that intent so it opens the page the intent names; the short idle lets posted
        // setup work run.
        AccountTabActivity page = Robolectric.buildActivity(AccountTabActivity.class, pageIntent(entry)).setup().get();
        idle(10);
        return page;
    }

    /** Types the phone, taps send; the SMS code sent to it. */
    private String sendCode(Activity page, int telId, int sendId, String tel) {
        // The code last sent to this phone is kept so the wait ends only on a new one; a second
        // send to the same phone would otherwise match at once.
        String before = server.smsCode(tel);
        type(page, telId, tel);
        tap(page, sendId);
        TestSupport.waitUntil(() -> server.smsCode(tel) != null && !server.smsCode(tel).equals(before));
        return server.smsCode(tel);
    }

    private static String wrong(String code) {
        // Changes only the first digit, so the code keeps its length and still fails: 482913
        // becomes 082913, and 082913 becomes 182913.
        return (code.charAt(0) == '0' ? "1" : "0") + code.substring(1);
    }

    private static void sendQuickly(String tel) throws Exception {
        // Stays -2 until the callback runs; the wait needs ret 0, a code actually sent.
        int[] sent = {-2};
        FNMissions.getVerifyCodeMission(new JSONObject().put("tel", tel), (r, m) -> sent[0] = r);
        TestSupport.waitUntil(() -> sent[0] == 0);
    }

    /** Binds tel to the logged-in player through the bind request. */
    private void bindQuickly(String tel) throws Exception {
        sendQuickly(tel);
        boolean[] bound = {false};
        // The bind request takes the code just sent to tel; any failure reason is raised as an
        // assertion error from the callback.
        AccountHelp.requestBindTel(server.smsCode(tel), new IMissionCallback() {
            @Override
            public void onSuccess(String content, JSONObject jsonObj) {
                bound[0] = true;
            }

            @Override
            public void onFail(int resultCode, String reason) {
                throw new AssertionError(reason);
            }
        });
        TestSupport.waitUntil(() -> bound[0]);
    }

    @Test
    public void windowBlocksFollowLoginTypeServerAndHostSettings() {
        FloatWindowActivity w = window();
        // Defaults: account management, FAQ, follow and privacy shown, deletion hidden, and the
        // version label filled.
        assertEquals(View.VISIBLE, w.findViewById(R.id.float_window_cl_account_manage).getVisibility());
        assertEquals(View.VISIBLE, w.findViewById(R.id.float_window_cl_faq).getVisibility());
        assertEquals(View.VISIBLE, w.findViewById(R.id.float_window_cl_follow).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.float_window_iv_del_account).getVisibility());
        assertEquals(View.VISIBLE, w.findViewById(R.id.float_window_tv_privacy).getVisibility());
        assertEquals("V1.0.0", ((TextView) w.findViewById(R.id.float_window_tv_version)).getText().toString());

        // Follow off, deletion on, an empty privacy URL and no customer service; a new window then
        // hides follow, privacy and FAQ and shows both deletion views.
        meta("FN_FLOAT_WINDOW_FOLLOW_CONTROL", "false");
        meta("FN_FLOAT_WINDOW_DEL_ACCOUNT_CONTROL", "true");
        meta("FN_PRIVACY_URL", "");
        FNSdk.setCustomerService(null);
        w = window();
        assertEquals(View.GONE, w.findViewById(R.id.float_window_cl_follow).getVisibility());
        assertEquals(View.VISIBLE, w.findViewById(R.id.float_window_iv_del_account).getVisibility());
        assertEquals(View.VISIBLE, w.findViewById(R.id.float_window_tv_del_account).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.float_window_tv_privacy).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.float_window_cl_faq).getVisibility());

        // Account management: account login only, unless the server or the host turns it off.
        FNUserinfo.getInstance().LoginType = 4;
        // 4 is the login type the rebind test uses for a phone login, and it hides account
        // management.
        assertEquals(View.GONE, window().findViewById(R.id.float_window_cl_account_manage).getVisibility());
        FNUserinfo.getInstance().LoginType = 11;
        // Back on type 11, the server's close-bind flag alone hides it.
        GameConf.isCloseBind = true;
        assertEquals(View.GONE, window().findViewById(R.id.float_window_cl_account_manage).getVisibility());
        GameConf.isCloseBind = false;
        // With that flag cleared, the host's bind control set to false hides it as well.
        meta("FN_FLOAT_WINDOW_BIND_CONTROL", "false");
        assertEquals(View.GONE, window().findViewById(R.id.float_window_cl_account_manage).getVisibility());
    }

    @Test
    public void bindPhoneFromWindowRejectsWrongCodeThenBinds() {
        // The player has no phone yet, so the bind phone entry leads to the bind page.
        AccountTabActivity page = page(R.id.float_window_cl_bind_phone);
        String code = sendCode(page, R.id.account_bind_et_phone_num, R.id.account_bind_tv_send_phone_code, "13800000001");
        type(page, R.id.account_bind_et_phone_code, wrong(code));
        tap(page, R.id.account_bind_btn_bind);
        waitToast("绑定失败");
        // A wrong code leaves the page open for another try.
        assertFalse(page.isFinishing());

        type(page, R.id.account_bind_et_phone_code, code);
        tap(page, R.id.account_bind_btn_bind);
        waitToast("绑定成功");
        assertTrue(page.isFinishing());
        // The next tap on "bind phone" finds the phone and offers to rebind it.
        Intent rebind = pageIntent(R.id.float_window_cl_bind_phone);
        // The window now finds a phone on the account and routes to the rebind page with it
        // masked: 13800000001 shows as 138****0001, keeping the first three and last four digits.
        assertEquals("account_rebind", rebind.getStringExtra("router_page"));
        assertEquals("138****0001", rebind.getStringExtra("masked_tel"));
    }

    @Test
    public void rebindChecksBoundPhoneThenMovesBindingToFreePhone() throws Exception {
        // Another player holds 13900000002 (a phone login), then our player is back and binds a phone.
        String taken = "13900000002";
        sendQuickly(taken);
        int[] ret = {-2};
        // Login type 4 takes a tel and its SMS code instead of a userid and password.
        FNMissions.addLoginMission(4, Map.of("tel", taken, "code", server.smsCode(taken)), (r, m) -> ret[0] = r);
        TestSupport.waitUntil(() -> ret[0] == 0);
        assertEquals(0, login(USER, PWD));
        bindQuickly("13800000002");
        AccountTabActivity page = page(R.id.float_window_cl_bind_phone);
        assertEquals("已绑定手机号：138****0002",
                ((TextView) page.findViewById(R.id.account_rebind_tv_masked_tel)).getText().toString());

        // The first step proves ownership of the bound phone; a wrong code keeps the second step
        // hidden.
        String code = sendCode(page, R.id.account_rebind_et_old_phone_num, R.id.account_rebind_tv_old_send_phone_code, "13800000002");
        type(page, R.id.account_rebind_et_old_phone_code, wrong(code));
        tap(page, R.id.account_rebind_btn_next);
        waitToast("验证码错误");
        assertEquals(View.GONE, page.findViewById(R.id.account_rebind_ll_step_new).getVisibility());
        type(page, R.id.account_rebind_et_old_phone_code, code);
        tap(page, R.id.account_rebind_btn_next);
        // The right code reveals the new-phone step once the server's check returns.
        TestSupport.waitUntil(() -> page.findViewById(R.id.account_rebind_ll_step_new).getVisibility() == View.VISIBLE);

        code = sendCode(page, R.id.account_rebind_et_new_phone_num, R.id.account_rebind_tv_new_send_phone_code, taken);
        type(page, R.id.account_rebind_et_new_phone_code, code);
        tap(page, R.id.account_rebind_btn_next);
        // A new phone already held by another account is refused and the page stays open.
        waitToast("该手机号已绑定其他账号");
        assertFalse(page.isFinishing());
        // A free phone completes the rebind, and the next bind phone tap shows it masked.
        code = sendCode(page, R.id.account_rebind_et_new_phone_num, R.id.account_rebind_tv_new_send_phone_code, "13900000012");
        type(page, R.id.account_rebind_et_new_phone_code, code);
        tap(page, R.id.account_rebind_btn_next);
        waitToast("换绑成功");
        assertTrue(page.isFinishing());
        Intent again = pageIntent(R.id.float_window_cl_bind_phone);
        assertEquals("139****0012", again.getStringExtra("masked_tel"));
    }

    @Test
    public void changePasswordWithoutPhoneBindsFirstThenNewPasswordLogsIn() {
        AccountTabActivity page = page(R.id.float_window_cl_change_pwd);
        // With no phone bound, the change password entry opens the bind page first, its title
        // asking for a phone.
        assertEquals("修改密码前请先绑定手机号",
                ((TextView) page.findViewById(R.id.account_bind_tv_title)).getText().toString());
        String code = sendCode(page, R.id.account_bind_et_phone_num, R.id.account_bind_tv_send_phone_code, "13800000003");
        type(page, R.id.account_bind_et_phone_code, code);
        tap(page, R.id.account_bind_btn_bind);
        // The wait is on the view existing at all, since the password step is only in the tree
        // after binding switches the page.
        TestSupport.waitUntil(() -> page.findViewById(R.id.account_pwd_ll_step_pwd) != null);
        assertEquals(View.VISIBLE, page.findViewById(R.id.account_pwd_ll_step_pwd).getVisibility());

        type(page, R.id.account_pwd_et_new_pwd, "newpw789");
        // A confirmation one character short is refused with a toast.
        type(page, R.id.account_pwd_et_confirm_pwd, "newpw78");
        tap(page, R.id.account_pwd_btn_next);
        waitToast("两次输入的密码不一致");
        type(page, R.id.account_pwd_et_confirm_pwd, "newpw789");
        tap(page, R.id.account_pwd_btn_next);
        waitToast("密码修改成功");
        assertTrue(page.isFinishing());
        // The old password stops working and the new one logs in.
        assertNotEquals(0, login(USER, PWD));
        assertEquals(0, login(USER, "newpw789"));
    }

    @Test
    public void changePasswordWithBoundPhoneChecksCodeThenSetsPasswordAlsoRemembered() throws Exception {
        // What the account page remembers of this account's login.
        UserInfoHelp.getInstance().addAccountLoginInfo(USER, PWD, 1L);
        // The saved name and password and the remembered entry above must all pick up the new
        // password after the change.
        SharedPreUtil.putString(null, "loginAccountName", USER);
        SharedPreUtil.putString(null, "loginAccountPwd", PWD);
        bindQuickly("13800000004");
        AccountTabActivity page = page(R.id.float_window_cl_change_pwd);
        assertEquals("已绑定手机号：138****0004",
                ((TextView) page.findViewById(R.id.account_pwd_tv_masked_tel)).getText().toString());
        String code = sendCode(page, R.id.account_pwd_et_phone_num, R.id.account_pwd_tv_send_phone_code, "13800000004");
        type(page, R.id.account_pwd_et_phone_code, wrong(code));
        tap(page, R.id.account_pwd_btn_next);
        waitToast("验证码错误");
        // A wrong code keeps the password step hidden.
        assertEquals(View.GONE, page.findViewById(R.id.account_pwd_ll_step_pwd).getVisibility());

        type(page, R.id.account_pwd_et_phone_code, code);
        tap(page, R.id.account_pwd_btn_next);
        TestSupport.waitUntil(() -> page.findViewById(R.id.account_pwd_ll_step_pwd).getVisibility() == View.VISIBLE);
        type(page, R.id.account_pwd_et_new_pwd, "phonepw1");
        type(page, R.id.account_pwd_et_confirm_pwd, "phonepw1");
        tap(page, R.id.account_pwd_btn_next);
        waitToast("密码修改成功");
        assertEquals(0, login(USER, "phonepw1"));
        // The change also rewrote the saved password and the first remembered entry.
        assertEquals("phonepw1", SharedPreUtil.getString(null, "loginAccountPwd", ""));
        assertEquals("phonepw1", UserInfoHelp.getInstance().getAccountLoginInfoList().get(0).accountPwd);
    }

    @Test
    public void faqQqGroupPublicAccountAndPrivacyLink() {
        FloatWindowActivity w = window();
        // Cleared first so only this tap's chat window can satisfy the wait.
        Unicorn.lastOpenedTitle = null;
        tap(w, R.id.float_window_tv_faq_contact_cs);
        TestSupport.waitUntil(() -> "聊天窗口".equals(Unicorn.lastOpenedTitle));

        tap(w, R.id.float_window_cl_qq_group);
        // With no QQ group URL from the server, the entry only shows a toast.
        waitToast("QQ群暂未开通，请联系客服咨询~");
        // Setting the URL on the stub server and querying account info again refreshes
        // GameConf.qqGroupUrl; the wait ends once it is non-empty.
        server.qqGroupUrl = "https://qm.qq.com/q/example";
        FNMissions.addQueryAccountInfoMission(null);
        TestSupport.waitUntil(() -> !GameConf.qqGroupUrl.isEmpty());
        tap(w, R.id.float_window_cl_qq_group);
        // The view intent for the group is started from the application context, so it is read off
        // the application.
        Intent qq = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, qq.getAction());
        assertEquals("https://qm.qq.com/q/example", qq.getDataString());

        tap(w, R.id.float_window_cl_wx_public_accounts);
        waitToast("公众号暂未开通，请联系客服咨询~");
        // The public account entry likewise only toasts when unset and opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        tap(w, R.id.float_window_tv_privacy);
        Intent privacy = shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // The default privacy URL points at the stub server, and the link opens it as a view
        // intent.
        assertEquals("http://127.0.0.1:18080/privacy.html", privacy.getDataString());
    }

    @Test
    public void logoutEndsSessionTellsGameAndModulesRemovesBallClosesWindow() {
        boolean[] told = {false};
        FNSdk.setLogoutNotifier(() -> told[0] = true);
        // Waits until the login has registered the player with the customer service module, so its
        // clearing on logout can be checked.
        TestSupport.waitUntil(() -> Unicorn.currentUserInfo != null);
        FloatWindowActivity w = window();
        tap(w, R.id.float_window_iv_logout);

        // Everything is checked right after the tap with no idling: session fields emptied, game
        // told, customer service user cleared, ball removed and window finishing.
        assertEquals("", FNUserinfo.getInstance().FnUid);
        assertEquals("", FNUserinfo.getInstance().Token);
        assertTrue(told[0]);
        assertNull(Unicorn.currentUserInfo);
        assertNull(game.get().findViewById(R.id.float_ball_root));
        assertTrue(w.isFinishing());
    }

    @Test
    public void deleteAccountAfterConfirmLogsOut() {
        // Deletion is hidden by default, so the host setting is turned on before the window is
        // built.
        meta("FN_FLOAT_WINDOW_DEL_ACCOUNT_CONTROL", "true");
        FloatWindowActivity w = window();
        tap(w, R.id.float_window_iv_del_account);
        // The dialog's button with this id carries the delete label, so it is the one pressed to
        // confirm.
        TextView delete = ShadowDialog.getLatestDialog().findViewById(R.id.privacy_tips_btn_no);
        assertEquals("删除账号", delete.getText().toString());
        delete.performClick();
        waitToast("删除账号成功！");
        // Lets the logout that follows deletion finish before the checks.
        idle(1000);
        assertEquals("", FNUserinfo.getInstance().FnUid);
        assertTrue(w.isFinishing());
        assertNull(game.get().findViewById(R.id.float_ball_root));
        // The deleted account can no longer log in.
        assertNotEquals(0, login(USER, PWD));
    }

    @Test
    public void serverRefusalsToastAndKeepTheSession() {
        meta("FN_FLOAT_WINDOW_DEL_ACCOUNT_CONTROL", "true");
        String uid = FNUserinfo.getInstance().FnUid;
        // An expired token makes the server refuse requests that need the session, while the uid
        // stays as it was.
        FNUserinfo.getInstance().Token = "expired";
        FloatWindowActivity w = window();
        tap(w, R.id.float_window_iv_del_account);
        ShadowDialog.getLatestDialog().findViewById(R.id.privacy_tips_btn_no).performClick();
        waitToast("删除失败，请稍后重试");
        idle(1000);
        // Bind phone first queries the player's info, which is also refused, so no page opens.
        tap(w, R.id.float_window_cl_bind_phone);
        waitToast("用户信息查询失败");
        // The session and window are kept, and a fresh login with the same password still
        // succeeds.
        assertEquals(uid, FNUserinfo.getInstance().FnUid);
        assertFalse(w.isFinishing());
        assertEquals(0, login(USER, PWD));
    }
}
