/*
 * Delivers the outcome of one query, either onSuccess with the typed result or onError with a code
 * and message.
 */
package com.fensatec.info;

/**
 * Result of a query made through FNQueryInfoManager or CallManager. Error codes: 400 no
 * controller, 401 local error, 402 response rejected.
 */
public interface IFNQueryInfoCallback<T> {
    void onSuccess(T result);

    void onError(int code, String msg);
}
