/*
 * Wires the China package of the SDK into the framework's lifecycle hooks. At application creation
 * it registers the login view, the anti-addiction handler and ChinaPlatform, and turns privacy on.
 * When the main activity is created it registers the login and pay channels named in the
 * configured method lists, the pay-selection view and the purchase feature. Unless the game
 * platform metadata says otherwise, it also registers a Weixin text share controller. Later hooks
 * show or remove the floating ball, run update checks and stop the anti-addiction timer on logout.
 */
package com.fensatec.game.sdk.china;

import android.app.Activity;
import android.os.Bundle;

import com.fensatec.BaseAnalysisProvider;
import com.fensatec.FNContext;
import com.fensatec.FNSdk;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.game.sdk.account.FNLoginViewEntrance;
import com.fensatec.game.sdk.account.login.AccountLogin;
import com.fensatec.game.sdk.account.login.PhoneLogin;
import com.fensatec.game.sdk.account.login.WeixinLogin;
import com.fensatec.game.sdk.ball.FloatBallHelp;
import com.fensatec.game.sdk.fcm.AntiAddiction;
import com.fensatec.game.sdk.pay.AliPay;
import com.fensatec.game.sdk.pay.PaySelectActivity;
import com.fensatec.game.sdk.pay.SandboxPay;
import com.fensatec.game.sdk.pay.WeixinPay;
import com.fensatec.game.sdk.update.UpdateAppActivity;
import com.fensatec.game.sdk.update.UpdateAppHelp;
import com.fensatec.login.FNLoginManager;
import com.fensatec.platform.PlatformManager;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.FNPFeature;
import com.fensatec.purchase.FNPurchaseManager;
import com.fensatec.purchase.FNPurchaseViewManager;
import com.fensatec.purchase.IFNPurchaseView;
import com.fensatec.share.FNShareManager;
import com.fensatec.share.IFNShareCallback;
import com.fensatec.share.IFNShareController;
import com.fensatec.share.ShareParams;
import com.fensatec.third.weixin.WeixinApi;
import com.fensatec.util.FNUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ChinaProvider extends BaseAnalysisProvider {
    private static final String TAG = "ChinaProvider";

    public ChinaProvider(FNContext context) {
        super(context);
    }

    @Override
    public void onLifecycleApplicationCreate() {
        super.onLifecycleApplicationCreate();
        FNLoginManager.registerLoginView(FNLoginViewEntrance.getInstance());

        // Privacy is switched on at application creation, before any activity hook of this
        // provider runs.
        FNContext.getInstance().setPrivacyEnabled(true);
        FNSdk.RegisterAntiAddictionHandler(AntiAddiction.getInstance());

        PlatformManager.registerPlatform(ChinaPlatform.getInstance());
    }

    @Override
    public void onActivityCreate(Activity activity, Bundle savedInstanceState, boolean isMain) {
        FNLog.d(TAG, "onActivityCreate >> activity:" + activity + " savedInstanceState:" + savedInstanceState + " isMain:" + isMain);
        // Everything below runs only for the main activity, so other activities never register
        // channels, views or the share controller.
        if (!isMain) return;
        WeixinApi.getInstance().Init();

        // Each login channel is registered only when its code appears in the configured list; e.g.
        // a list of [WX, TEL] registers ids 2 and 4 but not 11.
        List<String> loginMethodList = FNUtils.getLoginMethodList();
        if (loginMethodList.contains("WX")) {
            FNLoginManager.registerLoginChannel(2, WeixinLogin.getInstance());
        }

        if (loginMethodList.contains("TEL")) {
            FNLoginManager.registerLoginChannel(4, PhoneLogin.getInstance());
        }

        if (loginMethodList.contains("PASSWORD")) {
            FNLoginManager.registerLoginChannel(11, AccountLogin.getInstance());
        }

        List<String> payMethodList = FNUtils.getPayMethodList();
        if (payMethodList.contains("WX")) {
            FNPurchaseManager.getInstance().registerPurchaseChannel(6, WeixinPay.getInstance());
        }
        if (payMethodList.contains("ALI")) {
            FNPurchaseManager.getInstance().registerPurchaseChannel(9, AliPay.getInstance());
        }

        // The sandbox channel 13 is registered whatever the pay list holds.
        FNPurchaseManager.getInstance().registerPurchaseChannel(13, SandboxPay.getInstance());

        FNPurchaseViewManager.getInstance().registerPurchaseView(new IFNPurchaseView() {
            @Override
            public void PayView(FNOrderInfo orderInfo, IFNCallback<FNOrderResult> callback) {
                // launch is passed only the callback, so the order is left on the shared
                // FNOrderResult instance before the selection screen opens.
                FNOrderResult.getInstance().info = orderInfo;
                PaySelectActivity.launch(callback);
            }
        });
        FNLog.d(TAG, "payMethods setEnabled");

        FNPFeature.getInstance().setEnabled(true, new JSONArray());
        FNLog.d(TAG, "payMethods" + " isEnabled:" + FNPFeature.getInstance().isEnabled());

        String gamePlatform = FNUtils.getApplicationMetaData("FN_GAME_PLATFORM");
        // DouYin and TapTap register no share controller; any other value, including one not
        // listed here, gets the Weixin text share.
        switch (gamePlatform) {
            case "DouYin":
            case "TapTap":
                FNLog.d(TAG, "无须初始化分享控制器 gamePlatform:" + gamePlatform);
                break;
            default:
                FNShareManager.getInstance().registerShareController(new IFNShareController() {
                    @Override
                    public void share(Activity activity, ShareParams params) {
                        // A null activity or params ends the share without calling any callback.
                        if (activity == null || params == null) return;

                        IFNShareCallback callback = params.getCallback();
                        Map<String, String> extraParams = params.getExtraParams();
                        // Missing or empty extras fail at once; otherwise the text under the
                        // contents key is shared, and a missing key passes null on.
                        if (extraParams == null || extraParams.isEmpty()) {
                            if (callback != null) callback.onFailed();
                            return;
                        }
                        String contents = extraParams.get("contents");
                        FNShareManager.getInstance().shareTextWeiXin(activity, "分享", contents, new IFNCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                if (callback != null) callback.onSuccess();
                            }

                            // Cancel and error both report onFailed, so the share callback only
                            // tells success apart from everything else.
                            @Override
                            public void onCancel() {
                                if (callback != null) callback.onFailed();
                            }

                            @Override
                            public void onError(int code, String msg) {
                                if (callback != null) callback.onFailed();
                            }
                        });
                    }
                });
                break;
        }
    }

    @Override
    public void onActivityResume(Activity activity, boolean isMain) {
        FNLog.d(TAG, "onActivityResume >> activity:" + activity + " isMain:" + isMain);
        // The Weixin API resume runs for every activity; only the main one refreshes the floating
        // ball.
        WeixinApi.getInstance().onResume();
        if (!isMain) return;
        FloatBallHelp.updateShow();
    }

    @Override
    public void onActivityDestroy(Activity activity, boolean isMain) {
        FNLog.d(TAG, "onActivityDestroy >> activity:" + activity + " isMain:" + isMain);
        if (!isMain) return;
        FloatBallHelp.destroy();
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity, boolean isMain) {
        FNLog.d(TAG, "onTopResumedActivityChanged >> isTopResumedActivity:" + isTopResumedActivity + " isMain:" + isMain);
        // Forwarded for main and non-main activities alike.
        WeixinApi.getInstance().onTopResumedActivityChanged(isTopResumedActivity);
    }

    @Override
    public void onAccountRequestFinished() {
        // Repeats the login-channel registration of onActivityCreate, using the method list as
        // read when the account request finishes.
        List<String> loginMethodList = FNUtils.getLoginMethodList();
        if (loginMethodList.contains("WX")) {
            FNLoginManager.registerLoginChannel(2, WeixinLogin.getInstance());
        }

        if (loginMethodList.contains("TEL")) {
            FNLoginManager.registerLoginChannel(4, PhoneLogin.getInstance());
        }

        if (loginMethodList.contains("PASSWORD")) {
            FNLoginManager.registerLoginChannel(11, AccountLogin.getInstance());
        }
    }

    @Override
    public void onVersionCheckUpdate() {
        FNLog.d(TAG, "onVersionCheckUpdate");
        UpdateAppHelp.checkUpdate();
    }

    @Override
    public void onAppUpdate() {
        FNLog.d(TAG, "onAppUpdate");

        String gamePlatform = FNUtils.getApplicationMetaData("FN_GAME_PLATFORM");
        // TapTap skips the update screen; a null metadata value still launches it, since equals is
        // called on the literal.
        if ("TapTap".equals(gamePlatform)) {
            return;
        }
        UpdateAppActivity.launch();
    }

    @Override
    public void onPlayerLogin() {
        FNLog.d(TAG, "onPlayerLogin >>");
        String auto_show = FNUtils.getApplicationMetaData("FN_FLOAT_AUTO_DISPLAY");
        // Only the exact string false turns off the automatic floating ball; a missing value or
        // any other text shows it.
        if ("false".equals(auto_show)) {
            return;
        }

        FloatBallHelp.show();
    }

    @Override
    public void onPlayerLogout() {
        FNLog.d(TAG, "onPlayerLogout >>");
        // Posted: a logout may come from the game's own thread, and it runs after a show that the
        // login queued.
        FNContext.getInstance().getUiThreadHandler().post(FloatBallHelp::destroy);
        AntiAddiction.getInstance().stopCountTimer();
    }
}
