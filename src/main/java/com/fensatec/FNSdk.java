/*
 * Static entry points for the game. Each call hands its work to a manager or the lifecycle
 * broadcast and keeps little state here. Only the customer service is held in this class; setting
 * it also updates FNContext's flag, and ShowCustomerService checks it before use. Logout and
 * anti-addiction handlers are stored on FNLoginManager, and ad calls go to the broadcast.
 */
package com.fensatec;

import android.app.Activity;

import com.fensatec.analysis.FNActInfo;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.help.LinkHelp;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.fensatec.login.FNLoginManager;
import com.fensatec.missions.FNMissions;
import com.fensatec.notifier.FNAdNotifier;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLogoutNotifier;
import com.fensatec.notifier.FNNotifierMgr;
import com.fensatec.platform.PlatformManager;
import com.fensatec.protocol.IAntiAddiction;
import com.fensatec.protocol.IFNCustomerService;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.FNPurchaseManager;
import com.fensatec.purchase.FNPurchaseViewManager;
import com.fensatec.share.FNShareManager;
import com.fensatec.share.IFNShareCallback;
import com.fensatec.share.ShareParams;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.user.FNUserinfo;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * What the game calls.
 */
public class FNSdk {
    private static final String TAG = "FNSdk";
    private static IFNCustomerService customerService;

    /** Opens the login screens; the notifier hears the outcome. */
    public static void Login(FNLoginNotifier notifier) {
        // Handed over before the screens open, so it is in place for their outcome.
        FNLoginManager.getInstance().setLoginNotifier(notifier);
        FNLoginManager.loginView.startLoginFragment();
    }

    /** Binds another login type (2: WeChat) to the logged-in player; the notifier hears the outcome. */
    public static void Bind(int loginType, FNLoginNotifier notifier) {
        FNLoginManager.getInstance().Bind(loginType, notifier);
    }

    public static void Logout() {
        FNLoginManager.getInstance().logout();
    }

    public static void setLogoutNotifier(FNLogoutNotifier notifier) {
        // A plain static assignment: a later call overwrites the earlier notifier, and null is
        // stored as given.
        FNLoginManager.logoutNotifier = notifier;
    }

    /** Keeps the game's role (zone, role id, level ...), then runs the link tasks that wait for it. */
    public static void ReportRole(FNRoleinfo role) {
        // Stored before checkTask runs, so the tasks checked there see the new role.
        FNUserinfo.setRoleinfo(role);
        LinkHelp.checkTask(FNContext.getInstance().getApplicationContext(), LinkHelp.TASK_SOURCE_UID);
    }

    /** Opens the pay-method picker for the order. */
    public static void Pay(FNOrderInfo orderInfo, IFNCallback<FNOrderResult> callback) {
        // Goes through the purchase view; the three-argument overload skips it and pays directly.
        FNPurchaseViewManager.getInstance().getPurchaseView().PayView(orderInfo, callback);
    }

    /** Pays the order with the channel of the pay type (6: WeChat, 9: Alipay, 13: sandbox). */
    public static void Pay(int payType, FNOrderInfo orderInfo, IFNCallback<FNOrderResult> callback) {
        FNPurchaseManager.getInstance().Pay(payType, orderInfo, callback);
    }

    public static void CheckUpdate() {
        FNLifecycleBroadcast.getInstance().onVersionCheckUpdate();
    }

    public static void Share(Activity activity, Map<String, String> extraParams, IFNShareCallback callback) {
        FNShareManager.getInstance().share(activity, new ShareParams(extraParams, callback));
    }

    public static void ShowFloatView() {
        PlatformManager.getPlatform().showFloatView();
    }

    public static void HideFloatView() {
        PlatformManager.getPlatform().hideFloatView();
    }

    public static void setAdNotifier(FNAdNotifier notifier) {
        FNNotifierMgr.setAdNoti(notifier);
    }

    public static void PreLoadRewardVideo() {
        FNLifecycleBroadcast.getInstance().onPreLoadRewardVideo();
    }

    public static boolean IsRewardVideoReady() {
        // Answers as the broadcast reports; a provider that doesn't override isReadyAd answers
        // false.
        return FNLifecycleBroadcast.getInstance().isReadyAd();
    }

    public static void ShowRewardVideo() {
        FNLifecycleBroadcast.getInstance().onShowAd();
    }

    public static void ShowCustomerService(String entranceId, JSONObject customData) {
        // Without a registered service, the call only logs a warning; nothing is shown.
        if (customerService == null) {
            FNLog.w(TAG, "ShowCustomerService >> no customer service");
            return;
        }
        customerService.ShowCustomerService(entranceId, customData);
    }

    public static void setCustomerService(IFNCustomerService service) {
        customerService = service;
        // Kept in step with the field, so passing null both drops the service and clears the flag.
        FNContext.hasCustomerService = service != null;
    }

    public static void RegisterAntiAddictionHandler(IAntiAddiction handler) {
        FNLoginManager.antiAddiction = handler;
    }

    public static void reportActivityBehavior(FNActInfo info) {
        // HashMap accepts null values, so a null field of info is put as null rather than failing
        // here.
        Map<String, String> params = new HashMap<>();
        params.put("act_id", info.actId);
        params.put("scene", info.scene);
        params.put("action", info.action);
        params.put("extra", info.extra);
        // The four fields go to the act_report path as a report mission.
        FNMissions.addReportMission("/app/v1/act_report", params);
    }
}
