/*
 * Called at most once per setPayNoti, because FNOrderMgr takes it first, and always on the UI
 * thread.
 */
package com.fensatec.notifier;

import com.fensatec.purchase.FNOrderResult;

/**
 * The pay channel's listener for the outcome of the current order.
 */
public interface FnPaymentNotifier {
    void onSuccess(FNOrderResult result);

    void onCancel();

    void onFailed(FNOrderResult result, String errMsg);
}
