/*
 * The outcome of a share; FNShareManager calls onFailed when no controller exists.
 */
package com.fensatec.share;

public interface IFNShareCallback {
    void onSuccess();

    void onFailed();
}
