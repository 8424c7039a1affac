/*
 * AccountHelp requests report through it; StepCallback supplies a shared onFail for the account
 * fragments' steps.
 */
package com.fensatec.callback;

import org.json.JSONObject;

/**
 * Result of a mission: ret 0 gives the message and the "data" object, anything else a failure.
 */
public interface IMissionCallback {
    void onSuccess(String content, JSONObject jsonObj);

    void onFail(int resultCode, String reason);
}
