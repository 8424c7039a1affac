/*
 * The outcome of a login or bind, with the code passed as text.
 */
package com.fensatec.notifier;

/**
 * The game's login callback.
 */
public interface FNLoginNotifier {
    void onSuccess(FNLoginUserinfo userinfo);

    void onCancel();

    void onFailed(String code, String msg);
}
