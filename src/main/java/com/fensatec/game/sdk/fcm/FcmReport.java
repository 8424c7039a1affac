/*
 * Posts a real-name form event (form, action and a numeric code) as string parameters to the
 * report path under the FN_CGI_PREFIX meta-data prefix, using FNMissions. Callers get nothing
 * back: success and failure are only logged.
 */
package com.fensatec.game.sdk.fcm;

import com.fensatec.callback.IMissionCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.constants.MetaDataConstants;
import com.fensatec.missions.FNMissions;
import com.fensatec.util.FNUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends real-name form events to the server. The result is only logged.
 */
public class FcmReport {
    private static final String TAG = "FcmReport";

    public static void report(String form, String action, int code) {
        FNLog.d(TAG, "report >> form:" + form + " action:" + action + " code:" + code);
        Map<String, String> params = new HashMap<>();
        params.put("form", form);
        params.put("action", action);
        // The code is sent as a decimal string because every parameter value is a String.
        params.put("code", String.valueOf(code));
        // The URL is rebuilt on each call from application meta-data.
        String url = FNUtils.getApplicationMetaData(MetaDataConstants.FN_CGI_PREFIX) + "/app/v1/report";
        FNMissions.addMission(url, params, new IMissionCallback() {
            @Override
            public void onSuccess(String content, JSONObject jsonObj) {
                FNLog.d(TAG, "report onSuccess:" + content);
            }

            @Override
            public void onFail(int resultCode, String reason) {
                FNLog.w(TAG, "report onFail:" + resultCode + "," + reason);
            }
        });
    }
}
