/*
 * Hosts the SDK's account screens in one full-screen activity and picks which to show from the
 * router_page extra of the launching intent. readIntent runs from both onCreate and onNewIntent;
 * it maps the page name to a fragment and swaps it into the frame layout with all intent extras as
 * arguments. For the one-key page it starts the ShanYan login on channel 19 instead. An empty or
 * unknown page, and the one-key page, leave no fragment, so the activity finishes. Back presses
 * are swallowed, and activity results and top-resumed changes are forwarded to SDK-wide managers.
 */
package com.fensatec.game.sdk.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.runtime.ScreenAdapter;
import com.fensatec.conf.GameConf;
import com.fensatec.game.sdk.account.fragment.AccountBaseFragment;
import com.fensatec.game.sdk.account.fragment.AccountBindFragment;
import com.fensatec.game.sdk.account.fragment.AccountLoginFragment;
import com.fensatec.game.sdk.account.fragment.AccountPwdFragment;
import com.fensatec.game.sdk.account.fragment.AccountReBindFragment;
import com.fensatec.game.sdk.account.fragment.AccountRegFragment;
import com.fensatec.game.sdk.account.fragment.AccountRetrieveFragment;
import com.fensatec.game.sdk.account.fragment.AutoLoginFragment;
import com.fensatec.game.sdk.account.fragment.PhoneLoginFragment;
import com.fensatec.game.sdk.china.R;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.fensatec.login.FNLoginManager;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.protocol.IFNActivity;
import com.fensatec.ui.FNActivityManager;
import com.fensatec.ui.FNActivityResultManager;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;

/**
 * 帐号登录绑定注册页面容器
 */
public class AccountTabActivity extends FragmentActivity implements IFNActivity {

    private static final String TAG = AccountTabActivity.class.getSimpleName();
    /**
     * Intent extra key whose value is one of the PAGE_ constants below and selects the screen to
     * show.
     */
    public static final String ROUTER_PAGE = "router_page";

