/*
 * Anti-addiction handler that holds the server's limits and gates login and payment on them.
 * setAddictionData stores the game-time TTL and the real-name flag; onAfterLogin then opens the
 * real-name form, starts the timer, or releases the login callback at once. The login and pay
 * callbacks are kept in fields so FcmAuthActivity can fetch and complete them after verification.
 * startCountTimer posts mGameTimeout on the background handler to show the timeout ban, and query
 * sends the name and id to the verification endpoint through the mission queue.
 */
package com.fensatec.game.sdk.fcm;

import android.content.Intent;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNCompleteCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNMissions;
import com.fensatec.protocol.IAntiAddiction;
import com.fensatec.user.FNUserinfo;

import java.util.Map;

import org.json.JSONObject;

public class AntiAddiction implements IAntiAddiction {
    static final String TAG = "AntiAddiction";

    public static final int FORBID_LOGIN = 1; // 禁止登录
    public static final int GAME_TIME_1_HOUR = 2; // 游戏时间提醒
    public static final int GAME_TIMEOUT = 3; // 游戏时间超时
    public static final int FORBID_PAY = 4; // 禁止支付

    /**
     * Ban types for FcmBanActivity.launch; showPayError maps server codes -20001 to -20004 onto
     * these four pay types and -20000 onto FORBID_PAY.
     */
    public static final int UNDER16_PERPAY = 5;
    public static final int UNDER16_MONTHLY_PAY = 6;
    public static final int UNDER18_PERPAY = 7;
    public static final int UNDER18_MONTHLY_PAY = 8;
    public static final int UNDER12_YEARS_OLD = 9;//12岁以下未成年人

    /**
     * Play time left in seconds, scaled by 1000 for postDelayed; 0 forbids login, and a negative
     * value means no timer and no dialog.
     */
    private int mGameTimeTTL;
    private boolean mNeedRealName;

    /**
     * Pending completions; the AntiAddiction paths set each one back to null after calling Done,
     * so it runs once from there.
     */
    private IFNCompleteCallback mLoginCallback;
    private IFNCompleteCallback mPayCallback;

    /** Kept so that a logout can remove it (stopCountTimer). */
    private final Runnable mGameTimeout = new Runnable() {
        @Override
        public void run() {
            AntiAddiction.getInstance().showFcmBanDialog(AntiAddiction.GAME_TIMEOUT);
        }
    };

    public interface VerifyCallback {
        void verifyResult(JSONObject result);
    }

    private AntiAddiction() {

    }

