/*
 * Builds the phone-number login page: the user enters a number, requests a verification code and
 * logs in with the number and code, after ticking the protocol checkbox. updateLoginType decides
 * which other entries are shown, namely the account-login switch and the ivWeixin, ivShanYan and
 * ivTapTap icons, and wires each icon to its own login call. Views are looked up once in
 * onViewCreated and kept in fields, which the click handlers and request callbacks use later. A
 * successful login reports the user and closes the hosting activity, while failures leave the page
 * open with a toast.
 */
package com.fensatec.game.sdk.account.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fensatec.FNContext;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.res.DensityUtil;
import com.fensatec.conf.GameConf;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.game.sdk.account.FNLoginViewEntrance;
import com.fensatec.game.sdk.account.login.WeixinLogin;
import com.fensatec.game.sdk.china.R;
import com.fensatec.login.FNLoginManager;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNMissions;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.report.ReportHelper;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ToastUtil;
import com.fensatec.util.device_id.TelUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneLoginFragment extends AccountBaseFragment {
    private static final String TAG = "PhoneLoginFragment";
    private EditText etPhoneNum;
    private EditText etPhoneCode;
    /**
     * Made unclickable while a code request is pending, and made clickable again here only when
     * that request fails.
     */
    private TextView tvSendPhoneCode;
    private ImageView ivProtocol;
    /**
     * Unclickable from the moment a login request starts until it fails; on success the activity
     * is closed instead.
     */
    private Button btnPhoneLogin;

    // region fragment life cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fn_china_fragment_phone_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etPhoneNum = view.findViewById(R.id.phone_login_et_phone_num);
        View ivPhoneNumClean = view.findViewById(R.id.phone_login_iv_phone_num_clean);
        ivPhoneNumClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etPhoneNum.setText("");
            }
        });

        etPhoneCode = view.findViewById(R.id.phone_login_et_phone_code);
        tvSendPhoneCode = view.findViewById(R.id.phone_login_tv_send_phone_code);
        tvSendPhoneCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPhoneCode(etPhoneNum.getText().toString());
            }
        });

        TextView tvAgreement = view.findViewById(R.id.phone_login_tv_agreement);
        setClickableProtocolText(tvAgreement);
        ivProtocol = view.findViewById(R.id.phone_login_cb_protocol);
        ivProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the check mark: the new state is true exactly when it was unchecked
                // before the tap.
                setProtocolChecked(ivProtocol, isProtocolNotChecked(ivProtocol));
            }
        });
        // The initial check state comes from the shared FNContext.isCheckPrivacy flag.
        setProtocolChecked(ivProtocol, FNContext.isCheckPrivacy);

        btnPhoneLogin = view.findViewById(R.id.phone_login_btn_login);
        btnPhoneLogin.setOnClickListener(v -> {
            // The login stops here when isTermsNotAccepted reports the protocol as not accepted;
            // the account and register links below have no such check.
            if (isTermsNotAccepted(ivProtocol)) {
                return;
            }

            if (etPhoneNum == null) {
                return;
            }
            if (etPhoneCode == null) {
                return;
            }
            // Both inputs are trimmed, so " 123456 " counts as a six-character code.
            phoneLogin(etPhoneNum.getText().toString().trim(), etPhoneCode.getText().toString().trim());
        });

        View tvAccountLogin = view.findViewById(R.id.phone_login_tv_account_login);
        tvAccountLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new AccountLoginFragment(), false);
            }
        });

        View tvAccountReg = view.findViewById(R.id.phone_login_tv_account_reg);
        tvAccountReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new AccountRegFragment(), false);
            }
        });

        updateLoginType(view);
        // Reports step 20 with type 4 each time this view is created, the same event
        // autoPhoneLogin sends.
        ReportHelper.getInstance().addStepEvent(20, 4);
    }
    // endregion

    /**
     * 更新登录类型
     */
    private void updateLoginType(View view) {
        final List loginMethodList = FNUtils.getLoginMethodList();
        FNLog.d(TAG, "updateLoginType >> loginMethodList:" + loginMethodList);
        // The account, ivWeixin and ivTapTap entries start from the server's login method strings,
        // while isShanYanAuth depends only on whether channel 19 is registered in FNLoginManager.
        boolean isAccountLogin = loginMethodList.contains("PASSWORD");
        boolean isWeixin = loginMethodList.contains("WX");
        boolean isShanYanAuth = FNLoginManager.getLoginChannelMap().get(19) != null;
        boolean isTapTap = loginMethodList.contains("TAP");

        // A non-empty GameConf.loginTypeList overrides the account and ivWeixin flags outright,
        // but it can only switch ivTapTap off, since TAP must appear in both lists. For example,
        // methods ["PASSWORD", "TAP"] with loginTypeList [2] give account false, ivWeixin true and
        // ivTapTap false. isShanYanAuth is never changed here.
        if (GameConf.loginTypeList != null && !GameConf.loginTypeList.isEmpty()) {
            isAccountLogin = GameConf.loginTypeList.contains(11);
            isWeixin = GameConf.loginTypeList.contains(2);
            isTapTap = isTapTap && GameConf.loginTypeList.contains(16);
        }

        // 是否存在其他登录方式(微信、闪验、TapTap)
        final boolean hasAnyInOtherLogin = isWeixin || isShanYanAuth || isTapTap;

        LinearLayout ll_switch_type = view.findViewById(R.id.phone_login_ll_switch);
        LinearLayout ll_other_line = view.findViewById(R.id.phone_login_ll_other_line);
        LinearLayout ll_other_login = view.findViewById(R.id.phone_login_ll_other_login);
        ImageView ivWeixin = view.findViewById(R.id.phone_login_iv_weixin);
        ImageView ivShanYan = view.findViewById(R.id.phone_login_iv_shanyan);
        ImageView ivTapTap = view.findViewById(R.id.phone_login_iv_taptap);

        ll_switch_type.setVisibility(isAccountLogin ? View.VISIBLE : View.GONE);
        // In the else branch the icons keep their own visibility, but their parent row is gone, so
        // none of them can be tapped.
        if (hasAnyInOtherLogin) {
            ll_other_line.setVisibility(View.VISIBLE);
            ll_other_login.setVisibility(View.VISIBLE);
            ivWeixin.setVisibility(isWeixin ? View.VISIBLE : View.GONE);
            ivShanYan.setVisibility(isShanYanAuth ? View.VISIBLE : View.GONE);
            ivTapTap.setVisibility(isTapTap ? View.VISIBLE : View.GONE);
        } else {
            ll_other_line.setVisibility(View.GONE);
            ll_other_login.setVisibility(View.GONE);
        }
        // When neither the switch row nor any other login is shown, the top margin of
        // phone_login_v_line is set to 8 dp converted to pixels. The cast requires that view to
        // sit in a ConstraintLayout.
        if (!isAccountLogin && !hasAnyInOtherLogin) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) view.findViewById(R.id.phone_login_v_line).getLayoutParams();
            lp.topMargin = DensityUtil.dp2px(view.getContext(), 8.0F);
        }

        // 微信登录
        ivWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTermsNotAccepted(ivProtocol)) {
                    return;
                }
                final FNLoginNotifier notifier = new FNLoginNotifier() {
                    @Override
                    public void onSuccess(FNLoginUserinfo userinfo) {
                        // Here FNLoginManager is told before the activity is closed, and the user
                        // passed on comes from FNUserinfo rather than from the userinfo argument.
                        FNLoginManager.getInstance().onSuccess(FNUserinfo.getInstance().getLoginUserInfo());
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }

                    // Cancel and failure only show a toast, leaving this page open for another
                    // attempt.
                    @Override
                    public void onCancel() {
                        ToastUtil.toast("微信登录取消");
                    }

                    @Override
                    public void onFailed(String code, String message) {
                        ToastUtil.toast("微信登录失败 [" + code + ":" + message + "]");
                    }
                };
                WeixinLogin.getInstance().Login(notifier);
            }
        });

        // 闪验登录
        ivShanYan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success this login goes through FNLoginViewEntrance.onLoginSuccessCallback
                // instead of calling FNLoginManager directly.
                FNLoginManager.getInstance().Login(19, new FNLoginNotifier() {
                    @Override
                    public void onSuccess(FNLoginUserinfo userinfo) {
                        FNLog.i(TAG, "ivShanYan Login >> onSuccess loginUserinfo:" + userinfo);
                        FNLoginViewEntrance.getInstance().onLoginSuccessCallback(FNUserinfo.getInstance().getLoginUserInfo());
                    }

                    @Override
                    public void onCancel() {
                        FNLog.w(TAG, "ivShanYan Login >> onCancel");
                        // 重新打开手机号登录页面
                        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), AccountTabActivity.class);
                        intent.putExtra("router_page", "phone_login");
                        FNContext.getInstance().getGameActivity().startActivity(intent);
                    }

                    @Override
                    public void onFailed(String code, String message) {
                        FNLog.e(TAG, "ivShanYan Login >> onFailed code:" + code + ", message:" + message);
                        // 重新打开手机号登录页面
                        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), AccountTabActivity.class);
                        intent.putExtra("router_page", "phone_login");
                        FNContext.getInstance().getGameActivity().startActivity(intent);
                    }
                });
                // The activity is closed 200 ms after the login starts, whatever the outcome, so
                // this page is gone before the result arrives.
                FNContext.getInstance().getUiThreadHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                }, 200);
            }
        });

        // TapTap登录
        ivTapTap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTermsNotAccepted(ivProtocol)) {
                    return;
                }

                final FNLoginNotifier notifier = new FNLoginNotifier() {
                    @Override
                    public void onSuccess(FNLoginUserinfo userinfo) {
                        // As with ivShanYan, success goes through FNLoginViewEntrance; here the
                        // activity is still open, so it is finished directly.
                        FNLoginViewEntrance.getInstance().onLoginSuccessCallback(FNUserinfo.getInstance().getLoginUserInfo());
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onCancel() {
                        ToastUtil.toast("TapTap 登录取消");
                    }

                    @Override
                    public void onFailed(String code, String message) {
                        ToastUtil.toast("TapTap 登录失败 [" + code + ":" + message + "]");
                    }
                };
                FNLoginManager.getInstance().Login(16, notifier);
            }
        });
    }

    /**
     * 发送手机验证码
     */
    private void sendPhoneCode(String tel) {
        // isFastDoubleClick drops rapid repeat taps before any validation runs.
        if (isFastDoubleClick()) {
            return;
        }
        // An invalid number only shows a toast, and no request is sent.
        if (!TelUtil.isTel(tel)) {
            ToastUtil.toast("手机号格式不正确");
            return;
        }
        //@tel：手机号
        //发送手机验证码参数
        JSONObject sendMsgCodeParams = new JSONObject();
        try {
            sendMsgCodeParams.put("tel", tel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Disabling the link before the request prevents a second code request while one is
        // pending.
        tvSendPhoneCode.setClickable(false);
        FNMissions.getVerifyCodeMission(sendMsgCodeParams, new FNLoginHandler() {
            @Override
            public void onLoginResult(final int ret, final String msg) {
                // The result is moved to the UI thread handler because it changes views.
                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 0) {
                            // On success, updateSendPhoneCode is started with 60 and focus moves
                            // to the code field; the link is not made clickable again here.
                            updateSendPhoneCode(tvSendPhoneCode, 60);
                            etPhoneCode.requestFocus();
                        } else {
                            ToastUtil.toast("验证码发送失败");
                            tvSendPhoneCode.setClickable(true);
                        }
                    }
                });
            }
        });
    }

    private void phoneLogin(final String phoneNum, String phoneCode) {
        FNLog.d(TAG, "phoneLogin >> phoneNum:" + phoneNum);
        if (!TelUtil.isTel(phoneNum)) {
            ToastUtil.toast("手机号格式不正确");
            return;
        }
        // Only a minimum length is checked: "12345" is rejected, while "1234567" passes and is
        // left to the server.
        if (phoneCode.length() < 6) {
            ToastUtil.toast("验证码不正确");
            return;
        }

        btnPhoneLogin.setClickable(false);

        FNLoginHandler loginHandler = new FNLoginHandler() {
            @Override
            public void onLoginResult(int ret, String msg) {
                FNLog.d(TAG, "TelLoginMission result,:" + ret + ",msg:" + msg);
                // On failure the button is enabled again and the server's message is shown, so the
                // user can correct the code and retry.
                if (ret != 0) {
                    btnPhoneLogin.setClickable(true);
                    ToastUtil.toast(msg);
                    return;
                }

                // 保存登录手机号
                SharedPreUtil.putString(FNContext.getInstance().getApplicationContext(), "loginTel", phoneNum);
                // The number saved just above is what AutoLoginFragment.autoPhoneLogin reads back
                // as "loginTel". The user is reported before the activity is closed.
                FNLoginManager.getInstance().onSuccess(FNUserinfo.getInstance().getLoginUserInfo());
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        };
        // Step 21 with type 4 is reported just before the mission starts, the same pair
        // autoPhoneLogin sends after its account query.
        ReportHelper.getInstance().addStepEvent(21, 4);
        Map<String, String> params = new HashMap<>();
        params.put("tel", phoneNum);
        params.put("code", phoneCode);
        // AutoLoginFragment uses the same login mission type 4, with "refresh_token" in place of
        // "code".
        FNMissions.addLoginMission(4, params, loginHandler);
    }
}
