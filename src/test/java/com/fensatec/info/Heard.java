/*
 * Collects every callback the SDK makes as a short string in items, in order, so one list
 * assertion checks what was reported and when.
 */
package com.fensatec.info;

import com.fensatec.callback.IFNCallback;
import com.fensatec.share.IFNShareCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Records, in order, what the SDK reported to a game's callback.
 */
class Heard<T> implements IFNCallback<T>, IFNQueryInfoCallback<T>, IFNShareCallback {
    /**
     * onSuccess(T) adds "ok " plus the result's string form, while onSuccess() adds just "ok".
     */
    final List<String> items = new ArrayList<>();

    @Override
    public void onSuccess(T result) {
        items.add("ok " + result);
    }

    @Override
    public void onSuccess() {
        items.add("ok");
    }

    @Override
    public void onFailed() {
        items.add("failed");
    }

    @Override
    public void onCancel() {
        items.add("cancel");
    }

    @Override
    public void onError(int code, String msg) {
        items.add("error " + code + " " + msg);
    }
}
