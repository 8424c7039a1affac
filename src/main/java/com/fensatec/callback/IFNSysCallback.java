/*
 * Unlike IFNCallback, it has no cancel outcome, only success or error.
 */
package com.fensatec.callback;

/**
 * Raw result of a request: the body on success, or an error code and text.
 */
public interface IFNSysCallback<T> {
    void onSuccess(T result);

    void onError(int code, String msg);
}
