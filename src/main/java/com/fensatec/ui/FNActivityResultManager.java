/*
 * Forwards every activity result unchanged to the lifecycle broadcast, which passes it to the
 * providers; nothing is filtered by request code here.
 */
package com.fensatec.ui;

import android.content.Intent;

import com.fensatec.lifecycles.FNLifecycleBroadcast;

/**
 * Hands activity results of the SDK's screens on to the providers.
 */
public class FNActivityResultManager {
    private static final FNActivityResultManager INSTANCE = new FNActivityResultManager();

    public static FNActivityResultManager getInstance() {
        return INSTANCE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FNLifecycleBroadcast.getInstance().onLifecycleActivityResult(requestCode, resultCode, data);
    }
}
