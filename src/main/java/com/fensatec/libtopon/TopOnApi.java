/*
 * Wraps global setup of the AnyThink ad SDK (ATSDK) behind a lazily created singleton. init reads
 * the app ID and key from application metadata, initializes the SDK, logs its version and turns on
 * debug tooling when FN_DEBUG metadata says so. start starts the SDK, while initAd and showAd hand
 * off to the TopOnRewardVideo singleton. As TopOnProvider drives it, init runs only after privacy
 * consent, and start always runs right before initAd.
 */
package com.fensatec.libtopon;

import android.content.Context;

import com.anythink.core.api.ATDebuggerConfig;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.DeviceInfoCallback;
import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.util.FNUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TopOnApi {
    private static final String TAG = TopOnApi.class.getSimpleName();

    private static TopOnApi instance = null;

    /**
     * The unlocked check lets later calls skip the monitor; the second null check inside the lock
     * stops two threads that both saw null from each building an instance.
     */
    public static TopOnApi getInstance() {

        if (null != instance) {
            return instance;
        }

        synchronized (FNContext.class) {
            if (null == instance) {
                instance = new TopOnApi();
            }
        }

        return instance;
    }

    public void init() {
        FNLog.d(TAG, "init >>");

        Context context = FNContext.getInstance().getApplicationContext();

        // Both credentials are read from application metadata under FN_TOPON_APP_ID and
        // FN_TOPON_APP_KEY on every init call.
        ATSDK.init(context, FNUtils.getApplicationMetaData("FN_TOPON_APP_ID"), FNUtils.getApplicationMetaData("FN_TOPON_APP_KEY"));

        FNLog.d(TAG, "init TopOn Version:" + ATSDK.getSDKVersionName());

        // Debug setup runs after ATSDK.init, so the SDK is already initialized when the debug
        // calls below reach it.
        setDebugModel(context);
    }

    public void start() {
        FNLog.d(TAG, "start >>");

        ATSDK.start();

        FNLog.d(TAG, "start >> called");
    }

    public void initAd() {
        FNLog.d(TAG, "initAd >>");

        TopOnRewardVideo.getInstance().initAd();
    }

    public void showAd() {
        FNLog.d(TAG, "showAd >>");

        TopOnRewardVideo.getInstance().showAd();
    }

    private void setDebugModel(Context context) {
        String debugTag = FNUtils.getApplicationMetaData("FN_DEBUG");
        // Any value other than the exact lowercase string "true", a missing one included, leaves
        // network logging, integration checking and test mode off.
        if (!"true".equals(debugTag)) {
            return;
        }

        ATSDK.setNetworkLogDebug(true);
        ATSDK.integrationChecking(context);

        ATSDK.testModeDeviceInfo(context, new DeviceInfoCallback() {
            @Override
            public void deviceInfo(String deviceInfoJson) {
                FNLog.i(TAG, "testModeDeviceInfo，deviceInfo:" + deviceInfoJson);
                // Stays null if the JSON fails to parse; if it parses but lacks an AndroidID key,
                // optString yields an empty string instead. In both cases setDebuggerConfig below
                // still runs with that value.
                String androidID = null;
                try {
                    JSONObject deviceInfo = new JSONObject(deviceInfoJson);
                    androidID = deviceInfo.optString("AndroidID");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ATSDK.setDebuggerConfig(context, androidID, new ATDebuggerConfig.Builder(15).build());
            }
        });
    }
}
