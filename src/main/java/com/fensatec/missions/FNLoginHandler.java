/*
 * The answer to login, register, bind and verify-code requests, delivered on the UI thread.
 */
package com.fensatec.missions;

/**
 * Result of a login request: ret 0 is success, otherwise msg says why.
 */
public interface FNLoginHandler {
    void onLoginResult(int ret, String msg);
}
