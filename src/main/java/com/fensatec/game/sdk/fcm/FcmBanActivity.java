/*
 * Shows an anti-addiction notice for a ban type defined in AntiAddiction. launch posts to the UI
 * thread and starts the activity from the game activity, or from the application context in a new
 * task when no game activity is known. The type travels as an int extra. onCreate decides from the
 * type whether confirming ends the game. Both the button and Back go through onConfirm, which
 * closes the notice and, for types that stop play, finishes the game activity's affinity.
 */
package com.fensatec.game.sdk.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.game.sdk.china.R;

/**
 * Anti-addiction notice for one of the AntiAddiction ban types. Types that stop play (login
 * forbidden, time used up, under 12) end the game on confirm; the others only close.
 */
public class FcmBanActivity extends Activity {
    private static final String TAG = "FcmBanActivity";
    private static final String EXTRA_BAN_TYPE = "ban_type";

    /**
     * Set once in onCreate. It is true only for forbid-login, time-out and under-12.
     */
    private boolean mExitGame;

    /**
     * Callable from any thread: the start is posted to the UI thread.
     */
    public static void launch(final int banType) {
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                Activity gameActivity = FNContext.getInstance().getGameActivity();
                Context context = gameActivity != null ? gameActivity : FNContext.getInstance().getApplicationContext();
                Intent intent = new Intent(context, FcmBanActivity.class);
                intent.putExtra(EXTRA_BAN_TYPE, banType);
                if (gameActivity == null) {
                    // Starting an activity from a non-activity context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fn_china_act_fcm_ban);
        // A touch outside does not dismiss the notice, so only the button or Back closes it and
        // onConfirm always runs.
        setFinishOnTouchOutside(false);

        // A missing extra reads as 0, which then matches whichever case has that value, or else
        // falls to the default text with close-only behaviour.
        int banType = getIntent().getIntExtra(EXTRA_BAN_TYPE, 0);
        FNLog.d(TAG, "onCreate >> banType:" + banType);
        mExitGame = banType == AntiAddiction.FORBID_LOGIN || banType == AntiAddiction.GAME_TIMEOUT
                || banType == AntiAddiction.UNDER12_YEARS_OLD;

        ((TextView) findViewById(R.id.fcm_ban_tv_content)).setText(getContent(banType));
        Button btnOk = findViewById(R.id.fcm_ban_btn_ok);
        if (mExitGame) {
            btnOk.setText("退出游戏");
        }
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
    }

    private String getContent(int banType) {
        switch (banType) {
            case AntiAddiction.FORBID_LOGIN:
                return "根据国家防沉迷规定，未成年人仅可在周五、周六、周日和法定节假日每日20时至21时登录游戏。当前时段无法登录游戏，请合理安排游戏时间。";
            case AntiAddiction.GAME_TIME_1_HOUR:
                // Rounds the remaining TTL up to whole minutes, treating it as seconds: 61 gives
                // (61+59)/60 = 2, 60 gives 1, and 0 gives 0.
                int minutes = (AntiAddiction.getInstance().getGameTimeTTL() + 59) / 60;
                return "您的账号已纳入防沉迷系统。根据国家防沉迷规定，您今日剩余游戏时间为" + minutes + "分钟，请合理安排游戏时间。";
            case AntiAddiction.GAME_TIMEOUT:
                return "您今日的游戏时间已用完。根据国家防沉迷规定，您将无法继续游戏，请注意休息。";
            case AntiAddiction.FORBID_PAY:
                return "根据国家防沉迷规定，当前未成年人账号暂时无法充值。";
            case AntiAddiction.UNDER16_PERPAY:
                return "根据国家防沉迷规定，8周岁以上未满16周岁的用户，单次充值金额不得超过50元。";
            case AntiAddiction.UNDER16_MONTHLY_PAY:
                return "根据国家防沉迷规定，8周岁以上未满16周岁的用户，每月充值金额累计不得超过200元。";
            case AntiAddiction.UNDER18_PERPAY:
                return "根据国家防沉迷规定，16周岁以上未满18周岁的用户，单次充值金额不得超过100元。";
            case AntiAddiction.UNDER18_MONTHLY_PAY:
                return "根据国家防沉迷规定，16周岁以上未满18周岁的用户，每月充值金额累计不得超过400元。";
            case AntiAddiction.UNDER12_YEARS_OLD:
                return "根据国家防沉迷规定，本游戏不向未满12周岁的用户提供游戏服务，您将无法继续游戏。";
            default:
                return "根据国家防沉迷规定，当前操作暂不可用。";
        }
    }

    private void onConfirm() {
        FNLog.d(TAG, "onConfirm >> exitGame:" + mExitGame);
        // The notice closes first. finishAffinity then closes the game activity and the activities
        // below it in its task that share its affinity. With no game activity, only the notice
        // closes.
        finish();
        if (mExitGame) {
            Activity gameActivity = FNContext.getInstance().getGameActivity();
            if (gameActivity != null) {
                gameActivity.finishAffinity();
            }
        }
    }

    /**
     * Back does what the button does.
     */
    @Override
    public void onBackPressed() {
        onConfirm();
    }
}
