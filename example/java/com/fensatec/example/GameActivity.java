/*
 * A minimal host activity whose only view is one TextView, which shows the start-up state, each
 * login outcome and a logout, and which getStatus exposes for checks. onCreate registers the
 * logout notifier before calling FNSdk.Login, so both are in place once the activity is created.
 */
package com.fensatec.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.fensatec.FNSdk;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;

/**
 * The example game's activity: it asks the SDK to log the player in and shows the outcome, and
 * shows when the player logs out.
 */
public class GameActivity extends Activity {
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        status.setText("游戏已启动");
        setContentView(status);
        FNSdk.setLogoutNotifier(() -> status.setText("已退出登录"));
        // Every outcome writes the same TextView, so only the latest one stays visible.
        FNSdk.Login(new FNLoginNotifier() {
            @Override
            public void onSuccess(FNLoginUserinfo userinfo) {
                status.setText("登录成功 " + userinfo.FnUid);
            }

            @Override
            public void onCancel() {
                status.setText("登录取消");
            }

            @Override
            public void onFailed(String code, String msg) {
                status.setText("登录失败 " + code + " " + msg);
            }
        });
    }

    /** The host's part: on API 29+ the SDK learns from this that the player came back. */
    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        super.onTopResumedActivityChanged(isTopResumedActivity);
        // isMain is passed as true unconditionally, after the framework's own handling has run.
        FNLifecycleBroadcast.getInstance().onTopResumedActivityChanged(isTopResumedActivity, true);
    }

    public CharSequence getStatus() {
        return status.getText();
    }
}
