/*
 * Tries to log in again with credentials saved from an earlier session, and falls back to a manual
 * login page when that is not possible. onViewCreated picks a path from the "login_type" argument.
 * Each path checks its saved values and then calls requestAccount, whose success callback starts
 * the login mission and whose failure opens the login page. A rejected login mission also deletes
 * the saved values it used, so the next run goes straight to manual login. On success,
 * onLoginSuccess closes the activity and reports the user after a delay.
 */
package com.fensatec.game.sdk.account.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensatec.FNContext;
import com.fensatec.IFNCallBackHandler;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.game.sdk.china.R;
import com.fensatec.login.FNLoginManager;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNMissions;
import com.fensatec.missions.FNRequestFinishedListener;
import com.fensatec.report.ReportHelper;
import com.fensatec.user.FNUserinfo;

import java.util.HashMap;
import java.util.Map;

public class AutoLoginFragment extends AccountBaseFragment {
    private static final String TAG = "AutoLoginFragment";

    // region fragment life cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fn_china_fragment_auto_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }

        // getInt gives 0 when the key is missing, and then the page stays blank and nothing else
        // happens.
        int loginType = arguments.getInt("login_type");
        if (loginType == 0) {
            return;
        }

        TextView tvAccountName = view.findViewById(R.id.auto_login_account_name);
        // Shows the saved "fnUid", or the in-memory FnUid when nothing is stored under that key.
        tvAccountName.setText(SharedPreUtil.getString(view.getContext(), "fnUid", FNUserinfo.getInstance().FnUid));

        switch (loginType) {
            case 4:
                autoPhoneLogin();
                break;
            case 11:
                autoAccountLogin();
                break;
            // Any other non-zero type, such as 2, goes straight to PhoneLoginFragment without an
            // automatic attempt.
            default:
                replaceFragment(new PhoneLoginFragment(), false);
                break;
        }
    }
    // endregion

    private void autoPhoneLogin() {
        FNLog.d(TAG, "autoPhoneLogin >>");
        // Step 20 is reported with the type before the account query, and step 21 follows only
        // once that query succeeds.
        ReportHelper.getInstance().addStepEvent(20, 4);

        final String lastLoginTel = SharedPreUtil.getString(getContext(), "loginTel", "");
        final String refreshToken = SharedPreUtil.getString(getContext(), "loginTelToken", "");
        // "loginTel" is written by PhoneLoginFragment.phoneLogin, and login mission type 4 needs
        // it together with the token from "loginTelToken".
        if (TextUtils.isEmpty(lastLoginTel) || TextUtils.isEmpty(refreshToken)) {
            FNLog.w(TAG, "checkAutoLogin >> lastLoginTel || refreshToken isEmpty! lastLoginTel:" + lastLoginTel + " refreshToken isEmpty:" + TextUtils.isEmpty(refreshToken));
            replaceFragment(new PhoneLoginFragment(), false);
            return;
        }

        requestAccount(new IFNCallBackHandler() {
            @Override
            public void onSuccess(String result) {
                ReportHelper.getInstance().addStepEvent(21, 4);
                Map<String, String> params = new HashMap<>();
                params.put("tel", lastLoginTel);
                params.put("refresh_token", refreshToken);
                FNMissions.addLoginMission(4, params, new FNLoginHandler() {
                    @Override
                    public void onLoginResult(int ret, String msg) {
                        if (ret == 0) {
                            onLoginSuccess();
                            return;
                        }
                        // Removing the token makes the empty check above fail on the next run, so
                        // a rejected token is not tried again; the saved number is kept.
                        SharedPreUtil.removeKey(getContext(), "loginTelToken");
                        SharedPreUtil.removeKey(getContext(), "loginTelTokenExpired");
                        replaceFragment(new PhoneLoginFragment(), false);
                    }
                });
            }

            @Override
            public void onFail(String message) {
                replaceFragment(new PhoneLoginFragment(), false);
            }
        });
    }

    private void autoAccountLogin() {
        FNLog.d(TAG, "autoAccountLogin >>");
        ReportHelper.getInstance().addStepEvent(20, 11);

        // AccountTipsFragment.enterGame writes these keys, and only when both values are
        // non-empty.
        final String lastLoginAccountName = SharedPreUtil.getString(getContext(), "loginAccountName", "");
        final String lastLoginAccountPwd = SharedPreUtil.getString(getContext(), "loginAccountPwd", "");
        if (TextUtils.isEmpty(lastLoginAccountName) || TextUtils.isEmpty(lastLoginAccountPwd)) {
            FNLog.w(TAG, "checkAutoLogin >> lastLoginAccountName || lastLoginAccountPwd isEmpty");
            replaceFragment(new AccountLoginFragment(), false);
            return;
        }

        requestAccount(new IFNCallBackHandler() {
            @Override
            public void onSuccess(String result) {
                ReportHelper.getInstance().addStepEvent(21, 11);
                Map<String, String> params = new HashMap<>();
                params.put("userid", lastLoginAccountName);
                params.put("code", lastLoginAccountPwd);
                FNMissions.addLoginMission(11, params, new FNLoginHandler() {
                    @Override
                    public void onLoginResult(int ret, String msg) {
                        FNLog.d(TAG, "checkAutoLogin >> ret:" + ret + " msg:" + msg);
                        if (ret == 0) {
                            onLoginSuccess();
                            return;
                        }
                        // Both values are cleared so the next run goes straight to
                        // AccountLoginFragment instead of retrying credentials that were rejected.
                        SharedPreUtil.removeKey(getContext(), "loginAccountName");
                        SharedPreUtil.removeKey(getContext(), "loginAccountPwd");
                        replaceFragment(new AccountLoginFragment(), false);
                    }
                });
            }

            @Override
            public void onFail(String message) {
                replaceFragment(new AccountLoginFragment(), false);
            }
        });
    }

    private void requestAccount(final IFNCallBackHandler handler) {
        FNLog.d(TAG, "requestAccount >>");
        // Both automatic paths start their login mission only after this account query reports
        // success.
        FNMissions.addQueryAccountInfoMission(new FNRequestFinishedListener() {
            @Override
            public void onRequestFinished(boolean isSucceed) {
                FNLog.d(TAG, "LoginMission onRequestFinished suc:" + isSucceed);
                if (!isSucceed) {
                    FNLog.w(TAG, "FN-SDK 用户信息初始化失败");
                    // The login page opens instead, so the player is not left on this page.
                    handler.onFail("FN-SDK 用户信息初始化失败");
                    return;
                }
                // Success is posted to the UI thread handler, so the login mission and any later
                // fragment replacement start from there; the failure path calls onFail directly.
                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onSuccess("");
                    }
                });
            }
        });
    }

    private void onLoginSuccess() {
        FNLog.d(TAG, "onLoginSuccess >>");
        // After 1200 ms the activity is closed first and FNLoginManager is told second. The null
        // check covers the fragment having been detached by then.
        FNContext.getInstance().getUiThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().finish();
                }
                FNLoginManager.getInstance().onSuccess(FNUserinfo.getInstance().getLoginUserInfo());
            }
        }, 1200);
    }
}
