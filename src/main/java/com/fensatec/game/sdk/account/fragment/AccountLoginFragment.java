/*
 * Runs the account-and-password login screen and wires up its other sign-in buttons. onViewCreated
 * builds the form, fills in the last account name from shared preferences and loads the
 * saved-account dropdown, then calls updateLoginType. updateLoginType decides which forms and
 * buttons are visible, using FNUtils.getLoginMethodList and GameConf.loginTypeList, and assigns
 * vWeiXin, vShanYan and vTapTap. Listeners for those three views are attached only after that
 * call. The login button passes the trimmed name and password to accountLogin, which queues a
 * login mission; on result code 0 it saves the account, finishes the host activity and reports
 * success to FNLoginManager.
 */
package com.fensatec.game.sdk.account.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fensatec.FNContext;
import com.fensatec.bean.AccountLoginInfo;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.conf.GameConf;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.game.sdk.account.FNLoginViewEntrance;
import com.fensatec.game.sdk.account.login.WeixinLogin;
import com.fensatec.game.sdk.account.window.AccountPopupWindow;
import com.fensatec.game.sdk.china.R;
import com.fensatec.login.FNLoginManager;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNMissions;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.report.ReportHelper;
import com.fensatec.user.FNUserinfo;
import com.fensatec.user.UserInfoHelp;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment shown inside the account activity; the protocol helpers, input filters and
 * replaceFragment come from AccountBaseFragment.
 */
public class AccountLoginFragment extends AccountBaseFragment {

