/*
 * Stand-in for the TopOn/AnyThink ads SDK: not the vendor's SDK. Written from the project's calls
 * (TopOnApi); it keeps the init state in memory and serves no ads network.
 */
package com.anythink.core.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK entry: init state, start flag and debug logging.
 */
public class ATSDK {
    private static final String TAG = "ATSDK";
    private static final String VERSION_NAME = "standin-1.0";

    private static String appId;
    private static String appKey;
    private static boolean started = false;
    private static boolean networkLogDebug = false;

    /**
     * Only stores the id and key, and logs when debug logging is on. The AnyThink SDK's init also
     * sets the SDK up for serving ads; this stub does nothing of the kind.
     */
    public static synchronized void init(Context context, String appId, String appKey) {
        ATSDK.appId = appId;
        ATSDK.appKey = appKey;
        if (networkLogDebug) {
            Log.d(TAG, "init appId:" + appId);
        }
    }

    public static String getSDKVersionName() {
        return VERSION_NAME;
    }

    public static synchronized void start() {
        started = true;
    }

    public static synchronized void setNetworkLogDebug(boolean debug) {
        networkLogDebug = debug;
    }

    /**
     * Logs whether init and start have happened with a non-empty app id and key.
     */
    public static synchronized void integrationChecking(Context context) {
        boolean keysSet = appId != null && !appId.isEmpty() && appKey != null && !appKey.isEmpty();
        Log.i(TAG, "integrationChecking keys set:" + keysSet + " started:" + started);
    }

    /**
     * Answers on the main looper with {"AndroidID": the context's ANDROID_ID, "" when unknown}.
     */
    public static void testModeDeviceInfo(Context context, final DeviceInfoCallback callback) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final JSONObject info = new JSONObject();
        try {
            info.put("AndroidID", androidId == null ? "" : androidId);
        } catch (JSONException e) {
            Log.w(TAG, "testModeDeviceInfo:" + e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.deviceInfo(info.toString());
            }
        });
    }

    /**
     * Only logs, unlike the AnyThink SDK, where this turns on debug mode for the given device.
     */
    public static synchronized void setDebuggerConfig(Context context, String deviceId, ATDebuggerConfig config) {
        if (networkLogDebug) {
            Log.d(TAG, "setDebuggerConfig deviceId:" + deviceId + " config:" + config);
        }
    }
}
