/*
 * Drives the account login pages through their views against the stub server, using the page, tap,
 * type and wait helpers of LoginTestBase. Login is blocked until the terms box is ticked. Saved
 * accounts fill the fields and can be deleted from a popup. Registration passes through the tips
 * page, and a forgotten password is reset with a phone code before the new one logs in. A finished
 * login shows in the game's status line and in the saved preferences.
 */
package com.fensatec.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;

import com.fensatec.callback.IMissionCallback;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.game.sdk.account.fragment.AccountLoginFragment;
import com.fensatec.game.sdk.account.fragment.AccountTipsFragment;
import com.fensatec.game.sdk.account.help.AccountHelp;
import com.fensatec.game.sdk.china.R;
import com.fensatec.missions.FNMissions;
import com.fensatec.user.FNUserinfo;
import com.fensatec.user.UserInfoHelp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * Account login with the terms and the saved accounts, registration with the
 * tips page, and retrieving a forgotten password.
 */
public class AccountLoginTest extends LoginTestBase {
    /** The game's login page, switched to account login. */
    AccountTabActivity accountPage() {
        AccountTabActivity tab = startGame();
        // The game starts on phone login, and this tap switches to account login.
        tap(tab, R.id.phone_login_tv_account_login);
        assertTrue(page(tab) instanceof AccountLoginFragment);
        return tab;
    }

    void accountLogin(AccountTabActivity tab, String name, String pwd) {
        type(tab, R.id.account_login_et_account_name, name);
        type(tab, R.id.account_login_et_account_pwd, pwd);
        tap(tab, R.id.account_login_btn_login);
    }

    @Test
    public void loginNeedsTermsRejectsWrongPasswordThenTellsTheGame() {
        server.addAccount("amy", "pass11");
        AccountTabActivity tab = accountPage();
        accountLogin(tab, "amy", "bad");
        // With the terms box unticked, the page stops the login before any request goes out.
        assertEquals("请先阅读用户协议和隐私政策，并将其选中", toast());
        assertTrue(server.requests("/app/v1/login").isEmpty());

        tap(tab, R.id.account_login_cb_protocol);
        accountLogin(tab, "amy", "bad");
        // The wrong password is refused by the server, and its toast arrives asynchronously.
        waitFor(() -> "密码错误".equals(toast()));
        accountLogin(tab, "amy", "pass11");
        // A successful login closes the page.
        waitFor(tab::isFinishing);

        assertEquals("登录成功 " + FNUserinfo.getInstance().FnUid, status());
        // The name is remembered, and the password is saved in the first entry of the account
        // list.
        assertEquals("amy", pref("loginAccountName"));
        assertEquals("pass11", UserInfoHelp.getInstance().getAccountLoginInfoList().get(0).accountPwd);
    }

    @Test
    public void passwordShowsAndHidesAndSavedAccountsFillAndDelete() {
        UserInfoHelp.getInstance().addAccountLoginInfo("bob", "pw2", 1);
        UserInfoHelp.getInstance().addAccountLoginInfo("amy", "pw1", 2);
        AccountTabActivity tab = accountPage();
        EditText pwd = tab.findViewById(R.id.account_login_et_account_pwd);
        // The first tap shows the password as plain text, and the second hides it again.
        tap(tab, R.id.account_login_iv_account_pwd_hide);
        assertEquals(InputType.TYPE_CLASS_TEXT, pwd.getInputType());
        tap(tab, R.id.account_login_iv_account_pwd_hide);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType());

        tap(tab, R.id.account_login_iv_account_drop);
        ListPopupWindow list = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        // Position 1 is bob, since amy is listed first; picking a row fills both fields and closes
        // the popup.
        list.getListView().performItemClick(null, 1, 1);
        assertEquals("bob", text(tab, R.id.account_login_et_account_name));
        assertEquals("pw2", pwd.getText().toString());
        assertFalse(list.isShowing());