    private final static String TAG = "AccountLoginFragment";
    private Button btnAccountRetrieve;
    private Button btnAccountLogin;
    private ImageView ivAccountDrop;
    private ImageView ivProtocol;
    private AccountPopupWindow accountPopupWindow;
    /**
     * Set when an entry is picked from the saved-account dropdown, together with the text it
     * writes into both fields.
     */
    private AccountLoginInfo currentAccountInfo;
    /**
     * Assigned only by updateLoginType, to either the small icons or the large rows; they stay
     * null when no other login is offered, which is why each listener block below checks for null
     * first.
     */
    private View vWeiXin, vShanYan ,vTapTap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fn_china_fragment_account_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Account name input
        EditText etAccountName = view.findViewById(R.id.account_login_et_account_name);
        etAccountName.setFilters(getAccountEditTextFilters());
        View ivAccountNameClean = view.findViewById(R.id.account_login_iv_account_name_clean);
        ivAccountNameClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAccountName.setText("");
            }
        });

        // Same key that accountLogin writes after a successful login, so the last used name is
        // shown again on the next open.
        String loginAccountName = SharedPreUtil.getString(getContext(), "loginAccountName", "");
        if (!TextUtils.isEmpty(loginAccountName)) {
            etAccountName.setText(loginAccountName);
        }

        // Password input and saved-account dropdown
        View vAccountNameLine = view.findViewById(R.id.account_login_v_account_name_line);
        EditText etAccountPwd = view.findViewById(R.id.account_login_et_account_pwd);
        etAccountPwd.setFilters(getPwdEditTextFilters());
        // The popup is anchored to the line under the name field, so the list opens just below
        // that field.
        accountPopupWindow = new AccountPopupWindow(view.getContext(), vAccountNameLine);
        accountPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<AccountLoginInfo> accountLoginInfoList = accountPopupWindow.getAccountLoginInfoList();
                // Guards against an empty or missing list, in which case a tap on an entry leaves
                // both fields and the popup unchanged.
                if (accountLoginInfoList != null && !accountLoginInfoList.isEmpty()) {
                    currentAccountInfo = accountLoginInfoList.get(position);
                    etAccountName.setText(currentAccountInfo.accountName);
                    etAccountPwd.setText(currentAccountInfo.accountPwd);
                    accountPopupWindow.dismiss();
                }
            }
        });
        // Resets the arrow however the popup closes, including a tap outside it; ivAccountDrop is
        // assigned a few lines below, before the popup can ever be shown or dismissed.
        accountPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivAccountDrop.setRotationX(0);
            }
        });
        ivAccountDrop  = view.findViewById(R.id.account_login_iv_account_drop);
        ivAccountDrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accountPopupWindow.isShowing()) {
                    accountPopupWindow.dismiss();
                    ivAccountDrop.setRotationX(0);
                } else {
                    accountPopupWindow.show();
                    // A rotationX of 180 flips the arrow upside down while the list is open; 0
                    // restores it.
                    ivAccountDrop.setRotationX(180);
                }
            }
        });

        // Hide the dropdown arrow when there are no saved accounts
        List<AccountLoginInfo> accountLoginInfoList = accountPopupWindow.getAccountLoginInfoList();
        // Checked once when the view is created, so accounts saved later only appear the next time
        // this screen opens.
        if (accountLoginInfoList == null || accountLoginInfoList.isEmpty()) {
            ivAccountDrop.setVisibility(View.INVISIBLE);
        }

        // Toggle password visibility
        ImageView ivAccountPwdHide = view.findViewById(R.id.account_login_iv_account_pwd_hide);
        ivAccountPwdHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object pwdShown = ivAccountPwdHide.getTag();
                // The tag holds whether the password is shown; null counts as hidden, so the first
                // tap takes the else branch and shows the text, and the next tap sets it back to a
                // password field.
                if (pwdShown != null && !pwdShown.equals(false)) {
                    etAccountPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ivAccountPwdHide.setTag(false);
                    ivAccountPwdHide.setImageResource(R.drawable.fn_china_account_pwd_hide);
                    // Keeps the cursor after the last character once the input type changes, in
                    // both branches.
                    moveSelectionToEnd(etAccountPwd);
                } else {
                    etAccountPwd.setInputType(InputType.TYPE_CLASS_TEXT);
                    ivAccountPwdHide.setTag(true);
                    ivAccountPwdHide.setImageResource(R.drawable.fn_china_account_pwd_show);
                    moveSelectionToEnd(etAccountPwd);
                }
            }
        });
        View ivAccountPwdClean = view.findViewById(R.id.account_login_iv_account_pwd_clean);
        ivAccountPwdClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAccountPwd.setText("");
            }
        });

        // Protocol checkbox
        ivProtocol = view.findViewById(R.id.account_login_cb_protocol);
        ivProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the check mark: when isProtocolNotChecked is true it becomes checked,
                // otherwise unchecked.
                setProtocolChecked(ivProtocol, isProtocolNotChecked(ivProtocol));
            }
        });

        // The initial check state comes from FNContext.isCheckPrivacy rather than from anything
        // saved by this screen.
        setProtocolChecked(ivProtocol, FNContext.isCheckPrivacy);

        TextView tvAgreement = view.findViewById(R.id.account_login_tv_agreement);
        setClickableProtocolText(tvAgreement);

        btnAccountRetrieve = view.findViewById(R.id.account_login_tv_account_retrieve);
        btnAccountRetrieve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new AccountRetrieveFragment(), true);
            }
        });


        btnAccountLogin = view.findViewById(R.id.account_login_btn_login);
        btnAccountLogin.setOnClickListener(v -> {
            // The click stops here when isTermsNotAccepted reports true, so accountLogin never
            // runs until the protocol is accepted.
            if (isTermsNotAccepted(ivProtocol)) {
                return;
            }
            // Both values are trimmed, so leading or trailing spaces in the password are dropped
            // before they are sent and saved.
            accountLogin(etAccountName.getText().toString().trim(), etAccountPwd.getText().toString().trim());
        });

        view.findViewById(R.id.account_login_tv_account_reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new AccountRegFragment(), false);
            }
        });

        view.findViewById(R.id.account_login_tv_phone_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new PhoneLoginFragment(), false);
            }
        });

        // Must run after btnAccountRetrieve and btnAccountLogin are assigned, because it may hide
        // them, and before the three null checks below, because it is what assigns vWeiXin,
        // vShanYan and vTapTap.
        updateLoginType(view);

        if (vWeiXin != null) {
            vWeiXin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isTermsNotAccepted(ivProtocol)) {
                        return;
                    }
                    WeixinLogin.getInstance().Login(new FNLoginNotifier() {
                        @Override
                        public void onSuccess(FNLoginUserinfo loginUserinfo) {
                            // The success report passes FNUserinfo's stored login info, not the
                            // loginUserinfo argument; the host activity is finished only when the
                            // fragment is still attached.
                            FNLoginManager.getInstance().onSuccess(FNUserinfo.getInstance().getLoginUserInfo());
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }

                        @Override
                        public void onCancel() {
                            ToastUtil.toast("\u5fae\u4fe1\u767b\u5f55\u53d6\u6d88");
                        }

                        @Override
                        public void onFailed(String code, String message) {
                            ToastUtil.toast("\u5fae\u4fe1\u767b\u5f55\u5931\u8d25 [" + code + ":" + message + "]");
                        }
                    });
                }
            });
        }

        if (vShanYan != null) {
            vShanYan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts a login through the channel registered as 19, the same channel
                    // updateLoginType requires before showing this button.
                    FNLoginManager.getInstance().Login(19, new FNLoginNotifier() {
                        @Override
                        public void onSuccess(FNLoginUserinfo loginUserinfo) {
                            FNLog.i(TAG, "vShanYan Login >> onSuccess loginUserinfo:" + loginUserinfo);
                            FNLoginViewEntrance.getInstance().onLoginSuccessCallback(FNUserinfo.getInstance().getLoginUserInfo());
                        }

                        @Override
                        public void onCancel() {
                            FNLog.w(TAG, "vShanYan Login >> onCancel");
                            // On cancel or failure the phone login page is opened through the
                            // router_page extra, started from the game activity, because this
                            // fragment's own activity is finished 200 ms after the click.
                            Intent intent = new Intent(FNContext.getInstance().getGameActivity(), AccountTabActivity.class);
                            intent.putExtra("router_page", "phone_login");
                            FNContext.getInstance().getGameActivity().startActivity(intent);
                        }

                        @Override
                        public void onFailed(String code, String message) {
                            FNLog.e(TAG, "vShanYan Login >> onFailed code:" + code + ", message:" + message);
                            Intent intent = new Intent(FNContext.getInstance().getGameActivity(), AccountTabActivity.class);
                            intent.putExtra("router_page", "phone_login");
                            FNContext.getInstance().getGameActivity().startActivity(intent);
                        }
                    });

                    // Finishes the host activity 200 ms after the login starts, whatever its
                    // result; the getActivity check skips this if the fragment has already been
                    // detached.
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
        }

        if (vTapTap != null) {
            vTapTap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isTermsNotAccepted(ivProtocol)) {
                        return;
                    }
                    // Login through channel 16; on success the host activity is closed, while
                    // cancel or failure only shows a toast and leaves this screen open.
                    FNLoginManager.getInstance().Login(16, new FNLoginNotifier() {
                        @Override
                        public void onSuccess(FNLoginUserinfo loginUserinfo) {
                            FNLoginViewEntrance.getInstance().onLoginSuccessCallback(FNUserinfo.getInstance().getLoginUserInfo());
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }

                        @Override
                        public void onCancel() {
                            ToastUtil.toast("TapTap \u767b\u5f55\u53d6\u6d88");
                        }

                        @Override
                        public void onFailed(String code, String message) {
                            ToastUtil.toast("TapTap \u767b\u5f55\u5931\u8d25 [" + code + ":" + message + "]");
                        }
                    });
                }
            });
        }

        // Records step event 20 with 11 each time the view is created; accountLogin records 21
        // with 11 before every request.
        ReportHelper.getInstance().addStepEvent(20, 11);
    }

    private void updateLoginType(View view) {
        // The method list holds string codes; "TEL", "PASSWORD", "WX" and "TAP" switch on phone,
        // account, vWeiXin and vTapTap logins.
        List<String> loginMethodList = FNUtils.getLoginMethodList();
        FNLog.d(TAG, "updateLoginType >> loginMethodList:" + loginMethodList);
        boolean loginPhone = loginMethodList.contains("TEL");
        boolean loginAccount = loginMethodList.contains("PASSWORD");
        boolean loginWeiXin = loginMethodList.contains("WX");
        boolean loginShanYan = false;
        // The channel map must hold an entry for 19, and phone login must be on, before the
        // vShanYan button can appear.
        if (loginPhone && FNLoginManager.getLoginChannelMap().get(19) != null) {
            // One-tap login needs phone login and a registered channel 19
            loginShanYan = true;
        }
        boolean loginTapTap = loginMethodList.contains("TAP");

        // The server's login types replace the method list, as on AccountTabActivity; TapTap must
        // also be in the method list, and one-tap needs phone login
        if (GameConf.loginTypeList != null && !GameConf.loginTypeList.isEmpty()) {
            // Example: with the list ["TEL", "PASSWORD", "TAP"] and loginTypeList [11, 16], phone
            // becomes false, account true and vWeiXin false; vShanYan turns false because phone is
            // off, and TapTap stays true because both sources allow it.
            loginPhone = GameConf.loginTypeList.contains(4);
            loginAccount = GameConf.loginTypeList.contains(11);
            loginWeiXin = GameConf.loginTypeList.contains(2);
            loginShanYan = loginShanYan && loginPhone;
            loginTapTap = loginTapTap && GameConf.loginTypeList.contains(16);
        }

        // Decides between the other-login layouts below; when it is false, the three view fields
        // stay null and get no listeners.
        boolean containOtherLogin = loginWeiXin || loginShanYan || loginTapTap;

        LinearLayout llSwitch = view.findViewById(R.id.account_login_ll_switch);
        LinearLayout llOtherLine = view.findViewById(R.id.account_login_ll_other_line);
        LinearLayout llOtherLogin = view.findViewById(R.id.account_login_ll_other_login);

        // Hides the phone login link and the divider beside it together, so no stray divider is
        // left.
        if (!loginPhone) {
            view.findViewById(R.id.account_login_tv_phone_login).setVisibility(View.GONE);
            view.findViewById(R.id.account_login_v_vertical_line).setVisibility(View.GONE);
        }

        // Without account login, the input fields, the row of links, the retrieve button and the
        // login button are all hidden.
        if (!loginAccount) {
            view.findViewById(R.id.account_login_cl_account_pwd_edit).setVisibility(View.GONE);
            llSwitch.setVisibility(View.GONE);
            btnAccountRetrieve.setVisibility(View.GONE);
            btnAccountLogin.setVisibility(View.GONE);
        }

        // With account login on, the other logins appear as small icons under a divider; without
        // it, only the large rows are shown and the input area stays hidden.
        if (containOtherLogin) {
            if (loginAccount) {
                // Account login shown, other logins as small icons below it
                llOtherLine.setVisibility(View.VISIBLE);
                llOtherLogin.setVisibility(View.VISIBLE);
                view.findViewById(R.id.account_login_cl_only_other_login).setVisibility(View.GONE);
                view.findViewById(R.id.account_login_cl_account_pwd_edit).setVisibility(View.VISIBLE);
                vWeiXin = view.findViewById(R.id.account_login_iv_weixin);
                vShanYan = view.findViewById(R.id.account_login_iv_shanyan);
                vTapTap = view.findViewById(R.id.account_login_iv_taptap);
            } else {
                // Only other logins available
                llOtherLine.setVisibility(View.GONE);
                llOtherLogin.setVisibility(View.GONE);
                view.findViewById(R.id.account_login_cl_only_other_login).setVisibility(View.VISIBLE);
                view.findViewById(R.id.account_login_cl_account_pwd_edit).setVisibility(View.GONE);
                vWeiXin = view.findViewById(R.id.account_login_ll_login_weixin);
                vShanYan = view.findViewById(R.id.account_login_ll_login_shanyan);
                vTapTap = view.findViewById(R.id.account_login_ll_login_taptap);
            }

            // Inside the chosen layout, each button is shown or hidden on its own flag, so for
            // example only vTapTap may be visible.
            vWeiXin.setVisibility(loginWeiXin ? View.VISIBLE : View.GONE);
            vShanYan.setVisibility(loginShanYan ? View.VISIBLE : View.GONE);
            vTapTap.setVisibility(loginTapTap ? View.VISIBLE : View.GONE);
        } else {
            // No other login is enabled, so both the divider and the icon row are removed.
            llOtherLine.setVisibility(View.GONE);
            llOtherLogin.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the name and password as a login mission and handles the result in the callback below;
     * the button stays disabled until a non-zero result arrives.
     */
    private void accountLogin(String accountName, String accountPwd) {
        FNLog.d(TAG, "accountLogin >> accountName:" + accountName);
        // Prevent repeated submits while the request is running
        btnAccountLogin.setClickable(false);
        FNLoginHandler loginHandler = new FNLoginHandler() {
            @Override
            public void onLoginResult(int resultCode, String resultMsg) {
                FNLog.d(TAG, "accountLogin >> onLoginResult ret:" + resultCode + " msg:" + resultMsg);
                // Any non-zero result code counts as failure: the button becomes clickable again
                // and the server's message is shown as a toast.
                if (resultCode != 0) {
                    btnAccountLogin.setClickable(true);
                    ToastUtil.toast(resultMsg);
                    return;
                }

                // The account is added to UserInfoHelp's saved list even when a field is empty,
                // but the shared-preference keys read at view creation are written only when both
                // are non-empty.
                UserInfoHelp.getInstance().addAccountLoginInfo(accountName, accountPwd, System.currentTimeMillis());
                if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountPwd)) {
                    Context context = FNContext.getInstance().getApplicationContext();
                    SharedPreUtil.putString(context, "loginAccountName", accountName);
                    SharedPreUtil.putString(context, "loginAccountPwd", accountPwd);
                }
                // The host activity is finished before FNLoginManager.onSuccess is called;
                // getActivity is checked because the fragment may already be detached when the
                // result arrives.
                if (getActivity() != null) {
                    getActivity().finish();
                }

                FNLoginManager.getInstance().onSuccess(FNUserinfo.getInstance().getLoginUserInfo());
                FNLog.d(TAG, "accountLogin >> Login onSuccess\uff01");
            }
        };

        ReportHelper.getInstance().addStepEvent(21, 11);
        // The name goes under the key "userid" and the password under "code"; the mission type 11
        // is the same value that GameConf.loginTypeList uses to enable this form.
        Map<String, String> loginParams = new HashMap<>();
        loginParams.put("userid", accountName);
        loginParams.put("code", accountPwd);
        FNMissions.addLoginMission(11, loginParams, loginHandler);
    }
}
