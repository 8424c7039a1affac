/*
 * Gets the raw body or error text. A thrown JSONException is only logged.
 */
package com.fensatec.missions;

import org.json.JSONException;

public interface FNResponseHandler {
    void onResponse(boolean isSuccess, String response) throws JSONException;
}
