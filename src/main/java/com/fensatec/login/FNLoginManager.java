/*
 * Runs logins and binds through the channel registered for a type. Successes reported to
 * routeNotifier go through onSuccess, which remembers the login type and waits on the
 * anti-addiction handler if one is set, then tells the game's notifier and the providers. A game
 * notifier passed directly to Login or Bind goes straight to the channel and skips that path. The
 * view, the channels, the handler and the logout listener are static and are set by other code.
 * setLoginNotifier must run after registerLoginView for the view to be routed here.
 */
package com.fensatec.login;

import com.fensatec.callback.IFNCompleteCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.notifier.FNLogoutNotifier;
import com.fensatec.protocol.IAntiAddiction;
import com.fensatec.protocol.IFNView;
import com.fensatec.user.FNUserinfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The login view, the login channels by type, and the end of every login: the anti-addiction
 * gate, then the game's notifier and the providers.
 */
public class FNLoginManager {
    private static final String TAG = "FNLoginManager";
    private static final FNLoginManager INSTANCE = new FNLoginManager();
    /**
     * The map is keyed by login type, and registering the same type again replaces the earlier
     * channel.
     */
    private static final Map<Integer, IFNChannelLogin> loginChannelMap = new HashMap<>();

    public static IFNView<FNLoginNotifier> loginView;
    /** The anti-addiction handler (FNSdk.RegisterAntiAddictionHandler). */
    public static IAntiAddiction antiAddiction;
    public static FNLogoutNotifier logoutNotifier;

    private FNLoginNotifier gameNotifier;
    /**
     * What the login view and the channels report to: success runs onSuccess with the stored
     * login info, as channels may report none (WeChat passes null).
     */
    private final FNLoginNotifier routeNotifier = new FNLoginNotifier() {
        @Override
        public void onSuccess(FNLoginUserinfo userinfo) {
            // The argument is dropped and the info is reread from FNUserinfo, which FNMissions'
            // login requests fill on a ret 0 answer before they report.
            FNLoginManager.this.onSuccess(FNUserinfo.getInstance().getLoginUserInfo());
        }

        @Override
        public void onCancel() {
            if (gameNotifier != null) gameNotifier.onCancel();
        }

        @Override
        public void onFailed(String code, String msg) {
            if (gameNotifier != null) gameNotifier.onFailed(code, msg);
        }
    };

    public static FNLoginManager getInstance() {
        return INSTANCE;
    }

    public static void registerLoginView(IFNView<FNLoginNotifier> view) {
        loginView = view;
    }

    public static void registerLoginChannel(int type, IFNChannelLogin channel) {
        loginChannelMap.put(type, channel);
    }

    public static Map<Integer, IFNChannelLogin> getLoginChannelMap() {
        return loginChannelMap;
    }

    /** The game's notifier; the login view reports to this manager from now on. */
    public void setLoginNotifier(FNLoginNotifier notifier) {
        gameNotifier = notifier;
        // With no view registered yet, no route is set, and a later registerLoginView does not add
        // one.
        if (loginView != null) loginView.setLoginCallback(routeNotifier);
    }

    public void Login(int type, FNLoginNotifier notifier) {
        // An unknown type fails with code "-1" and the type in the message, so type 7 gives
        // "not_support_login_type_7". With a null notifier it just returns.
        IFNChannelLogin channel = loginChannelMap.get(type);
        if (channel == null) {
            FNLog.w(TAG, "Login >> no channel for type " + type);
            if (notifier != null) notifier.onFailed("-1", "not_support_login_type_" + type);
            return;
        }
        channel.Login(notifier);
    }

    /** Binds the channel's account to the logged-in player. */
    public void Bind(int type, FNLoginNotifier notifier) {
        IFNChannelLogin channel = loginChannelMap.get(type);
        if (channel == null) {
            FNLog.w(TAG, "Bind >> no channel for type " + type);
            if (notifier != null) notifier.onFailed("-1", "not_support_bind_type_" + type);
            return;
        }
        channel.Bind(notifier);
    }

    /**
     * The auto login with the remembered type. WeChat answers without a page, so when it fails
     * the type is forgotten and the login page opens, as the phone and account pages do.
     */
    public void LoginMission(int type) {
        // Every type except 2 reports straight to routeNotifier. For type 2, a cancel counts as a
        // failure, and a failure forgets lastLoginType and opens the login page, so loginView must
        // be registered by then.
        Login(type, type != 2 ? routeNotifier : new FNLoginNotifier() {
            @Override
            public void onSuccess(FNLoginUserinfo userinfo) {
                routeNotifier.onSuccess(userinfo);
            }

            @Override
            public void onCancel() {
                onFailed("", "cancel");
            }

            @Override
            public void onFailed(String code, String msg) {
                SharedPreUtil.removeKey(null, "lastLoginType");
                loginView.startLoginFragment();
            }
        });
    }

    /**
     * A login has succeeded: the anti-addiction gate runs, then the game hears of it once and
     * the providers get onPlayerLogin.
     */
    public void onSuccess(FNLoginUserinfo userinfo) {
        FNLog.d(TAG, "onSuccess >> " + userinfo);
        // The type comes from FNUserinfo, not from userinfo, and is what LoginMission is given on
        // the next auto login.
        SharedPreUtil.putInt(null, "lastLoginType", FNUserinfo.getInstance().LoginType);
        // finish runs either right away or when the handler calls Done. If the handler never calls
        // it, neither the game nor the providers hear of the login.
        IFNCompleteCallback finish = () -> {
            if (gameNotifier != null) gameNotifier.onSuccess(userinfo);
            FNLifecycleBroadcast.getInstance().onPlayerLogin();
        };
        if (antiAddiction != null) {
            antiAddiction.onAfterLogin(finish);
        } else {
            finish.Done();
        }
    }

    public void logout() {
        FNLog.d(TAG, "logout >>");
        // User data and the remembered type are cleared before anyone is told, so listeners
        // already see the logged-out state.
        FNUserinfo.getInstance().clear();
        SharedPreUtil.removeKey(null, "lastLoginType");
        FNLifecycleBroadcast.getInstance().onPlayerLogout();
        if (logoutNotifier != null) logoutNotifier.onLogout();
    }
}
