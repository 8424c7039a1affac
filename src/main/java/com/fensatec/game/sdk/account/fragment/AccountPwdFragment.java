/*
 * A change-password page plus static helpers shared by the account fragments. One next button
 * serves both steps. While maskedToken is empty, it checks the phone through checkMaskedTel, which
 * obtains a token. Once a token is held, it submits the new password with that token through
 * requestUpdatePwd. The helpers validate phone, code and password input and run the code and
 * phone-check requests for the binding and recovery pages too.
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

import com.fensatec.callback.IMissionCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.game.sdk.account.help.AccountHelp;
import com.fensatec.game.sdk.china.R;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNMissions;
import com.fensatec.user.FNUserinfo;
import com.fensatec.user.UserInfoHelp;
import com.fensatec.util.ToastUtil;
import com.fensatec.util.device_id.TelUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码：先校验已绑定的手机号（已带 maskedToken 时跳过），再设置新密码。
 * 也放着找回密码、绑定、换绑页面共用的手机号和密码校验方法。
 */
public class AccountPwdFragment extends AccountBaseFragment {
    private static final String TAG = "AccountPwdFragment";
    /**
     * Empty means the phone step is still due; it is set from the arguments or by checkTel and
     * sent with the new password.
     */
    private String maskedToken;
    private View llStepTel;
    private View llStepPwd;
    private Button btnNext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fn_china_fragment_account_pwd, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        String maskedTel = arguments == null ? "" : arguments.getString(MASKED_TEL, "");
        maskedToken = arguments == null ? "" : arguments.getString(MASKED_TOKEN, "");

        TextView tvMaskedTel = view.findViewById(R.id.account_pwd_tv_masked_tel);
        tvMaskedTel.setText("已绑定手机号：" + maskedTel);
        EditText etPhoneNum = view.findViewById(R.id.account_pwd_et_phone_num);
        EditText etPhoneCode = view.findViewById(R.id.account_pwd_et_phone_code);
        TextView tvSendPhoneCode = view.findViewById(R.id.account_pwd_tv_send_phone_code);
        // The result of sendPhoneCode is ignored here; the send button's own clickability tracks
        // the request.
        tvSendPhoneCode.setOnClickListener(v -> sendPhoneCode(this, etPhoneNum.getText().toString().trim(), tvSendPhoneCode, etPhoneCode));

        EditText etNewPwd = view.findViewById(R.id.account_pwd_et_new_pwd);
        etNewPwd.setFilters(getPwdEditTextFilters());
        EditText etConfirmPwd = view.findViewById(R.id.account_pwd_et_confirm_pwd);
        etConfirmPwd.setFilters(getPwdEditTextFilters());

        llStepTel = view.findViewById(R.id.account_pwd_ll_step_tel);
        llStepPwd = view.findViewById(R.id.account_pwd_ll_step_pwd);
        btnNext = view.findViewById(R.id.account_pwd_btn_next);
        // Decided once at creation; any later switch happens through checkTel.
        if (!TextUtils.isEmpty(maskedToken)) {
            showPwdStep();
        }
        btnNext.setOnClickListener(v -> {
            if (isFastDoubleClick()) {
                return;
            }
            // Read at click time, so the token saved by checkTel switches the same button to
            // submitting.
            if (TextUtils.isEmpty(maskedToken)) {
                checkTel(etPhoneNum.getText().toString().trim(), etPhoneCode.getText().toString().trim());
            } else {
                updatePwd(etNewPwd.getText().toString().trim(), etConfirmPwd.getText().toString().trim());
            }
        });

