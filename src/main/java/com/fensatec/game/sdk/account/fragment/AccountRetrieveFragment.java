/*
 * Runs a password reset through three panels on one screen: account name, phone verification, then
 * new password. The Next handler works out the step from state: a visible name panel means lookup,
 * an empty maskedToken means phone check, and anything else means password update. queryMaskedTel
 * stores accountName and checkTel stores the token. updatePwd sends both with the new password,
 * then pops back.
 */
package com.fensatec.game.sdk.account.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fensatec.common.log.FNLog;
import com.fensatec.game.sdk.account.help.AccountHelp;
import com.fensatec.game.sdk.china.R;
import com.fensatec.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 找回密码：输入账号 → 校验账号绑定的手机号 → 设置新密码，成功后返回登录页。
 */
public class AccountRetrieveFragment extends AccountBaseFragment {
    private static final String TAG = "AccountRetrieveFragment";
    /**
     * Set only after the lookup finds a bound phone. Later steps send this value rather than
     * re-reading the name field, so editing that field after step one has no effect.
     */
    private String accountName = "";
    /**
     * Filled by checkTel's callback. An empty value on the phone panel means the code has not yet
     * been verified.
     */
    private String maskedToken = "";
    private View llStepName;
    private View llStepTel;
    private View llStepPwd;
    private TextView tvMaskedTel;
    private Button btnNext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fn_china_fragment_account_retrieve, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        llStepName = view.findViewById(R.id.account_retrieve_ll_step_name);
        llStepTel = view.findViewById(R.id.account_retrieve_ll_step_tel);
        llStepPwd = view.findViewById(R.id.account_retrieve_ll_step_pwd);
        tvMaskedTel = view.findViewById(R.id.account_retrieve_tv_masked_tel);

        EditText etAccountName = view.findViewById(R.id.account_retrieve_et_account_name);
        etAccountName.setFilters(getAccountEditTextFilters());
        EditText etPhoneNum = view.findViewById(R.id.account_retrieve_et_phone_num);
        EditText etPhoneCode = view.findViewById(R.id.account_retrieve_et_phone_code);
        TextView tvSendPhoneCode = view.findViewById(R.id.account_retrieve_tv_send_phone_code);
        tvSendPhoneCode.setOnClickListener(v -> AccountPwdFragment.sendPhoneCode(this, etPhoneNum.getText().toString().trim(), tvSendPhoneCode, etPhoneCode));
        EditText etNewPwd = view.findViewById(R.id.account_retrieve_et_new_pwd);
        etNewPwd.setFilters(getPwdEditTextFilters());
        EditText etConfirmPwd = view.findViewById(R.id.account_retrieve_et_confirm_pwd);
        etConfirmPwd.setFilters(getPwdEditTextFilters());

        btnNext = view.findViewById(R.id.account_retrieve_btn_next);
        btnNext.setOnClickListener(v -> {
            if (isFastDoubleClick()) {
                return;
            }
            // The name panel must be checked first, because maskedToken is also empty during the
            // name step and would otherwise route to checkTel.
            if (llStepName.getVisibility() == View.VISIBLE) {
                queryMaskedTel(etAccountName.getText().toString().trim());
            } else if (TextUtils.isEmpty(maskedToken)) {
                checkTel(etPhoneNum.getText().toString().trim(), etPhoneCode.getText().toString().trim());
            } else {
                updatePwd(etNewPwd.getText().toString().trim(), etConfirmPwd.getText().toString().trim());
            }
        });

        view.findViewById(R.id.account_retrieve_tv_back).setOnClickListener(v -> popBackStack());
        view.findViewById(R.id.account_retrieve_tv_customer_service).setOnClickListener(v -> showCustomerService());
    }

    private void showStep(View step) {
        // Exactly one panel stays visible. The button reads 确定 only on the password panel and 下一步
        // otherwise.
        llStepName.setVisibility(step == llStepName ? View.VISIBLE : View.GONE);
        llStepTel.setVisibility(step == llStepTel ? View.VISIBLE : View.GONE);
        llStepPwd.setVisibility(step == llStepPwd ? View.VISIBLE : View.GONE);
        btnNext.setText(step == llStepPwd ? "确定" : "下一步");
    }

    private void queryMaskedTel(String name) {
        if (TextUtils.isEmpty(name)) {
            ToastUtil.toast("请输入账号");
            return;
        }
        btnNext.setClickable(false);
        Map<String, String> params = new HashMap<>();
        // Asks for the masked phone bound to this account, with the request tagged by the
        // maskedTelType value updatePwd.
        params.put("maskedTelType", "updatePwd");
        params.put("userid", name);
        AccountHelp.requestMaskedTel(params, new AccountPwdFragment.StepCallback(btnNext) {
            @Override
            public void onSuccess(String content, JSONObject jsonObj) {
                // The screen stays open here, so the button is re-enabled. A null jsonObj or a
                // missing or empty tel counts as no bound phone, and the user stays on the name
                // step.
                btnNext.setClickable(true);
                String maskedTel = jsonObj == null ? "" : jsonObj.optString("tel", "");
                if (TextUtils.isEmpty(maskedTel)) {
                    ToastUtil.toast("该账号未绑定手机号，请联系客服");
                    return;
                }
                // The name is stored only once a bound phone exists, so checkTel never runs with
                // an unverified account.
                accountName = name;
                tvMaskedTel.setText("已绑定手机号：" + maskedTel);
                showStep(llStepTel);
            }
        });
    }

    private void checkTel(String tel, String code) {
        // Passes the stored accountName so the code is checked against that account's phone.
        AccountPwdFragment.checkMaskedTel(accountName, tel, code, btnNext, token -> {
            maskedToken = token;
            showStep(llStepPwd);
        });
    }

    private void updatePwd(String newPwd, String confirmPwd) {
        if (AccountPwdFragment.isPwdInvalid(newPwd, confirmPwd)) {
            return;
        }
        btnNext.setClickable(false);
        // Sends the token from checkTel together with the new password. On success the button
        // stays unclickable because the fragment is popped.
        AccountHelp.requestUpdatePwd(accountName, newPwd, maskedToken, new AccountPwdFragment.StepCallback(btnNext) {
            @Override
            public void onSuccess(String content, JSONObject jsonObj) {
                FNLog.d(TAG, "updatePwd >> onSuccess accountName:" + accountName);
                ToastUtil.toast("密码修改成功，请重新登录");
                popBackStack();
            }
        });
    }
}