    /**
     * Not a screen itself: readIntent resolves it to one-key, phone or account login from the
     * login methods available.
     */
    public static final String PAGE_DEFAULT = "default";
    public static final String PAGE_AUTO_LOGIN = "auto_login";
    public static final String PAGE_ONEKEY_LOGIN = "onekey_login";
    public static final String PAGE_PHONE_LOGIN = "phone_login";
    public static final String PAGE_ACCOUNT_LOGIN = "account_login";
    public static final String PAGE_ACCOUNT_RETRIEVE = "account_retrieve";
    public static final String PAGE_ACCOUNT_REBIND = "account_rebind";
    public static final String PAGE_ACCOUNT_PWD = "account_pwd";
    public static final String PAGE_ACCOUNT_REG = "account_reg";
    public static final String PAGE_ACCOUNT_BIND = "account_bind";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenAdapter.setFullScreen(this);
        setContentView(R.layout.fn_china_act_account_tab);
        // Hands this activity to FNActivityManager as the IFNActivity handler; getActivity below
        // returns this instance.
        FNActivityManager.getInstance().setActivityHandler(this);
        readIntent(getIntent());
    }

    /**
     * Called from onCreate and from onNewIntent, so a reused instance re-routes to the page named
     * by the newest intent, and an intent without a page closes even a screen already showing.
     */
    private void readIntent(Intent intent) {
        String routerPage = intent.getStringExtra(ROUTER_PAGE);
        if(TextUtils.isEmpty(routerPage)){
            finish();
            return;
        }

        AccountBaseFragment targetFragment = null;
        // Every extra, router_page included, is logged here and later passed on as the fragment's
        // arguments.
        Bundle bundle = intent.getExtras();
        if(bundle != null){
            for(String key : bundle.keySet()){
                FNLog.d(TAG, "onCreate >> arguments key:" + key);
            }
        }
        if(PAGE_DEFAULT.equals(routerPage)){
            // 19: 闪验一键登录渠道, 4: 手机号登录
            boolean hasTelLoginMethod = FNUtils.getLoginMethodList().contains("TEL");
            boolean hasShanYanChannel = FNLoginManager.getLoginChannelMap().get(19) != null;
            // A non-empty game login-type list overrides the method list: TEL becomes whether type
            // 4 is listed, and one-key also needs type 4. Example: [1, 4] with channel 19
            // registered gives one-key login; [1] gives account login even if TEL is in the method
            // list.
            if(GameConf.loginTypeList != null && !GameConf.loginTypeList.isEmpty()){
                hasTelLoginMethod = GameConf.loginTypeList.contains(4);
                hasShanYanChannel = hasShanYanChannel && hasTelLoginMethod;
            }
            if(hasTelLoginMethod && hasShanYanChannel){
                routerPage = PAGE_ONEKEY_LOGIN;
            } else if(hasTelLoginMethod){
                routerPage = PAGE_PHONE_LOGIN;
            } else {
                routerPage = PAGE_ACCOUNT_LOGIN;
            }
        }

        switch (routerPage) {
            case PAGE_AUTO_LOGIN:
                targetFragment = new AutoLoginFragment();
                break;
            // No fragment is created: the ShanYan flow runs on its own, targetFragment stays null,
            // and this activity finishes below.
            case PAGE_ONEKEY_LOGIN:
                openShanYanAuthActivity();
                break;
            case PAGE_PHONE_LOGIN:
                targetFragment = new PhoneLoginFragment();
                break;
            case PAGE_ACCOUNT_LOGIN:
                targetFragment = new AccountLoginFragment();
                break;
            case PAGE_ACCOUNT_RETRIEVE:
                targetFragment = new AccountRetrieveFragment();
                break;
            case PAGE_ACCOUNT_REBIND:
                targetFragment = new AccountReBindFragment();
                break;
            case PAGE_ACCOUNT_PWD:
                targetFragment = new AccountPwdFragment();
                break;
            case PAGE_ACCOUNT_REG:
                targetFragment = new AccountRegFragment();
                break;
            case PAGE_ACCOUNT_BIND:
                targetFragment = new AccountBindFragment();
                break;
            default:
                break;
        }
        // Reached for PAGE_ONEKEY_LOGIN and for any unrecognised page name.
        if(targetFragment == null){
            finish();
            return;
        }
        targetFragment.setArguments(bundle);
        // Not added to the back stack, so each route replaces the previous screen outright.
        replaceFragment(targetFragment, false);
    }

    private void replaceFragment(final Fragment toFragment, boolean addToBack) {
        if(toFragment == null){
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The fragment's simple class name serves as its tag and, when requested, its back-stack
        // name.
        transaction.replace(R.id.account_tab_frame_layout, toFragment, toFragment.getClass().getSimpleName());
        if (addToBack) {
            transaction.addToBackStack(toFragment.getClass().getSimpleName());
        }
        // commitAllowingStateLoss lets the swap go ahead after state has been saved, such as when
        // a new intent arrives while stopped, at the price that the change may be missing after a
        // state restore.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Left empty so the system back key cannot dismiss the account flow.
     */
    @Override
    public void onBackPressed() {
        //不做任何处理
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult:"+requestCode+","+resultCode);
        // Every result, after the framework's own handling, is also passed to
        // FNActivityResultManager.
        FNActivityResultManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        super.onTopResumedActivityChanged(isTopResumedActivity);
        FNLifecycleBroadcast.getInstance().onTopResumedActivityChanged(isTopResumedActivity, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        FNLog.i(TAG, "onNewIntent >> intent:" + intent.getData());
        super.onNewIntent(intent);
        readIntent(intent);
    }

    /**
     * Starts login on channel 19. On success the current user's login info goes to
     * FNLoginViewEntrance's stored notifier; on cancel or failure a fresh intent, launched from
     * the game activity, opens this activity on the phone-login page.
     */
    private void openShanYanAuthActivity(){
        FNLog.i(TAG, "openShanYanAuthActivity");
        FNLoginManager.getInstance().Login(19, new FNLoginNotifier() {
            @Override
            public void onSuccess(FNLoginUserinfo loginUserinfo) {
                FNLog.i(TAG, "LoginTypeShanYan >> onSuccess loginUserinfo:" + loginUserinfo);
                FNLoginViewEntrance.getInstance().onLoginSuccessCallback(FNUserinfo.getInstance().getLoginUserInfo());
            }

            @Override
            public void onCancel() {
                FNLog.w(TAG, "LoginTypeShanYan >> onCancel");
                Intent accountIntent = new Intent(FNContext.getInstance().getGameActivity(), AccountTabActivity.class);
                accountIntent.putExtra(ROUTER_PAGE, PAGE_PHONE_LOGIN);
                FNContext.getInstance().getGameActivity().startActivity(accountIntent);
            }

            @Override
            public void onFailed(String code, String msg) {
                FNLog.e(TAG, "LoginTypeShanYan >> onFailed code:" + code + ", message:" + msg);
                Intent accountIntent = new Intent(FNContext.getInstance().getGameActivity(), AccountTabActivity.class);
                accountIntent.putExtra(ROUTER_PAGE, PAGE_PHONE_LOGIN);
                FNContext.getInstance().getGameActivity().startActivity(accountIntent);
            }
        });
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
