/*
 * Tracks the SDK screen in front through its IFNActivity handler. getActivity returns null
 * whenever no handler is set, including after emptyActivityHandler.
 */
package com.fensatec.ui;

import android.app.Activity;

import com.fensatec.protocol.IFNActivity;

/**
 * The SDK screen in front, if any.
 */
public class FNActivityManager {
    private static final FNActivityManager INSTANCE = new FNActivityManager();
    private IFNActivity activityHandler;

    public static FNActivityManager getInstance() {
        return INSTANCE;
    }

    public void setActivityHandler(IFNActivity handler) {
        activityHandler = handler;
    }

    public void emptyActivityHandler() {
        activityHandler = null;
    }

    public Activity getActivity() {
        return activityHandler == null ? null : activityHandler.getActivity();
    }
}
