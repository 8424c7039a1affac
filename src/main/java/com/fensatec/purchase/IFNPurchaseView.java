/*
 * A screen that lets the player pick how to pay an order, and reports back through the callback.
 */
package com.fensatec.purchase;

import com.fensatec.callback.IFNCallback;

public interface IFNPurchaseView {
    void PayView(FNOrderInfo orderInfo, IFNCallback<FNOrderResult> callback);
}
