/*
 * Real-name verification form. The fields can be prefilled from the name and id extras. A submit
 * is checked locally for name length, ID length and ID validity, then sent through
 * AntiAddiction.query. A successful answer stores the age, feeds the TTL and the real-name flag
 * back into AntiAddiction, restarts its timer and completes any pending pay and login callbacks; a
 * failed one shows the server message and keeps the form open. Back is ignored, so only a verified
 * result or switching account closes the screen.
 */
package com.fensatec.game.sdk.fcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.fensatec.FNContext;
import com.fensatec.FNSdk;
import com.fensatec.analysis.FNActInfo;
import com.fensatec.callback.IFNCompleteCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.runtime.ScreenAdapter;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.game.sdk.china.R;
import com.fensatec.report.ReportHelper;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.ToastUtil;

import java.util.Objects;

import org.json.JSONObject;

public class FcmAuthActivity extends Activity {
    private static final String Tag = "FcmAuthActivity";

    private EditText inputFullName;
    private EditText inputIdCard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FNLog.d(Tag, "onCreate");
        super.onCreate(savedInstanceState);
        ScreenAdapter.setFullScreen(this);
        setContentView(R.layout.fn_china_act_fcm_auth);

        this.inputFullName = findViewById(R.id.fcm_auth_et_full_name);
        this.findViewById(R.id.fcm_auth_iv_full_name_clean).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputFullName.setText("");
            }
        });
        this.inputIdCard = findViewById(R.id.fcm_auth_et_id_card);
        this.findViewById(R.id.fcm_auth_iv_id_card_clean).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputIdCard.setText("");
            }
        });

        Intent intent = getIntent();
        String intentUserName = intent.getStringExtra("name");
        String intentIdCard = intent.getStringExtra("id");

        FNLog.d(Tag, "onCreate >> 姓名 name:" + intentUserName + " 身份证 id:" + intentIdCard);

        // Empty or missing extras leave the fields blank, as happens when onAfterLogin opens the
        // form with empty strings.
        if (!TextUtils.isEmpty(intentUserName)) {
            this.inputFullName.setText(intentUserName);
        }
        if (!TextUtils.isEmpty(intentIdCard)) {
            this.inputIdCard.setText(intentIdCard);
        }

        this.findViewById(R.id.fcm_auth_tv_submit_auth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitAuth();
            }
        });

        this.findViewById(R.id.fcm_auth_tv_switch_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitchAccount();
            }
        });

        ReportHelper.getInstance().addStepEvent(40);

        FcmReport.report("fcm_form", "show", 0);

        FNSdk.reportActivityBehavior(new FNActInfo("100", "realname", "show",
                FNUserinfo.getInstance().IsNewDevice ? "1" : "0"));
    }

    public void onSubmitAuth() {
        String fullName = this.inputFullName.getText().toString().trim();
        // Upper-casing makes a lowercase letter in the ID, such as x, count the same as its
        // capital before validation.
        String idCard = this.inputIdCard.getText().toString().toUpperCase().trim();
        // Each failing check reports its own code: 1 for a name outside 2 to 25 characters, 2 for
        // an ID that isn't 15 or 18 long, 3 for one IdCardUtil rejects.
        if (fullName.length() < 2 || fullName.length() > 25) {
            ToastUtil.toast(this.getString(R.string.fn_china_fcm_name_error));
            FcmReport.report("fcm_form", "submit_error", 1);
            return;
        }
        if (idCard.length() != 15 && idCard.length() != 18) {
            ToastUtil.toast(this.getString(R.string.fn_china_fcm_id_error));
            FcmReport.report("fcm_form", "submit_error", 2);
            return;
        }
        if (!IdCardUtil.isValidCard(idCard)) {
            ToastUtil.toast(this.getString(R.string.fn_china_fcm_id_error));
            FcmReport.report("fcm_form", "submit_error", 3);
            return;
        }
        FcmReport.report("fcm_form", "submit", 0);
        submit(fullName, idCard);
    }

    public void submit(String fullName, String idCard) {
        ReportHelper.getInstance().addStepEvent(41);

        // query takes the ID first and the name second.
        AntiAddiction.getInstance().query(idCard, fullName, new AntiAddiction.VerifyCallback() {
            @Override
            public void verifyResult(JSONObject result) {
                FNLog.d(Tag, "verifyResult: " + result.toString());
                // Any nonzero ret is a failure: the server's msg is toasted and the form stays
                // open for another try.
                if (result.optInt("ret") != 0) {
                    ToastUtil.toast(result.optString("msg"));
                    FcmReport.report("fcm_confirm", "result_fail", 0);

                    FNSdk.reportActivityBehavior(new FNActInfo("100", "realname", "fail",
                            FNUserinfo.getInstance().IsNewDevice ? "1" : "0"));

                    FNLog.d(Tag,"verify fail");
                } else {
                    // requireNonNull throws NullPointerException if a success answer has no data
                    // object.
                    onFcmResult(Objects.requireNonNull(result.optJSONObject("data")));
                }
            }
        });
    }

    private void onFcmResult(JSONObject data) {
        FNLog.d(Tag, "onFcmResult: " + data.toString());
        boolean isRealNamed = data.optBoolean("is_real_named");
        boolean needRealName = data.optBoolean("need_real_name");
        int gameTimeTtl = data.optInt("game_time_ttl");
        // A missing fcm_age becomes 0, which startCountTimer treats as no age and so skips the
        // under-12 ban.
        FNUserinfo.getInstance().fcmAge = data.optInt("fcm_age", 0);
        // The form closes only when the user is verified or no longer needs to be; the TTL and
        // timer below are set in either case.
        if (isRealNamed || !needRealName) {
            ToastUtil.toast(this.getString(R.string.fn_china_fcm_auth_success));
            FNLog.d(Tag,"实名认证成功");
            this.finish();
            ReportHelper.getInstance().addStepEvent(42);
        }
        AntiAddiction.getInstance().setAddictionData(gameTimeTtl, needRealName);
        AntiAddiction.getInstance().startCountTimer();

        FNLog.d(Tag,"verify Success");

        IFNCompleteCallback payCallback = AntiAddiction.getInstance().getPayCallback();
        if (payCallback != null) payCallback.Done();

        // A TTL of 0 leaves login incomplete, matching the login ban that startCountTimer shows.
        if (AntiAddiction.getInstance().getGameTimeTTL() == 0) {
            return;
        }

        // startCountTimer has already run and cleared the login callback unless it stopped at the
        // under-12 check, so one is found here only in that case.
        IFNCompleteCallback loginCallback = AntiAddiction.getInstance().getLoginCallback();
        if (loginCallback != null) loginCallback.Done();
    }

    public void onSwitchAccount() {
        // Closes the form and opens the account screen on its default page from the game activity.
        this.finish();
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), AccountTabActivity.class);
        intent.putExtra("router_page", "default");
        FNContext.getInstance().getGameActivity().startActivity(intent);
    }

    /**
     * Zero animations make the form close with no transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * The back press is swallowed, so the form can't be dismissed without verifying or switching
     * account.
     */
    @Override
    public void onBackPressed() {

    }
}