        tap(tab, R.id.account_login_iv_account_drop);
        // Deleting row 0 removes amy and leaves bob; the popup stays open while accounts remain
        // and closes when the last one is gone.
        deleteRow(list);
        assertEquals("bob", UserInfoHelp.getInstance().getAccountLoginInfoList().get(0).accountName);
        assertTrue(list.isShowing());
        deleteRow(list);
        assertTrue(UserInfoHelp.getInstance().getAccountLoginInfoList().isEmpty());
        assertFalse(list.isShowing());
    }

    static void deleteRow(ListPopupWindow list) {
        // Builds row 0 from the adapter and clicks its delete icon.
        View row = list.getListView().getAdapter().getView(0, null, list.getListView());
        row.findViewById(R.id.item_account_delete).performClick();
    }

    @Test
    public void registrationShowsTipsThenEntersTheGame() {
        AccountTabActivity tab = startGame();
        tap(tab, R.id.phone_login_tv_account_reg);
        type(tab, R.id.account_reg_et_account_name, "newbie");
        type(tab, R.id.account_reg_et_account_pwd, "abc123");
        type(tab, R.id.account_reg_et_confirm_pwd, "abc123");
        tap(tab, R.id.account_reg_cb_protocol);
        tap(tab, R.id.account_reg_btn_reg);
        // Registration completes asynchronously, then shows the tips page with the new name and
        // password.
        waitFor(() -> page(tab) instanceof AccountTipsFragment);
        assertEquals("newbie", text(tab, R.id.account_tips_tv_account_name));
        assertEquals("abc123", text(tab, R.id.account_tips_tv_account_pwd));
        // Entering from the tips page completes the login with no separate login step.
        tap(tab, R.id.account_tips_btn_enter);

        assertTrue(tab.isFinishing());
        assertEquals("登录成功 " + FNUserinfo.getInstance().FnUid, status());
        assertEquals("newbie", pref("loginAccountName"));
    }

    @Test
    public void retrievedPasswordLogsInAndTheOldOneFails() throws Exception {
        // An account with a bound phone: logged in, code sent, phone bound.
        server.addAccount("amy", "old111");
        // Logs in through the core, not the pages, so the phone can be bound; a non-empty uid
        // means the login finished.
        FNMissions.addLoginMission(11, Map.of("userid", "amy", "code", "old111"), (ret, msg) -> { });
        waitFor(() -> !FNUserinfo.getInstance().FnUid.isEmpty());
        FNMissions.getVerifyCodeMission(new JSONObject().put("tel", TEL), (ret, msg) -> { });
        waitFor(() -> server.smsCode(TEL) != null);
        boolean[] bound = {false};
        AccountHelp.requestBindTel(server.smsCode(TEL), new IMissionCallback() {
            @Override
            public void onSuccess(String content, JSONObject jsonObj) {
                bound[0] = true;
            }

            @Override
            public void onFail(int resultCode, String reason) {
            }
        });
        waitFor(() -> bound[0]);
        // Clearing the user makes the retrieval run logged out.
        FNUserinfo.getInstance().clear();

        AccountTabActivity tab = accountPage();
        tap(tab, R.id.account_login_tv_account_retrieve);
        type(tab, R.id.account_retrieve_et_account_name, "amy");
        tap(tab, R.id.account_retrieve_btn_next);
        // The account's bound phone is shown masked.
        waitFor(() -> text(tab, R.id.account_retrieve_tv_masked_tel).contains("138****1111"));
        type(tab, R.id.account_retrieve_et_phone_num, TEL);
        tap(tab, R.id.account_retrieve_tv_send_phone_code);
        // The second send_code request is the one made here; waiting for it comes before the code
        // is read.
        waitFor(() -> server.requests("/app/v1/send_code").size() == 2);
        type(tab, R.id.account_retrieve_et_phone_code, server.smsCode(TEL));
        tap(tab, R.id.account_retrieve_btn_next);
        // A correct code reveals the new-password step.
        waitFor(() -> tab.findViewById(R.id.account_retrieve_ll_step_pwd).getVisibility() == View.VISIBLE);
        type(tab, R.id.account_retrieve_et_new_pwd, "new222");
        type(tab, R.id.account_retrieve_et_confirm_pwd, "new222");
        tap(tab, R.id.account_retrieve_btn_next);
        // Saving the new password returns to account login.
        waitFor(() -> page(tab) instanceof AccountLoginFragment);

        // The terms box is ticked again on the new login page; then the old password is refused
        // and the new one logs in.
        tap(tab, R.id.account_login_cb_protocol);
        accountLogin(tab, "amy", "old111");
        waitFor(() -> "密码错误".equals(toast()));
        accountLogin(tab, "amy", "new222");
        waitFor(tab::isFinishing);
        assertEquals("登录成功 " + FNUserinfo.getInstance().FnUid, status());
    }
}
