/*
 * Wraps the WeChat Open SDK for login authorization and payment behind one lazily created
 * instance. Init must run first: it reads the app id from manifest metadata, builds the shared
 * static IWXAPI and registers the app. startAuth and startPay each store one pending callback and
 * send a request. WeixinEntryActivity passes each response to onResp, which routes it by type to
 * onLoginResult or onPayResult; these call the callback once and clear it. The host activity calls
 * onResume or onTopResumedActivityChanged, which post a delayed synthetic cancel so that a login
 * left with no response still ends.
 */
package com.fensatec.third.weixin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ToastUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.SecureRandom;
import java.util.Locale;

public class WeixinApi {

    /**
     * Delay in ms before onResume, below Android Q, reports a still-pending login as cancelled.
     */
    static final long RESUMED_CALLBACK_DELAY_TIME = 1000L;
    /**
     * On Android Q and above, the delay before the synthetic cancel runs, and also the window in
     * which losing top-resumed state discards that cancel.
     */
    static final long TOP_RESUMED_INTERVAL_TIME = 1000L;
    private static final String TAG = "WeixinApi";

    /**
     * At most one login and one payment callback are held; a new request replaces an unanswered
     * one.
     */
    private IFNCallback<String> mAuthCallback = null;
    private IFNCallback<String> mPayCallback = null;
    /**
     * Random state sent with the current auth request and compared with the state in the response;
     * null when no login is pending.
     */
    private String mAuthState = null;
    /**
     * Static so WeixinEntryActivity can reach it through getIWXAPI; stays null until Init finds an
     * app id.
     */
    private static IWXAPI api = null;

    /**
     * Time the activity last gained top-resumed state; zero means the pending synthetic cancel is
     * to be skipped.
     */
    private long triggerTopResumedTimestamp = 0L;

    private WeixinApi() {}

    /**
     * Holder idiom: the JVM creates INSTANCE on the first getInstance call, so creation is lazy
     * and happens once even across threads.
     */
    private static class SingletonHolder {
        private static final WeixinApi INSTANCE = new WeixinApi();
    }

    /**
     * Returns null before Init or when the app id is empty, so callers check it.
     */
    public static IWXAPI getIWXAPI() {
        return api;
    }

    public static WeixinApi getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * On an empty app id this returns early and api stays null, so later startAuth and startPay
     * only log and return.
     */
    public void Init() {
        String appId = FNUtils.getApplicationMetaData("FN_APP_ID");
        if (TextUtils.isEmpty(appId)) {
            Log.d(TAG, "FN_APP_ID is empty");
            return;
        }
        Context context = FNContext.getInstance().getApplicationContext();
        Log.d(TAG, "Init appid:" + appId);
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(context, appId, true);
        //注册微信
        api.registerApp(appId);
        //注册广播
        registerReceiver(context, appId);
    }

    /**
     * Calls registerApp again each time the refresh action is broadcast. From API 33 the flag
     * overload is used with RECEIVER_EXPORTED, from API 26 the plain overload, and below API 26 no
     * receiver is registered. Any Throwable is only printed, so Init still completes.
     */
    private void registerReceiver(Context context, final String appid) {
        try {
            // 微信AppID注册广播
            // 注册 REGISTER_RECEIVER_EXPORTED 表示该广播接受者可以接受其他App的广播
            // 注册 REGISTER_RECEIVER_NOT_EXPORTED 表示该广播接受者只接受本App的广播
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                BroadcastReceiver receiver =
                        new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                api.registerApp(appid);
                            }
                        };

