/*
 * Base class for per-module providers: FNAnalysis builds them through factories, and the SDK's
 * lifecycle broadcast calls their hooks. Subclasses override only the hooks they need, and the
 * context is fixed at construction.
 */
package com.fensatec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * A module's receiver of the SDK's lifecycle calls. Each hook does nothing unless overridden.
 */
public abstract class BaseAnalysisProvider {
    protected final Context appCtx;

    /**
     * Takes an FNContext, not an Android Context, and keeps its application context; FNApplication
     * builds providers only after setting that context.
     */
    public BaseAnalysisProvider(FNContext context) {
        appCtx = context.getApplicationContext();
    }

    public void onLifecycleApplicationCreate() {
    }

    public void onActivityCreate(Activity activity, Bundle savedInstanceState, boolean isMain) {
    }

    public void onActivityResume(Activity activity, boolean isMain) {
    }

    public void onActivityDestroy(Activity activity, boolean isMain) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onTopResumedActivityChanged(boolean isTopResumedActivity, boolean isMain) {
    }

    public void onPrivacyAuthorization(boolean agree) {
    }

    public void onAccountRequestFinished() {
    }

    public void onVersionCheckUpdate() {
    }

    public void onAppUpdate() {
    }

    public void onPlayerLogin() {
    }

    public void onPlayerLogout() {
    }

    public void onPreLoadRewardVideo() {
    }

    /**
     * A provider that doesn't override this reports no ad ready.
     */
    public boolean isReadyAd() {
        return false;
    }

    public void onShowAd() {
    }
}
