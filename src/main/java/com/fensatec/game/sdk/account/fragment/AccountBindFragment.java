/*
 * A phone-binding page. The send button goes through AccountPwdFragment.sendPhoneCode and
 * remembers the number, and the bind button checks the inputs and calls AccountHelp.requestBindTel
 * with the code. In password mode, a successful bind replaces this page with AccountPwdFragment.
 * That page gets the masked number and the server's maskedToken, so it can skip its phone check.
 */
package com.fensatec.game.sdk.account.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fensatec.callback.IMissionCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.game.sdk.account.help.AccountHelp;
import com.fensatec.game.sdk.china.R;
import com.fensatec.util.ToastUtil;

import org.json.JSONObject;

/**
 * 绑定手机号。BIND_TYPE 为 "account_pwd" 时绑定后继续设置密码。
 */
public class AccountBindFragment extends AccountBaseFragment {
    private static final String TAG = "AccountBindFragment";
    private static final String TYPE_PWD = "account_pwd";
    private String bindType;
    /**
     * 最近一次发送验证码的手机号，绑定请求本身不带手机号
     */
    private String sentTel = "";
    private Button btnBind;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fn_china_fragment_account_bind, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        // Missing arguments or a missing key give an empty type, which means plain binding.
        bindType = arguments == null ? "" : arguments.getString(BIND_TYPE, "");
        if (TYPE_PWD.equals(bindType)) {
            TextView tvTitle = view.findViewById(R.id.account_bind_tv_title);
            tvTitle.setText("修改密码前请先绑定手机号");
        }

        EditText etPhoneNum = view.findViewById(R.id.account_bind_et_phone_num);
        EditText etPhoneCode = view.findViewById(R.id.account_bind_et_phone_code);
        TextView tvSendPhoneCode = view.findViewById(R.id.account_bind_tv_send_phone_code);
        tvSendPhoneCode.setOnClickListener(v -> {
            String tel = etPhoneNum.getText().toString().trim();
            if (AccountPwdFragment.sendPhoneCode(this, tel, tvSendPhoneCode, etPhoneCode)) {
                // Recorded as soon as the request goes out, before the server answers, and kept
                // even if sending then fails.
                sentTel = tel;
            }
        });

        btnBind = view.findViewById(R.id.account_bind_btn_bind);
        btnBind.setOnClickListener(v -> {
            if (isFastDoubleClick()) {
                return;
            }
            String code = etPhoneCode.getText().toString().trim();
            // Validates the number field as it stands now, with the same rules as the send step.
            if (AccountPwdFragment.isTelOrCodeInvalid(etPhoneNum.getText().toString().trim(), code)) {
                return;
            }
            bindTel(code);
        });

        // Closing finishes the whole host activity, not just this fragment.
        view.findViewById(R.id.account_bind_tv_close).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
    }

    private void bindTel(String code) {
        // Stays disabled until the request ends; only a failure re-enables it, since success
        // leaves this page.
        btnBind.setClickable(false);
        AccountHelp.requestBindTel(code, new IMissionCallback() {
            @Override
            public void onSuccess(String content, JSONObject jsonObj) {
                FNLog.d(TAG, "bindTel >> onSuccess bindType:" + bindType);
                if (TYPE_PWD.equals(bindType)) {
                    Bundle bundle = new Bundle();
                    // Masks the middle four digits of an 11-digit run: 13812345678 becomes
                    // 138****5678. A number without 11 consecutive digits is shown unchanged.
                    bundle.putString(MASKED_TEL, sentTel.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
                    // An empty token makes AccountPwdFragment start at its phone step instead of
                    // the password step.
                    bundle.putString(MASKED_TOKEN, jsonObj.optString("maskedToken", ""));
                    AccountPwdFragment pwdFragment = new AccountPwdFragment();
                    pwdFragment.setArguments(bundle);
                    replaceFragment(pwdFragment, false);
                    return;
                }
                ToastUtil.toast("绑定成功");
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void onFail(int resultCode, String reason) {
                // 服务端返回的失败原因是整个应答文本
                FNLog.w(TAG, "bindTel >> onFail ret:" + resultCode + " reason:" + reason);
                btnBind.setClickable(true);
                ToastUtil.toast("绑定失败");
            }
        });
    }
}
