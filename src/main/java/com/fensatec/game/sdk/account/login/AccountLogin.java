/*
 * Account-and-password login channel, kept as a single shared instance. Login first looks for a
 * saved account name and password in SharedPreUtil. If both are present, it registers the notifier
 * on FNLoginManager.loginView and opens AccountTabActivity on the auto_login route with login_type
 * 11. Otherwise it opens the account_login form. clearCache deletes those two keys, so the next
 * Login shows the form, and Bind always reports failure.
 */
package com.fensatec.game.sdk.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.login.FNLoginManager;
import com.fensatec.login.IFNChannelLogin;
import com.fensatec.notifier.FNLoginNotifier;

public class AccountLogin implements IFNChannelLogin{
    private static final String TAG = "AccountLogin";

    private static class SingletonHolder {
        /**
         * The holder class creates the instance once, when getInstance first touches it.
         */
        private static final AccountLogin INSTANCE = new AccountLogin();
    }
    public static AccountLogin getInstance(){
        return AccountLogin.SingletonHolder.INSTANCE;
    }
    private AccountLogin(){}

    @Override
    public void Login(FNLoginNotifier loginNotifier) {
        FNLog.d(TAG, "Login");
        boolean isAutoLogin = checkAutoLogin(FNContext.getInstance().getGameActivity(), loginNotifier);
        // When auto-login has already started an activity, returning here avoids opening a second
        // login page.
        if(isAutoLogin){
            return;
        }

        // On this path the notifier is not handed to loginView.
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), AccountTabActivity.class);
        intent.putExtra("router_page", "account_login");
        FNContext.getInstance().getGameActivity().startActivity(intent);
    }

    private boolean checkAutoLogin(final Activity activity, FNLoginNotifier loginNotifier) {
        FNLog.d(TAG, "checkAutoLogin >> activity:"+activity+" loginNotifier:"+loginNotifier);
        String lastLoginAccountName = SharedPreUtil.getString(activity, "loginAccountName", "");
        String lastLoginAccountPwd = SharedPreUtil.getString(activity, "loginAccountPwd", "");
        // Both values must be non-empty; if either is missing, the user falls back to the manual
        // form.
        if(TextUtils.isEmpty(lastLoginAccountName) ||
                TextUtils.isEmpty(lastLoginAccountPwd)){
            FNLog.w(TAG, "checkAutoLogin >> lastLoginAccountName || lastLoginAccountPwd isEmpty");
            return false;
        }

        // The notifier is registered before the activity starts, so the auto_login page has
        // somewhere to report its result.
        FNLoginManager.loginView.setLoginCallback(loginNotifier);
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), AccountTabActivity.class);
        intent.putExtra("router_page", "auto_login");
        Bundle bundle = new Bundle();
        //login_type 11:自动登录
        bundle.putInt("login_type", 11);
        intent.putExtras(bundle);
        FNContext.getInstance().getGameActivity().startActivity(intent);
        return true;
    }

    @Override
    public void Bind(FNLoginNotifier loginNotifier) {
        FNLog.d(TAG, "not_support_bind");
        if (loginNotifier != null){
            // The failure code is the fixed string "-100", and a null notifier is skipped
            // silently.
            loginNotifier.onFailed("-100", "not_support_bind");
        }
    }

    @Override
    public void clearCache() {
        //清除缓存的账号和密码
        Context context = FNContext.getInstance().getApplicationContext();
        SharedPreUtil.removeKey(context, "loginAccountName");
        SharedPreUtil.removeKey(context, "loginAccountPwd");
    }

    @Override
    public IFNChannelLogin getNewInstance() {
        // Returns the shared singleton rather than a fresh object.
        return this;
    }
}
