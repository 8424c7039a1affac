/*
 * Stand-in for the TopOn/AnyThink ads SDK: not the vendor's SDK. Written from the project's calls
 * (TopOnRewardVideo). Loads are simulated on the main looper; no network is asked.
 */
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Auto-loading reward video. Each registered placement holds at most one loaded ad; showing it
 * uses it up, and the placement loads again right after the close.
 */
public class ATRewardVideoAutoAd {
    private static final double DEFAULT_ECPM = 1.0;

    private static final Set<String> autoPlacements = new HashSet<>();
    private static final Map<String, ATAdInfo> loadedAds = new HashMap<>();
    private static final Map<String, Double> ecpms = new HashMap<>();
    private static final Map<String, Map<String, Object>> localExtras = new HashMap<>();
    private static ATRewardVideoAutoLoadListener loadListener;

    /**
     * Test-only hook: the eCPM (RMB) of ads loaded for placementId after this call; default 1.0.
     */
    public static synchronized void setEcpm(String placementId, double ecpm) {
        ecpms.put(placementId, ecpm);
    }

    /**
     * Registers the placements and loads one ad for each; results reach listener on the main
     * looper.
     */
    public static void init(Activity activity, String[] placementIds, ATRewardVideoAutoLoadListener listener) {
        // The activity is ignored and no SDK or ad network is set up here; every registered
        // placement just gets a ready ad, where the SDK requests ads from its networks.
        synchronized (ATRewardVideoAutoAd.class) {
            loadListener = listener;
            for (String placementId : placementIds) {
                autoPlacements.add(placementId);
            }
        }
        for (String placementId : placementIds) {
            load(placementId);
        }
    }

    public static synchronized ATAdStatusInfo checkAdStatus(String placementId) {
        ATAdInfo adInfo = loadedAds.get(placementId);
        return new ATAdStatusInfo(adInfo != null, adInfo);
    }

    public static synchronized boolean isAdReady(String placementId) {
        return loadedAds.containsKey(placementId);
    }

    public static synchronized void setLocalExtra(String placementId, Map<String, Object> localExtra) {
        // The copy is stored but never read back here, while the SDK passes local extras along
        // with the ad request.
        localExtras.put(placementId, new HashMap<>(localExtra));
    }

    /**
     * Plays the loaded ad of placementId: start, reward, end and close, in that order on the main
     * looper. Without a loaded ad only onRewardedVideoAdPlayFailed is sent.
     */
    public static void show(Activity activity, final String placementId, final ATRewardVideoAutoEventListener listener) {
        final ATAdInfo adInfo;
        final double ecpm;
        synchronized (ATRewardVideoAutoAd.class) {
            adInfo = loadedAds.remove(placementId);
            ecpm = ecpmOf(placementId);
        }
        Handler handler = new Handler(Looper.getMainLooper());
        if (adInfo == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRewardedVideoAdPlayFailed(new AdError("4001", "no ad loaded for placement " + placementId),
                            new ATAdInfo(placementId, ecpm));
                }
            });
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // All four events fire at once in one task and onRewardedVideoAdPlayClicked is
                // never sent, while the SDK spaces them over a full-screen video shown in the
                // activity.
                listener.onRewardedVideoAdPlayStart(adInfo);
                listener.onReward(adInfo);
                listener.onRewardedVideoAdPlayEnd(adInfo);
                listener.onRewardedVideoAdClosed(adInfo);
                boolean reload;
                synchronized (ATRewardVideoAutoAd.class) {
                    reload = autoPlacements.contains(placementId);
                }
                if (reload) {
                    load(placementId);
                }
            }
        });
    }

    private static double ecpmOf(String placementId) {
        Double ecpm = ecpms.get(placementId);
        return ecpm == null ? DEFAULT_ECPM : ecpm;
    }

    /**
     * The ad is stored and the listener told in the same main-looper task, so a loaded callback
     * always finds the ad ready.
     */
    private static void load(final String placementId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ATRewardVideoAutoLoadListener listener;
                synchronized (ATRewardVideoAutoAd.class) {
                    // Every load succeeds here, so onRewardVideoAutoLoadFail is never sent, unlike
                    // network loads in the SDK, which can fail.
                    loadedAds.put(placementId, new ATAdInfo(placementId, ecpmOf(placementId)));
                    listener = loadListener;
                }
                if (listener != null) {
                    listener.onRewardVideoAutoLoaded(placementId);
                }
            }
        });
    }
}