        view.findViewById(R.id.account_pwd_tv_close).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
    }

    private void showPwdStep() {
        llStepTel.setVisibility(View.GONE);
        llStepPwd.setVisibility(View.VISIBLE);
        btnNext.setText("确定");
    }

    private void checkTel(String tel, String code) {
        // Passes btnNext so checkMaskedTel can disable it during the request and re-enable it
        // afterwards.
        checkMaskedTel(null, tel, code, btnNext, token -> {
            maskedToken = token;
            showPwdStep();
        });
    }

    private void updatePwd(String newPwd, String confirmPwd) {
        // Both passwords were trimmed by the caller, so surrounding spaces are neither compared
        // nor sent.
        if (isPwdInvalid(newPwd, confirmPwd)) {
            return;
        }
        // Left disabled on success because the activity finishes; StepCallback re-enables it on
        // failure.
        btnNext.setClickable(false);
        AccountHelp.requestUpdatePwd(newPwd, maskedToken, new StepCallback(btnNext) {
            @Override
            public void onSuccess(String content, JSONObject jsonObj) {
                FNLog.d(TAG, "updatePwd >> onSuccess");
                ToastUtil.toast("密码修改成功");
                // A player who logged in by account name is the remembered account: it and its
                // saved entry take the new password.
                String accountName = SharedPreUtil.getString(null, "loginAccountName", "");
                if (FNUserinfo.getInstance().LoginType == 11 && !TextUtils.isEmpty(accountName)) {
                    SharedPreUtil.putString(null, "loginAccountPwd", newPwd);
                    UserInfoHelp.getInstance().updateAccountPwd(accountName, newPwd);
                }
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * 发送手机验证码，成功后开始倒计时
     *
     * @return 请求已发出时为 true
     */
    static boolean sendPhoneCode(AccountBaseFragment fragment, String tel, TextView tvSendPhoneCode, EditText etPhoneCode) {
        // Checks run in order: repeated click, number format, then the request. Each early exit
        // returns false without touching the button.
        if (fragment.isFastDoubleClick()) {
            return false;
        }
        if (!TelUtil.isTel(tel)) {
            ToastUtil.toast("手机号格式不正确");
            return false;
        }
        JSONObject params = new JSONObject();
        // A JSONException here is only logged, and the request is still sent.
        try {
            params.put("tel", tel);
        } catch (JSONException e) {
            FNLog.e(TAG, e.toString());
        }
        // Disabled while waiting; only a failed answer turns it back on here, and a success hands
        // it to updateSendPhoneCode with 60.
        tvSendPhoneCode.setClickable(false);
        FNMissions.getVerifyCodeMission(params, new FNLoginHandler() {
            @Override
            public void onLoginResult(int ret, String msg) {
                if (ret == 0) {
                    fragment.updateSendPhoneCode(tvSendPhoneCode, 60);
                    etPhoneCode.requestFocus();
                } else {
                    ToastUtil.toast("验证码发送失败");
                    tvSendPhoneCode.setClickable(true);
                }
            }
        });
        // True means the request was sent, not that a code arrived; AccountBindFragment relies on
        // this to remember the number.
        return true;
    }

    /**
     * 手机号或验证码格式不对时提示并返回 true
     */
    static boolean isTelOrCodeInvalid(String tel, String code) {
        // The number is checked first, so at most one toast appears per call.
        if (!TelUtil.isTel(tel)) {
            ToastUtil.toast("手机号格式不正确");
            return true;
        }
        // Only length is checked: a five-character code such as 12345 fails, and any code of six
        // or more characters passes.
        if (code.length() < 6) {
            ToastUtil.toast("验证码不正确");
            return true;
        }
        return false;
    }

    /**
     * 密码为空或两次输入不一致时提示并返回 true
     */
    static boolean isPwdInvalid(String pwd, String confirmPwd) {
        if (TextUtils.isEmpty(pwd)) {
            ToastUtil.toast("请输入密码");
            return true;
        }
        // Compared exactly, so abc against abC fails with the mismatch toast.
        if (!pwd.equals(confirmPwd)) {
            ToastUtil.toast("两次输入的密码不一致");
            return true;
        }
        return false;
    }

    /**
     * 校验手机号是否为账号绑定的手机号：成功时把 maskedToken 交给 onToken，失败时提示并恢复按钮
     *
     * @param userid 未登录时的账号，已登录时为 null
     */
    static void checkMaskedTel(String userid, String tel, String code, View button, Consumer<String> onToken) {
        if (isTelOrCodeInvalid(tel, code)) {
            return;
        }
        button.setClickable(false);
        Map<String, String> params = new HashMap<>();
        // userid is sent only when non-empty; null and empty both leave the key out.
        if (!TextUtils.isEmpty(userid)) {
            params.put("userid", userid);
        }
        params.put("tel", tel);
        params.put("code", code);
        AccountHelp.requestCheckMaskedTel(params, new StepCallback(button) {
            @Override
            public void onSuccess(String content, JSONObject jsonObj) {
                // Re-enabled before the token check, so an empty token still leaves the button
                // usable for another try.
                button.setClickable(true);
                String maskedToken = jsonObj == null ? "" : jsonObj.optString("maskedToken", "");
                if (TextUtils.isEmpty(maskedToken)) {
                    ToastUtil.toast("手机号验证失败");
                    return;
                }
                onToken.accept(maskedToken);
            }
        });
    }

    /**
     * 各步骤请求的回调：失败时恢复按钮并提示服务端返回的原因。
     */
    abstract static class StepCallback implements IMissionCallback {
        /**
         * The button this step disabled; onFail restores it.
         */
        private final View button;

        StepCallback(View button) {
            this.button = button;
        }

        @Override
        public void onFail(int resultCode, String reason) {
            button.setClickable(true);
            ToastUtil.toast(reason);
        }
    }
}
