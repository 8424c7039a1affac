/*
 * Passes each lifecycle, login, update and ad event to every provider that FNContext's analysis
 * returns, one provider after another on the caller's thread. Every call goes through each(),
 * which catches any Throwable separately for each provider and logs it, so one failing provider
 * neither stops the others nor reaches the caller. onPrivacyAuthorization also starts a chain:
 * after the providers hear an agreement, device ids are requested with a callback that queues the
 * init request, and a successful init calls onAccountRequestFinished back here. isReadyAd combines
 * the providers' answers with OR.
 */
package com.fensatec.lifecycles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fensatec.BaseAnalysisProvider;
import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNMissions;
import com.fensatec.util.device_id.FNDeviceIdManager;

import java.util.function.Consumer;

/**
 * Hands every lifecycle call on to each module's provider.
 */
public class FNLifecycleBroadcast {
    private static final String TAG = "FNLifecycleBroadcast";
    private static final FNLifecycleBroadcast INSTANCE = new FNLifecycleBroadcast();

    public static FNLifecycleBroadcast getInstance() {
        return INSTANCE;
    }

    /**
     * getProviders() is called again on each event, so every event goes to the current list.
     * Errors as well as exceptions are caught for each provider and logged with the provider's
     * class name, and the loop then goes on to the next provider.
     */
    private void each(Consumer<BaseAnalysisProvider> call) {
        for (BaseAnalysisProvider provider : FNContext.getInstance().getAnalysis().getProviders()) {
            try {
                call.accept(provider);
            } catch (Throwable e) {
                FNLog.e(TAG, "provider " + provider.getClass().getName() + " failed", e);
            }
        }
    }

    public void onLifecycleApplicationCreate() {
        each(BaseAnalysisProvider::onLifecycleApplicationCreate);
    }

    public void onActivityCreate(Activity activity, Bundle savedInstanceState, boolean isMain) {
        each(p -> p.onActivityCreate(activity, savedInstanceState, isMain));
    }

    public void onActivityResume(Activity activity, boolean isMain) {
        each(p -> p.onActivityResume(activity, isMain));
    }

    public void onActivityDestroy(Activity activity, boolean isMain) {
        each(p -> p.onActivityDestroy(activity, isMain));
    }

    public void onLifecycleActivityResult(int requestCode, int resultCode, Intent data) {
        each(p -> p.onActivityResult(requestCode, resultCode, data));
    }

    public void onTopResumedActivityChanged(boolean isTopResumedActivity, boolean isMain) {
        each(p -> p.onTopResumedActivityChanged(isTopResumedActivity, isMain));
    }

    /**
     * After the player agrees, the modules start, the device ids are fetched and then the
     * game's settings are requested from the server.
     */
    public void onPrivacyAuthorization(boolean agree) {
        // Providers hear the answer first, whatever it is. A refusal ends here and no device ids
        // are requested.
        each(p -> p.onPrivacyAuthorization(agree));
        if (agree) {
            // The callback queues the init request with a null listener, so only GameConf,
            // FNContext and the providers see its outcome.
            FNDeviceIdManager.getInstance().requestDeviceIds(() -> FNMissions.addQueryAccountInfoMission(null));
        }
    }

    public void onAccountRequestFinished() {
        each(BaseAnalysisProvider::onAccountRequestFinished);
    }

    public void onVersionCheckUpdate() {
        each(BaseAnalysisProvider::onVersionCheckUpdate);
    }

    public void onAppUpdate() {
        each(BaseAnalysisProvider::onAppUpdate);
    }

    public void onPlayerLogin() {
        each(BaseAnalysisProvider::onPlayerLogin);
    }

    public void onPlayerLogout() {
        each(BaseAnalysisProvider::onPlayerLogout);
    }

    public void onPreLoadRewardVideo() {
        each(BaseAnalysisProvider::onPreLoadRewardVideo);
    }

    public boolean isReadyAd() {
        // A one-element array is used because a lambda can only capture effectively final locals.
        // The |= operator still calls every provider, and any true answer wins: answers false,
        // true and false give true. A provider that throws leaves the flag unchanged.
        boolean[] ready = {false};
        each(p -> ready[0] |= p.isReadyAd());
        return ready[0];
    }

    public void onShowAd() {
        each(BaseAnalysisProvider::onShowAd);
    }
}
