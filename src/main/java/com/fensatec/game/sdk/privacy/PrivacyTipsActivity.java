/*
 * Shows a full-screen second confirmation after the privacy policy is refused and reports the
 * choice only through its result code: the refuse button returns RESULT_OK, which makes
 * PrivacyWebActivity end the process, and the agree-anyway button returns RESULT_CANCELED, which
 * leaves the policy page open.
 */
package com.fensatec.game.sdk.privacy;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.fensatec.common.runtime.ScreenAdapter;
import com.fensatec.game.sdk.china.R;

public class PrivacyTipsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenAdapter.setFullScreen(this);
        setContentView(R.layout.fn_china_act_privacy_tips);

        //点击"不同意"，取消
        findViewById(R.id.privacy_tips_btn_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        //点击"仍然同意"
        findViewById(R.id.privacy_tips_btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * 关闭Activity
     * */
    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations closes the screen with no transition.
        overridePendingTransition(0, 0);
    }

}
