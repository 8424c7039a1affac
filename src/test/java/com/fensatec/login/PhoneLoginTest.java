/*
 * Checks phone and account logins against the server, along with what is remembered in
 * SharedPreUtil under loginTel, loginTelToken, loginAccountName and loginAccountPwd. A successful
 * login saves these keys. A later start or LoginMission then shows AutoLoginFragment, which logs
 * in from them without input. server.requests tells the tests which requests reached the server
 * and with what fields. A prefix on port 1 stands for no answer at all, which is handled
 * differently from a refusal.
 */
package com.fensatec.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.game.sdk.account.fragment.AccountLoginFragment;
import com.fensatec.game.sdk.account.fragment.AutoLoginFragment;
import com.fensatec.game.sdk.account.fragment.PhoneLoginFragment;
import com.fensatec.game.sdk.china.R;
import com.fensatec.user.FNUserinfo;

import org.junit.Test;

/**
 * Phone login and its input checks; the remembered phone token or account logs in
 * through the auto-login page, and a refusal forgets it and opens the login page, as does a failed
 * account query, which keeps it.
 */
public class PhoneLoginTest extends LoginTestBase {
    @Test
    public void codeLoginTellsTheGameAndTheNextStartUsesTheToken() {
        // With FN_AUTO_LOGIN set, the second start tries the saved token.
        metaData("FN_AUTO_LOGIN", "true");
        phoneLogin(startGame(), TEL);
        // The game's status is updated after the page finishes, so the test waits for it.
        waitFor(() -> status().startsWith("登录成功"));
        String uid = FNUserinfo.getInstance().FnUid;
        assertEquals("登录成功 " + uid, status());
        assertEquals(TEL, pref("loginTel"));
        assertFalse(pref("loginTelToken").isEmpty());

        // Clearing the user first means the uid seen after the next start can only come from the
        // token login.
        FNUserinfo.getInstance().clear();
        AccountTabActivity tab = startGame();
        assertTrue(page(tab) instanceof AutoLoginFragment);
        waitFor(tab::isFinishing);
        assertEquals("登录成功 " + uid, status());
        // Index 1 is the second login request, the token login. Its refresh_token must equal the
        // saved token.
        assertEquals(pref("loginTelToken"), server.requests("/app/v1/login").get(1).get("refresh_token"));
    }

    @Test
    public void badNumberShortCodeAndWrongCodeFail() {
        AccountTabActivity tab = startGame();
        // A ten-digit number is refused on the device, so no send_code request is made.
        type(tab, R.id.phone_login_et_phone_num, "1380000111");
        tap(tab, R.id.phone_login_tv_send_phone_code);
        assertEquals("手机号格式不正确", toast());
        assertTrue(server.requests("/app/v1/send_code").isEmpty());

        type(tab, R.id.phone_login_et_phone_num, TEL);
        // A five-digit code is refused on the device, with no login request.
        type(tab, R.id.phone_login_et_phone_code, "12345");
        tap(tab, R.id.phone_login_cb_protocol);
        tap(tab, R.id.phone_login_btn_login);
        assertEquals("验证码不正确", toast());
        assertTrue(server.requests("/app/v1/login").isEmpty());

        // Six digits pass the local check. The server refuses this code, so the page stays open
        // and the status stays unchanged.
        type(tab, R.id.phone_login_et_phone_code, "123456");
        tap(tab, R.id.phone_login_btn_login);
        waitFor(() -> "验证码错误".equals(toast()));
        assertFalse(tab.isFinishing());
        assertEquals("游戏已启动", status());
    }

    @Test
    public void savedAccountLogsInAndRefusedAccountOrTokenIsForgotten() {
        // The saved name and password match the account added on the server.
        server.addAccount("amy", "pass11");
        SharedPreUtil.putString(null, "loginAccountName", "amy");
        SharedPreUtil.putString(null, "loginAccountPwd", "pass11");
        startGame();
        // Type 11 is the account login type, the same value the server's list uses in
        // LoginRoutingTest.
        FNLoginManager.getInstance().LoginMission(11);
        AccountTabActivity tab = next();
        assertTrue(page(tab) instanceof AutoLoginFragment);
        waitFor(tab::isFinishing);
        assertEquals("登录成功 " + FNUserinfo.getInstance().FnUid, status());

        // The server refuses the changed password. The account page opens, and both keys are
        // empty, so their joined value is "".
        SharedPreUtil.putString(null, "loginAccountPwd", "changed");
        FNLoginManager.getInstance().LoginMission(11);
        AccountTabActivity again = next();
        waitFor(() -> page(again) instanceof AccountLoginFragment);
        assertEquals("", pref("loginAccountName") + pref("loginAccountPwd"));

        SharedPreUtil.putString(null, "loginTel", TEL);
        SharedPreUtil.putString(null, "loginTelToken", "stale");
        // Type 4 with a token the server refuses opens the phone page and clears the saved token.
        FNLoginManager.getInstance().LoginMission(4);
        AccountTabActivity phone = next();
        waitFor(() -> page(phone) instanceof PhoneLoginFragment);
        assertEquals("", pref("loginTelToken"));

        // No server answers the account query: the login page opens and the saved login stays.
        metaData("FN_CGI_PREFIX", "http://127.0.0.1:1/sdk");
        SharedPreUtil.putString(null, "loginTelToken", "kept");
        FNLoginManager.getInstance().LoginMission(4);
        AccountTabActivity offline = next();
        waitFor(() -> page(offline) instanceof PhoneLoginFragment);
        assertEquals("kept", pref("loginTelToken"));
        // The same offline case, this time for a saved account, ends on the account page.
        SharedPreUtil.putString(null, "loginAccountName", "amy");
        SharedPreUtil.putString(null, "loginAccountPwd", "pass11");
        FNLoginManager.getInstance().LoginMission(11);
        AccountTabActivity offlineAccount = next();
        waitFor(() -> page(offlineAccount) instanceof AccountLoginFragment);
    }
}
