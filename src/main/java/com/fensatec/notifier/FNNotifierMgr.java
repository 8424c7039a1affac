/*
 * Static holders. The pay notifier is handed out once under a lock, so each order's outcome
 * reaches one listener. The ad notifier is a plain field, and setting it replays onLoaded for
 * loads that were counted while it was unset.
 */
package com.fensatec.notifier;

/**
 * The current pay notifier and the game's ad notifier.
 */
public class FNNotifierMgr {
    private static FnPaymentNotifier payNoti;
    private static FNAdNotifier adNoti;
    /** Ad loads that arrived while the game had no ad notifier. */
    public static int holdAdLoadedCb;

    public static synchronized void setPayNoti(FnPaymentNotifier notifier) {
        payNoti = notifier;
    }

    /** The pay notifier, handed out once: each order has one outcome. */
    public static synchronized FnPaymentNotifier takePayNoti() {
        FnPaymentNotifier notifier = payNoti;
        payNoti = null;
        return notifier;
    }

    public static void setAdNoti(FNAdNotifier notifier) {
        adNoti = notifier;
        // Any count above zero gives one replay, so three held loads give a single onLoaded.
        if (notifier != null && holdAdLoadedCb > 0) {
            holdAdLoadedCb = 0;
            notifier.onLoaded();
        }
    }

    public static FNAdNotifier getAdNoti() {
        return adNoti;
    }
}
