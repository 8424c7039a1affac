/*
 * Manages auto-loaded rewarded video ads across a list of placement IDs. initAd fetches placement
 * names and IDs, keeps the IDs whose name starts with "TopOn" and registers them for auto-loading;
 * isAdReady reports whether any of them has an ad; showAd shows the ready placement with the
 * highest RMB eCPM. Two SDK listeners forward load and playback events to the notifier from
 * FNNotifierMgr when one is set, and most of them also record the event through
 * FNDataMissions.addADReportMission. The isShowing and isAdEnd flags carry state from showAd
 * through the playback callbacks to the close callback.
 */
package com.fensatec.libtopon;

import android.text.TextUtils;

import com.anythink.core.api.ATAdConst;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAutoAd;
import com.anythink.rewardvideo.api.ATRewardVideoAutoEventListener;
import com.anythink.rewardvideo.api.ATRewardVideoAutoLoadListener;
import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNDataMissions;
import com.fensatec.missions.FNMissions;
import com.fensatec.missions.FNReplaceResult;
import com.fensatec.notifier.FNNotifierMgr;
import com.fensatec.user.FNUserinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TopOnRewardVideo {
    private final static String TAG = TopOnRewardVideo.class.getSimpleName();

    /**
     * Starts empty. Each non-empty initAd response replaces it with a new list of the TopOn
     * placement IDs found, and that list may itself be empty.
     */
    private ArrayList<String> placementIdList = new ArrayList<>();
    // 是否正在展示
    private boolean isShowing = false;
    /**
     * Set by play-end and reward, cleared by play-start and play-failure; onRewardedVideoAdClosed
     * hands its current value to the notifier's onAdClosed.
     */
    private boolean isAdEnd = false;

    public TopOnRewardVideo() {

    }

    /**
     * Returns the instance held by SmInstanceHolder, which the class loader builds once, on first
     * access to the holder class.
     */
    public static TopOnRewardVideo getInstance() {
        return SmInstanceHolder.smInstance;
    }

    private static final class SmInstanceHolder {
        static final TopOnRewardVideo smInstance = new TopOnRewardVideo();
    }

    // 广告加载监听
    private final ATRewardVideoAutoLoadListener autoLoadListener = new ATRewardVideoAutoLoadListener() {
        // Called with only a placement ID, so the ad's pricing and origin details are fetched
        // again through checkAdStatus and are used here only for the log line below.
        @Override
        public void onRewardVideoAutoLoaded(String placementId) {
            FNLog.d(TAG, "onRewardVideoAutoLoaded placementId:" + placementId);

            ATAdStatusInfo atAdStatusInfo = ATRewardVideoAutoAd.checkAdStatus(placementId);
            ATAdInfo atAdInfo = atAdStatusInfo.getATTopAdInfo();

            String adNetworkType = atAdInfo.getAdNetworkType();
            String currency = atAdInfo.getCurrency();
            // 该定价以currency为单位
            double ecpm = atAdInfo.getEcpm();
            int ecpmLevel = atAdInfo.getEcpmLevel();
            String ecpmPrecision = atAdInfo.getEcpmPrecision();
            String encEcpmInfo = atAdInfo.getEncEcpmInfo();
            // 该定价以RMB_Cent(人民币：分)为单位
            double ecpmWithCurrency = atAdInfo.getEcpmWithCurrency(ATAdConst.CURRENCY.RMB_CENT);
            String country = atAdInfo.getCountry();

            String channel = atAdInfo.getChannel();
            String subChannel = atAdInfo.getSubChannel();
            int abTestId = atAdInfo.getABTestId();

            FNLog.i(TAG, "onRewardVideoAutoLoaded >> atAdStatusInfo" +
                    " adNetworkType:" + adNetworkType +
                    " ecpmWithRMBCent:" + ecpmWithCurrency +
                    " currency:" + currency +
                    " ecpm:" + ecpm +
                    " ecpmLevel:" + ecpmLevel +
                    " ecpmPrecision:" + ecpmPrecision +
                    " encEcpmInfo:" + encEcpmInfo +
                    " country:" + country +

                    " channel:" + channel +
                    " subChannel:" + subChannel +
                    " abTestId:" + abTestId);

            // With no notifier, the load is only counted in holdAdLoadedCb and the method returns,
            // so no report mission is added for this load; with one, onLoaded fires and the report
            // follows.
            if (null == FNNotifierMgr.getAdNoti()) {
                ++FNNotifierMgr.holdAdLoadedCb;
                return;
            } else {
                FNNotifierMgr.getAdNoti().onLoaded();
            }

            // Records the load with a value of 0.0 rather than any eCPM read above.
            FNDataMissions.addADReportMission(placementId, "RewardedVideo", 9, 1, "topon", 0.0);
        }

        @Override
        public void onRewardVideoAutoLoadFail(String placementId, AdError adError) {
            FNLog.e(TAG, "onRewardVideoAutoLoadFail >> placementId:" + placementId + " adError:" + adError);

            // isShowing is true from showAd until the close callback, so a reload failure in that
            // window is only logged: neither onLoadFail nor the report mission runs.
            if (isShowing) {
                FNLog.w(TAG, "onRewardVideoAutoLoadFail >> 广告正在展示中");
                return;
            }

            if (null != FNNotifierMgr.getAdNoti()) {
                FNNotifierMgr.getAdNoti().onLoadFail();
            }

            // Unlike the success path, this report is added whether or not a notifier is set.
            FNDataMissions.addADReportMission(placementId, "RewardedVideo", 9, 3, "topon", 0.0);
        }
    };

    // 广告操作监听
    private final ATRewardVideoAutoEventListener autoEventListener = new ATRewardVideoAutoEventListener() {
        // Each playback callback forwards to the notifier when one is set, and every one except
        // close adds a report mission valued with the ad's eCPM converted to RMB.
        @Override
        public void onRewardedVideoAdPlayStart(ATAdInfo atAdInfo) {
            FNLog.d(TAG, "onRewardedVideoAdPlayStart >> atAdInfo:" + atAdInfo);

            // Clears an end flag left over from an earlier ad, so the close of this ad reports
            // only this ad's outcome.
            isAdEnd = false;
            if (null != FNNotifierMgr.getAdNoti()) {
                FNNotifierMgr.getAdNoti().onPlayStart();
            }

            FNDataMissions.addADReportMission(atAdInfo.getPlacementId(), "RewardedVideo", 3, 1,
                    "topon", atAdInfo.getEcpmWithCurrency(ATAdConst.CURRENCY.RMB));
        }

        @Override
        public void onRewardedVideoAdPlayEnd(ATAdInfo atAdInfo) {
            FNLog.d(TAG, "onRewardedVideoAdPlayEnd >> atAdInfo:" + atAdInfo);

            isAdEnd = true;
            if (null != FNNotifierMgr.getAdNoti()) {
                FNNotifierMgr.getAdNoti().onPlayEnd();
            }

            FNDataMissions.addADReportMission(atAdInfo.getPlacementId(), "RewardedVideo", 4, 1,
                    "topon", atAdInfo.getEcpmWithCurrency(ATAdConst.CURRENCY.RMB));

        }

        @Override
        public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo atAdInfo) {
            FNLog.d(TAG, "onRewardedVideoAdPlayFailed >> adError:" + adError + " atAdInfo:" + atAdInfo);

            // A failed play counts as not ended; isShowing is not touched here and is cleared only
            // when the close callback arrives.
            isAdEnd = false;
            if (null != FNNotifierMgr.getAdNoti()) {
                FNNotifierMgr.getAdNoti().onPlayFailed();
            }

            FNDataMissions.addADReportMission(atAdInfo.getPlacementId(), "RewardedVideo", 3, 4,
                    "topon", atAdInfo.getEcpmWithCurrency(ATAdConst.CURRENCY.RMB));
        }

        @Override
        public void onRewardedVideoAdClosed(ATAdInfo atAdInfo) {
            FNLog.d(TAG, "onRewardedVideoAdClosed >> atAdInfo:" + atAdInfo + " isAdEnd:" + isAdEnd);

            // Clearing isShowing lets later auto-load failures reach the notifier and the report
            // mission again.
            isShowing = false;
            if (null != FNNotifierMgr.getAdNoti()) {
                FNNotifierMgr.getAdNoti().onAdClosed(isAdEnd);
            }
        }

        @Override
        public void onRewardedVideoAdPlayClicked(ATAdInfo atAdInfo) {
            FNLog.d(TAG, "onRewardedVideoAdPlayClicked >> atAdInfo:" + atAdInfo);

            if (null != FNNotifierMgr.getAdNoti()) {
                FNNotifierMgr.getAdNoti().onAdPlayClicked();
            }

            FNDataMissions.addADReportMission(atAdInfo.getPlacementId(), "RewardedVideo", 2, 1,
                    "topon", atAdInfo.getEcpmWithCurrency(ATAdConst.CURRENCY.RMB));
        }

        @Override
        public void onReward(ATAdInfo atAdInfo) {
            FNLog.d(TAG, "onReward >> atAdInfo:" + atAdInfo);

            // A reward also counts as an end, so onAdClosed receives true even if no play-end
            // callback arrived first.
            isAdEnd = true;
            if (null != FNNotifierMgr.getAdNoti()) {
                // The notifier gets the raw eCPM in the ad's own currency, while the report below
                // uses the RMB conversion.
                double ecpm = atAdInfo.getEcpm();
                String currency = atAdInfo.getCurrency();

                FNNotifierMgr.getAdNoti().onReward(ecpm, currency);
            }

            FNDataMissions.addADReportMission(atAdInfo.getPlacementId(), "RewardedVideo", 7, 1,
                    "topon", atAdInfo.getEcpmWithCurrency(ATAdConst.CURRENCY.RMB));
        }
    };

    /**
     * All setup happens inside the FNMissions callback, so until it runs placementIdList keeps its
     * previous value; a repeated call fetches the map again and registers the new list with the
     * SDK.
     */
    public void initAd() {
        FNLog.d(TAG, "initAd >>");

        FNMissions.getPlacementIdMission("rewarded_video", new FNReplaceResult() {
            @Override
            public void onResponse(Map<String, String> responseMap) {
                FNLog.d(TAG, "initAd >> getPlacementIdMission responseMap:" + responseMap);

                // A null or empty response returns before placementIdList is touched, so the
                // previous list and SDK registration stay in place.
                if (null == responseMap || responseMap.isEmpty()) {
                    return;
                }

                Set<String> placementNameKeys = responseMap.keySet();
                if (placementNameKeys.isEmpty()) {
                    FNLog.e(TAG, "initAd >> placementNameKeys.size():" + placementNameKeys.size());
                    return;
                }

                placementIdList = new ArrayList<>();
                Iterator<String> iterator = placementNameKeys.iterator();
                while (iterator.hasNext()) {
                    String placementName = iterator.next();
                    // Only keys with the case-sensitive "TopOn" prefix are used; e.g.
                    // {"TopOn_1":"p1", "Other":"p2", "TopOn_2":""} yields [p1], since the empty ID
                    // is skipped by the check below.
                    if (!placementName.startsWith("TopOn")) {
                        continue;
                    }

                    String placementId = responseMap.get(placementName);
                    FNLog.d(TAG, "placementName:" + placementName + " placementId:" + placementId);
                    if (TextUtils.isEmpty(placementId)) {
                        continue;
                    }

                    placementIdList.add(placementId);
                }

                // Runs even when no TopOn ID was found, in which case an empty array is passed;
                // autoLoadListener then receives the load results for these placements.
                ATRewardVideoAutoAd.init(FNContext.getInstance().getGameActivity(), placementIdList.toArray(new String[]{}), autoLoadListener);

                // One report mission per registered placement, each valued 0.0.
                Iterator<String> finalIterator = placementIdList.iterator();
                while (finalIterator.hasNext()) {
                    String finalPlacementId = finalIterator.next();
                    FNDataMissions.addADReportMission(finalPlacementId, "RewardedVideo", 8, 1, "topon", 0.0);
                }
            }
        });
    }

    /**
     * Checks placements in list order and stops at the first one with an ad, returning true; an
     * empty list, or no ready placement, gives false.
     */
    public boolean isAdReady() {
        FNLog.d(TAG, "isAdReady >>");

        boolean isAdReady = false;
        if (null != placementIdList && !placementIdList.isEmpty()) {
            Iterator<String> iterator = placementIdList.iterator();
            while (iterator.hasNext()) {
                String placementId = iterator.next();
                boolean adReady = ATRewardVideoAutoAd.isAdReady(placementId);
                if (!adReady) {
                    FNLog.w(TAG, "isAdReady >> placementId:" + placementId + " isAdReady:" + adReady);
                    continue;
                }

                isAdReady = true;

                FNLog.i(TAG, "isAdReady >> placementId:" + placementId + " isAdReady:" + adReady);

                break;
            }
        }

        return isAdReady;
    }

    /**
     * Collects the RMB eCPM of every ready placement, shows the highest one after attaching user
     * extras, and otherwise sends onLoadFail. With an empty placement list it returns without
     * doing anything, not even onLoadFail.
     */
    public void showAd() {
        FNLog.d(TAG, "showAd >>");

        if (null != placementIdList && !placementIdList.isEmpty()) {
            // Keyed by placement ID, so a duplicate ID in the list only overwrites its own entry.
            Map<String, Double> ecpmByPlacementId = new HashMap<>();
            Iterator<String> iterator = placementIdList.iterator();
            while (iterator.hasNext()) {
                String placementId = iterator.next();
                ATAdStatusInfo atAdStatusInfo = ATRewardVideoAutoAd.checkAdStatus(placementId);
                boolean adReady = atAdStatusInfo.isReady();
                if (!adReady) {
                    FNLog.w(TAG, "showAd >> placementId:" + placementId + " isAdReady: " + adReady);
                    continue;
                }

                ATAdInfo atAdInfo = atAdStatusInfo.getATTopAdInfo();
                double ecpmWithCurrency = atAdInfo.getEcpmWithCurrency(ATAdConst.CURRENCY.RMB);
                ecpmByPlacementId.put(placementId, ecpmWithCurrency);
            }

            // Starting at 0 with a strict greater-than means a placement is chosen only if its
            // eCPM is positive, and ties go to whichever entry HashMap iteration reaches first;
            // e.g. {a:0.0, b:1.5, c:1.5} picks b or c by iteration order, while {a:0.0} picks
            // none.
            double maxEcpm = 0;
            String maxEcpmPlacementId = null;

            FNLog.d(TAG, "showAd >> localMap:" + ecpmByPlacementId);
            if (!ecpmByPlacementId.isEmpty()) {
                Set<Map.Entry<String, Double>> entrySet = ecpmByPlacementId.entrySet();
                Iterator<Map.Entry<String, Double>> entryIterator = entrySet.iterator();
                while (entryIterator.hasNext()) {
                    Map.Entry<String, Double> entry = entryIterator.next();
                    double ecpmWithCurrency = entry.getValue();
                    if (ecpmWithCurrency > maxEcpm) {
                        maxEcpm = ecpmWithCurrency;
                        maxEcpmPlacementId = entry.getKey();
                    }
                }

                // Still null when every ready placement reported an eCPM of 0 or less, which falls
                // through to onLoadFail below.
                if (!TextUtils.isEmpty(maxEcpmPlacementId)) {
                    setLocalExtra(maxEcpmPlacementId);
                    // Set before show, so a load failure reported once playback begins is already
                    // suppressed by onRewardVideoAutoLoadFail.
                    isShowing = true;
                    ATRewardVideoAutoAd.show(FNContext.getInstance().getGameActivity(), maxEcpmPlacementId, autoEventListener);

                    FNLog.i(TAG, "showAd >> placementId:" + maxEcpmPlacementId + " showing!");
                    return;
                }
            }

            // Reached when no placement is ready or none has a positive eCPM.
            if (null != FNNotifierMgr.getAdNoti()) {
                FNNotifierMgr.getAdNoti().onLoadFail();
            }
        }
    }

    // 设置透传参数
    public void setLocalExtra(String placementId) {
        // Passes the user's FnUid as user_id and LoginType, converted to a string, as
        // user_custom_data for the given placement; showAd calls it for the chosen placement just
        // before showing it.
        Map<String, Object> customMap = new HashMap<>();
        customMap.put("user_id", FNUserinfo.getInstance().FnUid);
        customMap.put("user_custom_data", String.valueOf(FNUserinfo.getInstance().LoginType));

        FNLog.d(TAG, "setLocalExtra >> placementId: " + placementId + " userId: " + FNUserinfo.getInstance().FnUid + " userdata: " + FNUserinfo.getInstance().LoginType);
        ATRewardVideoAutoAd.setLocalExtra(placementId, customMap);
    }
}
