/*
 * Both outcomes may carry a JSON object; failure adds an integer code.
 */
package com.fensatec;

import org.json.JSONObject;

/**
 * Result of a core request whose answer is a JSON object.
 */
public interface IFNHandler {
    void onSuccess(JSONObject obj);

    void onFail(int code, String msg, JSONObject obj);
}
