/*
 * Stand-in for the MSA OAID SDK: not the vendor's SDK. Written from the project's calls
 * (OaidHelper). It needs no native library; the stand-in device's ids come from setDeviceIds.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IPermissionCallbackListener;
import com.bun.miitmdid.pojo.IdSupplierImpl;

/**
 * Cert check and id reading. InitSdk answers with the result codes OaidHelper compares.
 */
public class MdidSdkHelper {
    public static final int SDK_VERSION_CODE = 1;

    private static final String TAG = "MdidSdkHelper";
    private static final int RESULT_DELAY_ASYNC = 1008614;
    private static final int DEVICE_NOT_SUPPORTED = 1008612;
    private static final int CERT_ERROR = 1008616;
    private static final String PERMISSION_OAID = "com.bun.miitmdid.permission.READ_OAID";

    private static boolean certInited = false;
    private static long globalTimeoutMillis = 0;
    // null oaid: the device has no id service.
    private static String deviceOaid;
    private static String deviceVaid;
    private static String deviceAaid;

    /**
     * Test-only hook: the ids of the stand-in device. A null oaid means the device is not
     * supported (the default).
     */
    public static synchronized void setDeviceIds(String oaid, String vaid, String aaid) {
        deviceOaid = oaid;
        deviceVaid = vaid;
        deviceAaid = aaid;
    }

    /**
     * Accepts only a non-empty PEM text with a certificate header.
     */
    public static synchronized boolean InitCert(Context context, String cert) {
        certInited = cert != null && !cert.trim().isEmpty() && cert.contains("-----BEGIN CERTIFICATE-----");
        return certInited;
    }

    public static synchronized void setGlobalTimeout(long timeoutMillis) {
        globalTimeoutMillis = timeoutMillis;
    }

    /**
     * Without an accepted cert returns the cert error, on a device without ids the not-supported
     * code; otherwise the requested ids ("" for the others) reach listener on the main looper and
     * the async-result code is returned.
     */
    public static int InitSdk(Context context, boolean log, boolean isGetOAID, boolean isGetVAID, boolean isGetAAID,
                              final IIdentifierListener listener) {
        final IdSupplierImpl supplier;
        synchronized (MdidSdkHelper.class) {
            if (log) {
                Log.d(TAG, "InitSdk certInited:" + certInited + " timeout:" + globalTimeoutMillis);
            }
            if (!certInited) {
                return CERT_ERROR;
            }
            if (deviceOaid == null) {
                return DEVICE_NOT_SUPPORTED;
            }
            supplier = new IdSupplierImpl(isGetOAID ? deviceOaid : "", isGetVAID ? orEmpty(deviceVaid) : "",
                    isGetAAID ? orEmpty(deviceAaid) : "");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSupport(supplier);
            }
        });
        return RESULT_DELAY_ASYNC;
    }

    /**
     * The stand-in device grants the id permission; the answer comes on the main looper.
     */
    public static void requestOAIDPermission(Context context, final IPermissionCallbackListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onGranted(new String[]{PERMISSION_OAID});
            }
        });
    }

    private static String orEmpty(String id) {
        return id == null ? "" : id;
    }
}
