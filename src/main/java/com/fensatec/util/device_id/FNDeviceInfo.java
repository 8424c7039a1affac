/*
 * Holds the user agent for the whole SDK; it reads as "" until setUserAgent is called.
 */
package com.fensatec.util.device_id;

/**
 * Device facts that the SDK reports with its requests.
 */
public class FNDeviceInfo {
    private static final FNDeviceInfo INSTANCE = new FNDeviceInfo();
    private String mUserAgent = "";

    public static FNDeviceInfo getInstance() {
        return INSTANCE;
    }

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    public String getUserAgent() {
        return mUserAgent;
    }
}
