/*
 * Holds the one pay-method picker that a module registers. A later registration replaces it, and
 * getPurchaseView returns null until one is registered.
 */
package com.fensatec.purchase;

/**
 * The registered pay-method picker.
 */
public class FNPurchaseViewManager {
    private static final FNPurchaseViewManager INSTANCE = new FNPurchaseViewManager();
    private IFNPurchaseView purchaseView;

    public static FNPurchaseViewManager getInstance() {
        return INSTANCE;
    }

    public void registerPurchaseView(IFNPurchaseView view) {
        purchaseView = view;
    }

    public IFNPurchaseView getPurchaseView() {
        return purchaseView;
    }
}
