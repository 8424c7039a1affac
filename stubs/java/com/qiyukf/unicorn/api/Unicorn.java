/*
 * Stand-in for the QiYu customer service SDK: not the vendor's SDK. Written from the project's calls
 * (QiYuKfApi).
 */
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qiyukf.nimlib.sdk.RequestCallback;
import com.qiyukf.unicorn.api.msg.OnPushMessageListener;

/**
 * Service entry. The stand-in opens no chat screen: its state is kept in the public static fields
 * below. Callbacks arrive on the main looper.
 */
public class Unicorn {
    /** The user set by the last successful setUserInfo; null after logout. */
    public static volatile YSFUserInfo currentUserInfo;
    /** Title and source of the last openServiceActivity after init; null before. */
    public static volatile String lastOpenedTitle;
    public static volatile ConsultSource lastOpenedSource;

    private static String appKey;
    private static int nextSetUserInfoFailCode = 0;

    /**
     * Only appKey is kept; context, options and imageLoader are ignored, so no option takes effect
     * here.
     */
    public static synchronized void init(Context context, String appKey, YSFOptions options, UnicornImageLoader imageLoader) {
        Unicorn.appKey = appKey;
    }

    public static synchronized boolean isInit() {
        return appKey != null && !appKey.isEmpty();
    }

    /**
     * Test-only hook: the next setUserInfo fails with code (e.g. 702) instead of storing the user.
     */
    public static synchronized void failNextSetUserInfo(int code) {
        nextSetUserInfoFailCode = code;
    }

    public static void setLocalLanguage(String language, String script) {
    }

    /**
     * Empty body: the listener is dropped and no pushed message ever reaches it, unlike QiYu's
     * SDK, which delivers service messages to it.
     */
    public static void addPushMessageListener(OnPushMessageListener listener) {
    }

    public static void setUserInfo(YSFUserInfo userInfo, final RequestCallback<Void> callback) {
        final int failCode;
        synchronized (Unicorn.class) {
            failCode = nextSetUserInfoFailCode;
            nextSetUserInfoFailCode = 0;
            if (failCode == 0) {
                currentUserInfo = userInfo;
            }
        }
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failCode != 0) {
                    callback.onFailed(failCode);
                } else {
                    callback.onSuccess(null);
                }
            }
        });
    }

    public static void logout() {
        currentUserInfo = null;
    }

    public static void logout(final RequestCallback<Void> callback) {
        currentUserInfo = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(null);
            }
        });
    }

    /**
     * Records title and source as the open chat; ignored before init.
     */
    public static synchronized void openServiceActivity(Context context, String title, ConsultSource source) {
        if (!isInit()) {
            return;
        }
        lastOpenedTitle = title;
        lastOpenedSource = source;
    }
}
