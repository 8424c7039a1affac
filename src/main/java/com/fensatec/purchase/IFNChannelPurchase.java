/*
 * A pay channel that FNPurchaseManager calls with the pay type it was registered under.
 */
package com.fensatec.purchase;

import com.fensatec.callback.IFNCallback;

public interface IFNChannelPurchase {
    IFNChannelPurchase getNewInstance();

    void Pay(int paytype, FNOrderInfo orderInfo, IFNCallback<FNOrderResult> callback);
}
