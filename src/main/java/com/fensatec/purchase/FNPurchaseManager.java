/*
 * Routes a pay request to the channel registered for its pay type. Registering again under the
 * same type replaces the earlier channel.
 */
package com.fensatec.purchase;

import com.fensatec.callback.IFNCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * The pay channels by pay type.
 */
public class FNPurchaseManager {
    private static final FNPurchaseManager INSTANCE = new FNPurchaseManager();
    private final Map<Integer, IFNChannelPurchase> channels = new HashMap<>();

    public static FNPurchaseManager getInstance() {
        return INSTANCE;
    }

    public void registerPurchaseChannel(int payType, IFNChannelPurchase channel) {
        channels.put(payType, channel);
    }

    /**
     * A pay type with no channel fails at once with code -1 and the type in the message, for
     * example not_support_pay_type_3, and a null callback is skipped. Otherwise the channel gets
     * the same type, order and callback.
     */
    public void Pay(int payType, FNOrderInfo orderInfo, IFNCallback<FNOrderResult> callback) {
        IFNChannelPurchase channel = channels.get(payType);
        if (channel == null) {
            if (callback != null) callback.onError(-1, "not_support_pay_type_" + payType);
            return;
        }
        channel.Pay(payType, orderInfo, callback);
    }
}
