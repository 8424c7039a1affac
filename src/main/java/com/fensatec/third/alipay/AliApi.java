/*
 * Pays through the Alipay client SDK. The environment is chosen first, and the blocking pay call
 * then runs on a new thread named AliPay. Its result map is turned, on the UI thread, into exactly
 * one of the callback's outcomes. The singleton is created lazily through a holder class.
 */
package com.fensatec.third.alipay;

import android.app.Activity;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.log.FNLog;

import java.util.Map;

/**
 * Native Alipay payment through the Alipay client SDK.
 */
public class AliApi {
    private static final String TAG = "AliApi";

    private AliApi() {
    }

    private static class SingletonHolder {
        private static final AliApi INSTANCE = new AliApi();
    }

    public static AliApi getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Pays a server-signed order string. The SDK call blocks, so it runs on its own thread; the
     * result comes back on the UI thread: resultStatus 9000 is onSuccess (with the status as
     * text, like the WeChat channel's "0"), 6001 is onCancel, anything else onError with the memo.
     *
     * @param sandbox 1 selects the Alipay sandbox environment
     */
    public void pay(final String orderInfo, int sandbox, final IFNCallback<String> cb) {
        // The environment is set before the pay task is created, so it applies to this payment;
        // any sandbox value other than 1 means the live service.
        EnvUtils.setEnv(sandbox == 1 ? EnvUtils.EnvEnum.SANDBOX : EnvUtils.EnvEnum.ONLINE);
        // The game activity is read here, on the calling thread, and handed to the pay task.
        final Activity activity = FNContext.getInstance().getGameActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                FNLog.d(TAG, "payV2 result:" + result);
                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        String status = result.get("resultStatus");
                        if ("9000".equals(status)) {
                            cb.onSuccess(status);
                        } else if ("6001".equals(status)) {
                            cb.onCancel();
                        } else {
                            // A missing or non-numeric status keeps -1, so a null resultStatus
                            // gives onError(-1, memo). A numeric one such as 4000 is passed on as
                            // the code.
                            int code = -1;
                            try {
                                code = Integer.parseInt(status);
                            } catch (NumberFormatException e) {
                                FNLog.w(TAG, "resultStatus not a number:" + status);
                            }
                            cb.onError(code, result.get("memo"));
                        }
                    }
                });
            }
        }, "AliPay").start();
    }
}
