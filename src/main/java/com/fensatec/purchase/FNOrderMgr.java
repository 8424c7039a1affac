/*
 * Ends the current order. Each outcome takes the pay notifier from FNNotifierMgr, which clears it,
 * and posts one call to the UI thread, so a second outcome for the same order finds nothing and is
 * dropped. OrderStatus acts only on a failed creation, which it turns into a failed PayResult with
 * "Order Error". A notifier must be set again before the next order.
 */
package com.fensatec.purchase;

import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.notifier.FNNotifierMgr;
import com.fensatec.notifier.FnPaymentNotifier;

/**
 * Hands the outcome of the current order to the pay notifier on the UI thread, once.
 */
public class FNOrderMgr {
    private static final String TAG = "FNOrderMgr";

    public static void OrderStatus(boolean created) {
        FNLog.d(TAG, "OrderStatus >> order created:" + created);
        // The channels call no PayResult when the order request itself failed: it ends here.
        if (!created) PayResult(false, "Order Error");
    }

    public static void PayResult(boolean success, String msg) {
        FNLog.d(TAG, "PayResult >> success:" + success + " msg:" + msg);
        deliver(notifier -> {
            if (success) {
                // The FNOrderResult singleton is shared, and it is read only when the posted call
                // runs.
                notifier.onSuccess(FNOrderResult.getInstance());
            } else {
                notifier.onFailed(FNOrderResult.getInstance(), msg);
            }
        });
    }

    public static void Cancel() {
        FNLog.d(TAG, "Cancel >>");
        deliver(FnPaymentNotifier::onCancel);
    }

    private interface Delivery {
        void to(FnPaymentNotifier notifier);
    }

    private static void deliver(Delivery delivery) {
        FnPaymentNotifier notifier = FNNotifierMgr.takePayNoti();
        // When no notifier was set, or it was already taken, the outcome is dropped and nothing is
        // logged.
        if (notifier == null) return;
        FNContext.getInstance().getUiThreadHandler().post(() -> delivery.to(notifier));
    }
}
