/*
 * Singleton login entry point for the game. startLoginFragment either opens AccountTabActivity on
 * its default page or, when a login type is preset, runs that type directly through
 * FNLoginManager. The notifier stored by setLoginCallback receives the success results passed to
 * onLoginSuccessCallback, as AccountTabActivity does after one-key login.
 */
package com.fensatec.game.sdk.account;

import android.content.Intent;

import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.login.FNLoginManager;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.protocol.IFNView;
import com.fensatec.util.FNUtils;

public class FNLoginViewEntrance implements IFNView<FNLoginNotifier> {
    private static final String TAG = FNLoginViewEntrance.class.getSimpleName();

    private FNLoginViewEntrance() {
    }

    public static FNLoginViewEntrance getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialisation guarantees only one is made.
     */
    private static class SingletonHolder {
        private static final FNLoginViewEntrance INSTANCE = new FNLoginViewEntrance();
    }

    private FNLoginNotifier mLoginNotifier = null;

    @Override
    public void setLoginCallback(FNLoginNotifier notifier) {
        this.mLoginNotifier = notifier;
    }

    /**
     * The result is dropped without any call when no notifier has been set.
     */
    public void onLoginSuccessCallback(FNLoginUserinfo loginUserinfo) {
        if (null == mLoginNotifier) {
            return;
        }

        mLoginNotifier.onSuccess(loginUserinfo);
    }

    /**
     * 登录账号
     */
    @Override
    public void startLoginFragment() {
        FNLog.d(TAG, "startLoginFragment >>");

        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), AccountTabActivity.class);
        // loginType 0 means no preset method; any other value goes straight to LoginMission
        // without opening the account UI.
        int loginType = FNUtils.getLoginType();
        // 0: 未指定登录方式, 打开默认登录页
        if(loginType == 0){
            intent.putExtra(AccountTabActivity.ROUTER_PAGE, AccountTabActivity.PAGE_DEFAULT);
            FNContext.getInstance().getGameActivity().startActivity(intent);
        } else {
            FNLoginManager.getInstance().LoginMission(loginType);
        }
    }

    /**
     * 绑定账号
     */
    @Override
    public void startBindFragment(boolean isRebind) {

    }

    /**
     * 账号切换
     */
    @Override
    public void startSwitchFragment() {

    }

    @Override
    public void ShowView(FNLoginNotifier notifier) {

    }

    @Override
    public void HideView() {

    }
}
