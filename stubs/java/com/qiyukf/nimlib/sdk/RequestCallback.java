/*
 * Stand-in for the QiYu customer service SDK: not the vendor's SDK. Written from the project's calls
 * (QiYuKfApi).
 */
package com.qiyukf.nimlib.sdk;

/**
 * Result of an asynchronous request.
 */
public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFailed(int code);

    void onException(Throwable exception);
}