    public void query(String id, String name, VerifyCallback callback) {
        FNMissions.addToQueue(new FNMissions.SendHttpRequestMission("/app/v1/fcm", 5) {
            @Override
            public void onPrepareParam(Map<String, String> params) {
                params.put("id", id);
                params.put("name", name);
            }

            @Override
            protected void onResult(boolean success, String content) {
                super.onResult(success, content);
                FNLog.d(AntiAddiction.TAG, "onResult: " + content);
                // A body that isn't JSON is printed and dropped, so the callback is never called
                // and the form gets no answer.
                try {
                    JSONObject data = new JSONObject(content);
                    if (callback != null) callback.verifyResult(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void setAddictionData(int gameTimeTTL, boolean needRealName) {
        FNLog.d(TAG, "setAddictionData gameTimeTTL:" + gameTimeTTL + " needRealName:" + needRealName);
        mGameTimeTTL = gameTimeTTL;
        mNeedRealName = needRealName;
    }

    public int getGameTimeTTL() {
        return mGameTimeTTL;
    }

    public IFNCompleteCallback getLoginCallback() {
        return mLoginCallback;
    }

    public IFNCompleteCallback getPayCallback() {
        return this.mPayCallback;
    }

    @Override
    public void onAfterLogin(IFNCompleteCallback callback) {
        FNLog.d(TAG, "onAfterLogin");
        mLoginCallback = callback;
        // The real-name check comes before the timer: the form opens with empty fields and the
        // login callback stays pending until the form's result completes it.
        if (mNeedRealName) {
            FNLog.d(TAG, "need real name");
            AntiAddiction.getInstance().showFcmDialog("", "");
        } else if (mGameTimeTTL >= 0) {
            FNLog.d(TAG, "start count down");
            startCountTimer();
        } else if (mLoginCallback != null) {
            FNLog.d(TAG, "onAfterLogin done");
            mLoginCallback.Done();
            mLoginCallback = null;
        }
    }

    @Override
    public void onPayLimit(int errorCode, IFNCompleteCallback callback) {
        FNLog.d(TAG, "onPayLimit limitCode:" + errorCode);
        // The dialog is only launched, not awaited; the pay callback completes right away and is
        // cleared, so getPayCallback returns null until the next call.
        mPayCallback = callback;
        showPayError(errorCode);
        if (mPayCallback != null) {
            mPayCallback.Done();
            mPayCallback = null;
        }
    }

    private void showPayError(final int errorCode) {
        FNLog.d(TAG, "showPayError errorCode:" + errorCode);
        // Codes outside -20004 to -20000 show nothing, yet onPayLimit still completes the
        // callback.
        switch (errorCode) {
            case -20004:
                AntiAddiction.this.showFcmBanDialog(AntiAddiction.UNDER18_MONTHLY_PAY);
                break;
            case -20003:
                AntiAddiction.this.showFcmBanDialog(AntiAddiction.UNDER18_PERPAY);
                break;
            case -20002:
                AntiAddiction.this.showFcmBanDialog(AntiAddiction.UNDER16_MONTHLY_PAY);
                break;
            case -20001:
                AntiAddiction.this.showFcmBanDialog(AntiAddiction.UNDER16_PERPAY);
                break;
            case -20000:
                AntiAddiction.this.showFcmBanDialog(AntiAddiction.FORBID_PAY);
                break;
        }
    }

    public void showFcmDialog(String name, String idCard) {
        FNLog.d(TAG, "showFcmDailog >> 姓名：" + name + " 身份证：" + idCard);
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), FcmAuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        intent.putExtra("name", name);
        intent.putExtra("id", idCard);

        FNContext.getInstance().getGameActivity().startActivity(intent);
    }

    public void showFcmBanDialog(int banType) {
        FNLog.d(TAG, "showFcmBanDialog >> type:" + banType);
        FcmBanActivity.launch(banType);
    }

    /** Removes the pending timeout of the player who logged out. */
    public void stopCountTimer() {
        FNContext.getInstance().getBgThreadHandler().removeCallbacks(mGameTimeout);
    }

    public void startCountTimer() {
        FNLog.d(TAG, "startCountTimer >> mGameTimeTTL:" + mGameTimeTTL);

        // Ages 1 to 11 get the under-12 ban and return before the login callback, which stays
        // pending; an age of 0 skips this check.
        if (FNUserinfo.getInstance().fcmAge > 0 && FNUserinfo.getInstance().fcmAge < 12) {
            FNLog.w(TAG, "startCountTimer >>:" + mGameTimeTTL);
            AntiAddiction.getInstance().showFcmBanDialog(AntiAddiction.UNDER12_YEARS_OLD);
            return;
        }

        // E.g. a TTL of 3600 shows the reminder and posts the timeout 3,600,000 ms later; a TTL of
        // 0 shows the login ban instead.
        if (mGameTimeTTL == 0) {
            AntiAddiction.getInstance().showFcmBanDialog(AntiAddiction.FORBID_LOGIN);
        } else if (mGameTimeTTL > 0) {
            AntiAddiction.getInstance().showFcmBanDialog(AntiAddiction.GAME_TIME_1_HOUR);
            FNContext.getInstance().getBgThreadHandler().postDelayed(mGameTimeout, mGameTimeTTL * 1000L);
        }

        // With a TTL of 0 the login callback is kept, so login is not completed; negative or
        // positive TTLs release it.
        if (mLoginCallback != null && mGameTimeTTL != 0) {
            mLoginCallback.Done();
            mLoginCallback = null;
        }
    }

    public static AntiAddiction getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final AntiAddiction INSTANCE = new AntiAddiction();
    }
}
