/*
 * Lets the user replace the account's bound phone in two steps on one screen: first the currently
 * bound number is verified with a phone code, which yields a token, then the new number is bound
 * with its own code plus that token. The maskedToken field is the only state that tells the shared
 * Next button which step is active. On success the fragment shows a toast and finishes the hosting
 * activity.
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

import org.json.JSONObject;

/**
 * 换绑手机号：先校验原手机号取得 maskedToken，再绑定新手机号。
 */
public class AccountReBindFragment extends AccountBaseFragment {
    private static final String TAG = "AccountReBindFragment";
    /**
     * Stays empty until checkOldTel's callback stores the token. The Next handler uses emptiness
     * to choose the step, so clearing it sends the user back to the old-number check.
     */
    private String maskedToken = "";
    private Button btnNext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fn_china_fragment_account_rebind, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        TextView tvMaskedTel = view.findViewById(R.id.account_rebind_tv_masked_tel);
        // With no arguments, the label ends at the colon with no number after it.
        tvMaskedTel.setText("已绑定手机号：" + (arguments == null ? "" : arguments.getString(MASKED_TEL, "")));

        EditText etOldPhoneNum = view.findViewById(R.id.account_rebind_et_old_phone_num);
        EditText etOldPhoneCode = view.findViewById(R.id.account_rebind_et_old_phone_code);
        TextView tvOldSend = view.findViewById(R.id.account_rebind_tv_old_send_phone_code);
        // Each send button reads its own number field, so the old and new codes are requested
        // separately.
        tvOldSend.setOnClickListener(v -> AccountPwdFragment.sendPhoneCode(this, etOldPhoneNum.getText().toString().trim(), tvOldSend, etOldPhoneCode));

        EditText etNewPhoneNum = view.findViewById(R.id.account_rebind_et_new_phone_num);
        EditText etNewPhoneCode = view.findViewById(R.id.account_rebind_et_new_phone_code);
        TextView tvNewSend = view.findViewById(R.id.account_rebind_tv_new_send_phone_code);
        tvNewSend.setOnClickListener(v -> AccountPwdFragment.sendPhoneCode(this, etNewPhoneNum.getText().toString().trim(), tvNewSend, etNewPhoneCode));

        View llStepOld = view.findViewById(R.id.account_rebind_ll_step_old);
        View llStepNew = view.findViewById(R.id.account_rebind_ll_step_new);
        btnNext = view.findViewById(R.id.account_rebind_btn_next);
        btnNext.setOnClickListener(v -> {
            if (isFastDoubleClick()) {
                return;
            }
            // An empty token means the old number is not yet verified. Once the token is set,
            // every later tap goes to updateTel.
            if (TextUtils.isEmpty(maskedToken)) {
                checkOldTel(etOldPhoneNum.getText().toString().trim(), etOldPhoneCode.getText().toString().trim(), llStepOld, llStepNew);
            } else {
                updateTel(etNewPhoneNum.getText().toString().trim(), etNewPhoneCode.getText().toString().trim());
            }
        });

        view.findViewById(R.id.account_rebind_tv_close).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
    }

    private void checkOldTel(String tel, String code, View llStepOld, View llStepNew) {
        // Passes null as the account name, where the password-retrieve flow passes the account it
        // looked up. The lambda stores the token, swaps the panels and relabels the button to 确定.
        AccountPwdFragment.checkMaskedTel(null, tel, code, btnNext, token -> {
            maskedToken = token;
            llStepOld.setVisibility(View.GONE);
            llStepNew.setVisibility(View.VISIBLE);
            btnNext.setText("确定");
        });
    }

    private void updateTel(String tel, String code) {
        // Returns before the button is disabled, so an invalid entry leaves it clickable.
        if (AccountPwdFragment.isTelOrCodeInvalid(tel, code)) {
            return;
        }
        // StepCallback receives btnNext. The onSuccess below does not make it clickable again,
        // because the activity is finished.
        btnNext.setClickable(false);
        AccountHelp.requestUpdateTel(tel, code, maskedToken, new AccountPwdFragment.StepCallback(btnNext) {
            @Override
            public void onSuccess(String content, JSONObject jsonObj) {
                FNLog.d(TAG, "updateTel >> onSuccess");
                ToastUtil.toast("换绑成功");
                // The fragment may be detached by the time the response arrives, so the activity
                // is checked for null first.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }
}
