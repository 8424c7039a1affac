/*
 * Pairs the share's key-value parameters with its outcome callback, both fixed at construction.
 * FNShareManager accepts null params or a null callback when it reports failure.
 */
package com.fensatec.share;

import java.util.Map;

/**
 * What the game wants shared, with the callback for the outcome.
 */
public class ShareParams {
    private final Map<String, String> extraParams;
    private final IFNShareCallback callback;

    public ShareParams(Map<String, String> extraParams, IFNShareCallback callback) {
        this.extraParams = extraParams;
        this.callback = callback;
    }

    public IFNShareCallback getCallback() {
        return callback;
    }

    public Map<String, String> getExtraParams() {
        return extraParams;
    }
}
