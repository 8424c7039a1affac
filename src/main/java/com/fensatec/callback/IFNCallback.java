/*
 * Exactly three outcome methods; only success carries a value of type T.
 */
package com.fensatec.callback;

/**
 * Outcome of a call made for the game: success with a value, cancel, or error.
 */
public interface IFNCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(int code, String msg);
}
