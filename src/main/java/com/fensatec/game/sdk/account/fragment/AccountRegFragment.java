/*
 * Registers an account name and password, then shows the tips page with those credentials. A
 * Register tap must pass protocol acceptance, a non-empty name and the password-and-confirm check
 * before register sends the request through FNMissions. The button stays unclickable from the
 * request until a failed result. With ret 0, the name and password go as arguments to
 * AccountTipsFragment, which replaces this fragment.
 */
package com.fensatec.game.sdk.account.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.game.sdk.china.R;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNMissions;
import com.fensatec.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 账号注册，成功后（已登录）进入账号提示页。
 */
public class AccountRegFragment extends AccountBaseFragment {
    private static final String TAG = "AccountRegFragment";
    private ImageView ivProtocol;
    /**
     * Kept as a field so that register can disable it and the result handler can re-enable it
     * after a failure.
     */
    private Button btnReg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fn_china_fragment_account_reg, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText etAccountName = view.findViewById(R.id.account_reg_et_account_name);
        etAccountName.setFilters(getAccountEditTextFilters());
        EditText etAccountPwd = view.findViewById(R.id.account_reg_et_account_pwd);
        etAccountPwd.setFilters(getPwdEditTextFilters());
        EditText etConfirmPwd = view.findViewById(R.id.account_reg_et_confirm_pwd);
        etConfirmPwd.setFilters(getPwdEditTextFilters());

        ivProtocol = view.findViewById(R.id.account_reg_cb_protocol);
        // Each tap flips the state: when the box is not checked, it becomes checked, and the
        // reverse.
        ivProtocol.setOnClickListener(v -> setProtocolChecked(ivProtocol, isProtocolNotChecked(ivProtocol)));
        // The initial state comes from FNContext.isCheckPrivacy, not from any earlier tap.
        setProtocolChecked(ivProtocol, FNContext.isCheckPrivacy);
        TextView tvAgreement = view.findViewById(R.id.account_reg_tv_agreement);
        setClickableProtocolText(tvAgreement);

        btnReg = view.findViewById(R.id.account_reg_btn_reg);
        btnReg.setOnClickListener(v -> {
            if (isTermsNotAccepted(ivProtocol)) {
                return;
            }
            String accountName = etAccountName.getText().toString().trim();
            if (TextUtils.isEmpty(accountName)) {
                ToastUtil.toast("请输入账号");
                return;
            }
            String accountPwd = etAccountPwd.getText().toString().trim();
            // Both fields are trimmed first, so leading and trailing spaces are neither validated
            // nor sent. Only the password is passed on; the confirm value is used just for this
            // check.
            if (AccountPwdFragment.isPwdInvalid(accountPwd, etConfirmPwd.getText().toString().trim())) {
                return;
            }
            register(accountName, accountPwd);
        });

        view.findViewById(R.id.account_reg_tv_account_login).setOnClickListener(v -> replaceFragment(new AccountLoginFragment(), false));
    }

    private void register(String accountName, String accountPwd) {
        FNLog.d(TAG, "register >> accountName:" + accountName);
        btnReg.setClickable(false);
        Map<String, String> params = new HashMap<>();
        // The account name goes under userid and the password goes under the key code.
        params.put("userid", accountName);
        params.put("code", accountPwd);
        FNMissions.addRegisterMission(params, new FNLoginHandler() {
            @Override
            public void onLoginResult(int ret, String msg) {
                FNLog.d(TAG, "register >> onLoginResult ret:" + ret + " msg:" + msg);
                // Any nonzero ret counts as failure. The message is shown as received, and the
                // button becomes clickable again so the user can retry.
                if (ret != 0) {
                    btnReg.setClickable(true);
                    ToastUtil.toast(msg);
                    return;
                }
                // 注册即登录，提示页保存账号密码后通知游戏
                Bundle bundle = new Bundle();
                bundle.putString(ACCOUNT_NAME, accountName);
                bundle.putString(ACCOUNT_PWD, accountPwd);
                AccountTipsFragment tipsFragment = new AccountTipsFragment();
                tipsFragment.setArguments(bundle);
                // On success the button stays unclickable, because this fragment is replaced.
                replaceFragment(tipsFragment, false);
            }
        });
    }
}
