/*
 * Shows an account name and password passed in as fragment arguments. When the enter button is
 * tapped, it stores them for later automatic login, closes the hosting activity and reports the
 * current login user as a success. onViewCreated copies "account_name" and "account_pwd" into the
 * two fields, which enterGame reads later.
 */
package com.fensatec.game.sdk.account.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensatec.FNContext;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.game.sdk.china.R;
import com.fensatec.login.FNLoginManager;
import com.fensatec.user.FNUserinfo;

public class AccountTipsFragment extends AccountBaseFragment {
    private static final String TAG = "AccountTipsFragment";
    /**
     * Stays "" unless onViewCreated finds arguments, and becomes null when the key is absent,
     * which the isEmpty check in enterGame tolerates.
     */
    private String accountName = "";
    private String accountPwd = "";

    // region fragment life cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fn_china_fragment_account_tips, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments neither text is set and the enter button gets no listener, so tapping
        // it does nothing.
        if (arguments == null) {
            return;
        }
        accountName = arguments.getString("account_name");
        TextView tvAccountName = view.findViewById(R.id.account_tips_tv_account_name);
        tvAccountName.setText(accountName);

        accountPwd = arguments.getString("account_pwd");
        TextView tvAccountPwd = view.findViewById(R.id.account_tips_tv_account_pwd);
        tvAccountPwd.setText(accountPwd);

        View btnEnter = view.findViewById(R.id.account_tips_btn_enter);
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterGame();
            }
        });
    }
    // endregion

    private void enterGame() {
        FNLog.d(TAG, "enterGame >>");

        // These keys are the ones AutoLoginFragment.autoAccountLogin reads back, and it needs both
        // of them to attempt an automatic login.
        if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountPwd)) {
            Context applicationContext = FNContext.getInstance().getApplicationContext();
            SharedPreUtil.putString(applicationContext, "loginAccountName", accountName);
            SharedPreUtil.putString(applicationContext, "loginAccountPwd", accountPwd);
        }

        if (getActivity() != null) {
            getActivity().finish();
        }

        // This runs even when nothing was saved, so the login is reported either way.
        FNLoginManager.getInstance().onSuccess(FNUserinfo.getInstance().getLoginUserInfo());
        FNLog.d(TAG, "enterGame >> Login onSuccess！");
    }
}
