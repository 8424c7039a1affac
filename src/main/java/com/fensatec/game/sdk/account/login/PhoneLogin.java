/*
 * Phone-number login channel with a three-step order of attempts. First, a saved phone number and
 * token in SharedPreUtil trigger the auto_login route with login_type 4. Second, if login channel
 * 19 is registered, login is delegated to FNLoginManager. Its success goes to FNLoginViewEntrance,
 * while cancel or failure falls back to the phone_login page. Third, the phone_login page opens
 * directly. The caller's notifier is registered only on the auto-login path. Bind and clearCache
 * only log.
 */
package com.fensatec.game.sdk.account.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.game.sdk.account.FNLoginViewEntrance;
import com.fensatec.login.FNLoginManager;
import com.fensatec.login.IFNChannelLogin;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.user.FNUserinfo;

public class PhoneLogin implements IFNChannelLogin{
    private static final String TAG = "PhoneLogin";
    private static class SingletonHolder{
        private static final PhoneLogin INSTANCE = new PhoneLogin();
    }
    public static PhoneLogin getInstance(){
        return SingletonHolder.INSTANCE;
    }
    private PhoneLogin(){}

    @Override
    public void Login(final FNLoginNotifier loginNotifier) {
        FNLog.d(TAG, "Login ShowView");
        // If auto-login started, returning here keeps channel 19 and the phone page from also
        // opening.
        boolean isAutoLogin = checkAutoLogin(FNContext.getInstance().getGameActivity(), loginNotifier);
        if(isAutoLogin){
            return;
        }

        //闪验登录渠道可用时优先使用
        if(FNLoginManager.getLoginChannelMap().get(19) != null){
            FNLoginManager.getInstance().Login(19, new FNLoginNotifier() {
                @Override
                public void onSuccess(FNLoginUserinfo loginUserinfo) {
                    FNLog.i(TAG, "ShanYan Login >> onSuccess loginUserinfo:"+loginUserinfo);
                    // The loginUserinfo argument is only logged; the value passed on is read from
                    // the FNUserinfo singleton.
                    FNLoginViewEntrance.getInstance().onLoginSuccessCallback(FNUserinfo.getInstance().getLoginUserInfo());
                }

                @Override
                public void onCancel() {
                    FNLog.w(TAG, "ShanYan Login >> onCancel");
                    //取消，直接启动手机号登录页面
                    Intent intent = new Intent(FNContext.getInstance().getGameActivity(), AccountTabActivity.class);
                    intent.putExtra("router_page", "phone_login");
                    FNContext.getInstance().getGameActivity().startActivity(intent);
                }

                @Override
                public void onFailed(String failedCode, String failedInfo) {
                    FNLog.e(TAG, "ShanYan Login >> onFailed code:"+failedCode+", message:"+failedInfo);
                    //登录失败，直接启动页面
                    Intent intent = new Intent(FNContext.getInstance().getGameActivity(), AccountTabActivity.class);
                    intent.putExtra("router_page", "phone_login");
                    FNContext.getInstance().getGameActivity().startActivity(intent);
                }
            });
        } else {
            Intent intent = new Intent(FNContext.getInstance().getGameActivity(), AccountTabActivity.class);
            intent.putExtra("router_page", "phone_login");
            FNContext.getInstance().getGameActivity().startActivity(intent);
        }
    }

    private boolean checkAutoLogin(final Activity activity, FNLoginNotifier loginNotifier) {
        String lastLoginTel = SharedPreUtil.getString(activity, "loginTel", "");
        String refreshToken = SharedPreUtil.getString(activity, "loginTelToken", "");
        // Auto-login needs both the number and the token; an empty value in either one leads to
        // the other options.
        if(TextUtils.isEmpty(lastLoginTel) ||
                TextUtils.isEmpty(refreshToken)){
            FNLog.w(TAG, "checkAutoLogin >> lastLoginTel || refreshToken isEmpty");
            return false;
        }

        // The notifier must be registered before the activity starts, because only the auto_login
        // page reports back to it.
        FNLoginManager.loginView.setLoginCallback(loginNotifier);
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), AccountTabActivity.class);
        intent.putExtra("router_page", "auto_login");
        Bundle bundle = new Bundle();
        //login_type 4:手机号
        bundle.putInt("login_type", 4);
        intent.putExtras(bundle);
        FNContext.getInstance().getGameActivity().startActivity(intent);
        return true;
    }

    @Override
    public void Bind(FNLoginNotifier loginNotifier) {
        // The notifier is never called here, so a caller waiting on Bind gets no result.
        FNLog.d(TAG, "Bind >> loginNotifier:"+loginNotifier);
    }

    @Override
    public void clearCache() {
        // loginTel and loginTelToken are left in place, so auto-login still runs on the next
        // Login.
        FNLog.d(TAG, "clearCache >>");
    }

    @Override
    public IFNChannelLogin getNewInstance() {
        return this;
    }
}