                IntentFilter intentFilter = new IntentFilter(
                        "com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
                context.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                BroadcastReceiver receiver =
                        new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                api.registerApp(appid);
                            }
                        };

                IntentFilter intentFilter = new IntentFilter(
                        "com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
                context.registerReceiver(receiver, intentFilter);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads api directly, so it is called only after the null checks in startAuth and startPay.
     */
    public boolean isNotInstallWX() {
        return !api.isWXAppInstalled();
    }

    public void startAuth(IFNCallback<String> mAuthCallback) {
        Log.d(TAG, "startAuthRequest");
        if (api == null) {
            Log.d(TAG, "api is null");
            return;
        }
        this.mAuthCallback = mAuthCallback;
        //先判断是否有微信
        if (isNotInstallWX()) {
            // Without WeChat, the request ends at once as a user cancel, so the caller gets
            // onCancel and the callback is cleared.
            SendAuth.Resp response = new SendAuth.Resp();
            response.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            if (this.mAuthCallback != null) {
                Log.w(TAG, "isWXInstalled >> 设备未安装微信");
                onLoginResult(response);
                ToastUtil.toast("设备未安装微信");
            }
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // A fresh state per request, so a response carrying an older request's state fails the
        // check in onLoginResult.
        mAuthState = newAuthState();
        req.state = mAuthState;
        api.sendReq(req);
    }

    /**
     * Turns 16 SecureRandom bytes into 32 lowercase hex characters; masking with 0xff maps each
     * byte to 0..255, so byte -1 gives 255 and prints as "ff". Locale.US keeps the digits ASCII.
     */
    private static String newAuthState() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    private void onLoginResult(SendAuth.Resp resp) {
        Log.d(TAG, "onLoginResult resp.errCode:" + resp.errCode);
        if (mAuthCallback == null) {
            Log.d(TAG, "mLoginCallback is null");
            return;
        }
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // Success counts only when the returned state equals the one sent; a missing or
                // different state is reported as ERR_AUTH_DENIED. On a match the caller gets
                // resp.code.
                if (mAuthState == null || !mAuthState.equals(resp.state)) {
                    Log.d(TAG, "state mismatch");
                    mAuthCallback.onError(BaseResp.ErrCode.ERR_AUTH_DENIED, "ERR_AUTH_DENIED");
                    break;
                }
                Log.d(TAG, "ERR_OK");
                mAuthCallback.onSuccess(resp.code);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Log.d(TAG, "ERR_USER_CANCEL");
                mAuthCallback.onCancel();
                break;
            default:
                Log.d(TAG, "ERR_AUTH_DENIED");
                mAuthCallback.onError(resp.errCode, "ERR_AUTH_DENIED");
                break;
        }
        // Clearing after every outcome makes the callback fire at most once; delayed synthetic
        // cancels then find it null and do nothing.
        mAuthCallback = null;
        mAuthState = null;
    }

    public void onResp(BaseResp resp) {
        // Response types other than auth and pay are ignored.
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                Log.d(TAG, " type == COMMAND_SENDAUTH");
                onLoginResult((SendAuth.Resp) resp);
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                Log.d(TAG, " type == COMMAND_PAY_BY_WX");
                onPayResult(resp);
                break;
        }
    }


    // 支付回调赋值 PayReq payReq 发起微信支付
    public void startPay(PayReq payReq, IFNCallback<String> mPayCallback) {
        // Holds the callback until onPayResult runs; without WeChat installed, the payment ends at
        // once as a user cancel.
        Log.d(TAG, "pay");
        if (api == null) {
            Log.d(TAG, "api is null");
            return;
        }
        this.mPayCallback = mPayCallback;
        //先判断是否有微信
        if (isNotInstallWX()) {
            SendAuth.Resp response = new SendAuth.Resp();
            response.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            if (this.mPayCallback != null) {
                Log.w(TAG, "isWXInstalled >> 设备未安装微信");
                onPayResult(response);
                ToastUtil.toast("设备未安装微信");
            }
            return;
        }
        api.sendReq(payReq);
    }

    private void onPayResult(BaseResp resp) {
        Log.d(TAG, "onPayResult resp.errCode:" + resp.errCode);
        if (mPayCallback == null) {
            Log.d(TAG, "mPayCallback is null");
            return;
        }
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // Success passes the error code as text, which is "0" because ERR_OK is 0.
                mPayCallback.onSuccess(resp.errCode+"");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                mPayCallback.onCancel();
                break;
            default:
                mPayCallback.onError(resp.errCode, "ERR_AUTH_DENIED");
                break;
        }
        mPayCallback = null;
    }

    /**
     * Below Android Q, resuming with a login pending posts a check that reports a cancel after
     * RESUMED_CALLBACK_DELAY_TIME unless a real response has cleared the callback first.
     */
    public void onResume() {
        Log.d(TAG, "onResume");
        // Android Q及以上由 onTopResumedActivityChanged 处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return;
        }
        if (mAuthCallback == null) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Checked again because a real response can arrive during the delay.
                if (mAuthCallback == null) {
                    return;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
                Log.w(TAG, "onResume >> 模拟用户取消登录回调");
                onLoginResult(resp);
            }
        };
        FNContext.getInstance().getUiThreadHandler().postDelayed(runnable, RESUMED_CALLBACK_DELAY_TIME);
    }

    // API 29(Android Q) 新增
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        Log.d(TAG, "onTopResumedActivityChanged isTopResumedActivity:" + isTopResumedActivity);
        // Android Q以前没有问题无需在此处处理
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        if (!isTopResumedActivity) {
            // 置顶状态结束检查是否为误判
            if (triggerTopResumedTimestamp > 0L
                    && (System.currentTimeMillis() - triggerTopResumedTimestamp) < TOP_RESUMED_INTERVAL_TIME) {
                triggerTopResumedTimestamp = 0L;
            }
            return;
        }
        // 置顶触发
        triggerTopResumedTimestamp = System.currentTimeMillis();
        if (mAuthCallback == null) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Example: top state gained at t=0 and lost at t=400 zeroes the timestamp, so this
                // run at t=1000 ignores the trigger; if it stays top, the cancel fires at t=1000.
                if (triggerTopResumedTimestamp <= 0L) {
                    Log.w(TAG, "onTopResumedActivityChanged >> 忽略本次触发");
                    return;
                }
                if (mAuthCallback == null) {
                    return;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
                Log.w(TAG, "onTopResumedActivityChanged >> 模拟用户取消登录延迟回调");
                onLoginResult(resp);
            }
        };
        FNContext.getInstance().getUiThreadHandler().postDelayed(runnable, TOP_RESUMED_INTERVAL_TIME);
        Log.i(TAG, "onTopResumedActivityChanged >> 启动延迟函数");
    }
}
