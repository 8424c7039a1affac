/*
 * Stand-in for Alipay's client SDK: not the vendor's SDK. Written from the calls the project's
 * AliApi makes. Billing stand-in: nothing is ever paid; every payment answers "6001" (cancelled by
 * the user) unless a test's own call to setNextResult says otherwise.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * One payment. payV2 blocks, so callers run it off the UI thread.
 */
public class PayTask {
    private static String nextResultStatus;

    /**
     * Kept but never used. Alipay's PayTask opens its cashier from this activity, while this stub
     * shows nothing.
     */
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Test-only hook: the resultStatus of the next payV2 with an order (one-shot), e.g. "9000"
     * paid or "4000" failed.
     */
    public static synchronized void setNextResult(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    /**
     * Answers keys "resultStatus", "result" and "memo". An empty orderInfo gives "4000"; otherwise
     * "6001" unless setNextResult was called. On "9000" result echoes the paid orderInfo, else
     * it is "".
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        // showPayLoading is ignored and the call returns at once, unlike Alipay's payV2, which
        // blocks while the user pays.
        String status;
        if (orderInfo == null || orderInfo.isEmpty()) {
            status = "4000";
        } else {
            synchronized (PayTask.class) {
                status = nextResultStatus == null ? "6001" : nextResultStatus;
                nextResultStatus = null;
            }
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("result", "9000".equals(status) ? orderInfo : "");
        result.put("memo", memoOf(status));
        return result;
    }

    private static String memoOf(String status) {
        switch (status) {
            case "9000":
                return "支付成功";
            case "8000":
                return "正在处理中";
            case "4000":
                return "订单支付失败";
            case "6001":
                return "用户中途取消";
            case "6002":
                return "网络连接出错";
            default:
                return "";
        }
    }
}
