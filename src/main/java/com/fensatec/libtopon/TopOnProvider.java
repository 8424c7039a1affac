/*
 * Adapts the host's analysis-provider lifecycle callbacks to the rewarded video ad SDK. Privacy
 * consent triggers SDK init, a preload request starts the SDK and sets up placements, and
 * readiness checks and show requests go straight to TopOnRewardVideo. Application creation only
 * logs.
 */
package com.fensatec.libtopon;

import com.fensatec.BaseAnalysisProvider;
import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;

public class TopOnProvider extends BaseAnalysisProvider {

    final static String TAG = TopOnProvider.class.getSimpleName();

    public TopOnProvider(FNContext context) {
        super(context);
    }

    @Override
    public void onLifecycleApplicationCreate() {
        FNLog.d(TAG, "onLifecycleApplicationCreate >>");

    }

    @Override
    public void onPrivacyAuthorization(boolean agree) {
        FNLog.d(TAG, "onPrivacyAuthorization >> agree:" + agree);

        // A refusal only logs a warning and returns, so TopOnApi.init never runs and the SDK stays
        // uninitialized.
        if (!agree) {
            FNLog.w(TAG, "onPrivacyAuthorization not agree:" + false);
            return;
        }

        TopOnApi.getInstance().init();
    }

    @Override
    public void onPreLoadRewardVideo() {
        FNLog.d(TAG, "onPreLoadRewardVideo >>");

        // start is called before initAd, so the SDK is started before placements are fetched and
        // registered for auto-loading.
        TopOnApi.getInstance().start();
        TopOnApi.getInstance().initAd();
    }

    @Override
    public boolean isReadyAd() {
        FNLog.d(TAG, "isReadyAd >>");

        return TopOnRewardVideo.getInstance().isAdReady();
    }

    @Override
    public void onShowAd() {
        FNLog.d(TAG, "onShowAd >>");

        TopOnApi.getInstance().showAd();
    }

}
