/*
 * Stand-in for the MSA OAID SDK: not the vendor's SDK. Written from the project's calls
 * (OaidHelper). The "<package>.cert.pem" certificate is the vendor's licence for one app; this
 * stand-in cannot check its issuer's signature, so it refuses every certificate and reads no ids.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IPermissionCallbackListener;

import java.util.Collections;

/**
 * Cert check and id reading, with the result codes OaidHelper compares.
 */
public class MdidSdkHelper {
    public static final int SDK_VERSION_CODE = 1;

    private static final int CERT_ERROR = 1008616;

    /** Refuses every certificate. */
    public static boolean InitCert(Context context, String cert) {
        return false;
    }

    public static void setGlobalTimeout(long timeoutMillis) {
    }

    /** Without an accepted certificate no id is read: the cert error. */
    public static int InitSdk(Context context, boolean log, boolean isGetOAID, boolean isGetVAID, boolean isGetAAID,
                              IIdentifierListener listener) {
        // The listener is never called here, while the MSA SDK reports the ids through onSupport.
        return CERT_ERROR;
    }

    /** Nothing is read without a certificate, so the id permission is denied. */
    public static void requestOAIDPermission(Context context, IPermissionCallbackListener listener) {
        listener.onDenied(Collections.singletonList("com.bun.miitmdid.permission.READ_OAID"));
    }
}
