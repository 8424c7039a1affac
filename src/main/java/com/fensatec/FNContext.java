/*
 * A process-wide singleton created with its class; content providers and FNApplication set the
 * application context, FNApplication's lifecycle callbacks set the game activity, and setters fill
 * the other values. Any module reads them through getInstance. Fields are plain and
 * unsynchronized; only the background handler is created under a lock.
 */
package com.fensatec;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.fensatec.constants.MetaDataConstants;
import com.fensatec.util.FNUtils;

import java.lang.ref.WeakReference;

/**
 * The SDK's shared state: the application context, the game activity, the UI and background
 * threads and the registered analysis providers. Ready before Application.onCreate, so content
 * providers can register their factories.
 */
public class FNContext {
    private static final FNContext INSTANCE = new FNContext();

    /** A customer service is registered (FNSdk.setCustomerService). */
    public static boolean hasCustomerService;
    /** The server's default state of the terms checkbox. */
    public static boolean isCheckPrivacy;

    /**
     * Bound to the main looper at construction, so it posts to the UI thread whichever thread
     * first touches the class.
     */
    private final Handler uiThreadHandler = new Handler(Looper.getMainLooper());
    private Handler bgThreadHandler;
    private final FNAnalysis analysis = new FNAnalysis();
    private Context appContext;
    /**
     * Weak, so this field alone doesn't keep an activity alive.
     */
    private WeakReference<Activity> gameActivity = new WeakReference<>(null);
    private boolean privacyEnabled;
    private String deeplinkQuery = "";
    private String pushInfo = "";
    private String adSourceName = "";

    public static FNContext getInstance() {
        return INSTANCE;
    }

    void setApplicationContext(Context context) {
        // Prefers the application context; when the given context reports none, the context itself
        // is kept.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getApplicationContext() {
        return appContext;
    }

    /**
     * The game's main activity (meta-data FN_MAIN_ACTIVITY) while it lives; null otherwise.
     */
    public Activity getGameActivity() {
        return gameActivity.get();
    }

    boolean isMainActivity(Activity activity) {
        // An exact match of the full class name: com.fensatec.example.GameActivity matches only
        // meta-data holding that whole string.
        return activity.getClass().getName().equals(FNUtils.getApplicationMetaData(MetaDataConstants.FN_MAIN_ACTIVITY));
    }

    void setGameActivity(Activity activity) {
        gameActivity = new WeakReference<>(activity);
    }

    public Handler getUiThreadHandler() {
        return uiThreadHandler;
    }

    public synchronized Handler getBgThreadHandler() {
        // Starts one background thread on the first call; the lock keeps concurrent first calls
        // from starting two.
        if (bgThreadHandler == null) {
            HandlerThread thread = new HandlerThread("FNBgThread");
            thread.start();
            bgThreadHandler = new Handler(thread.getLooper());
        }
        return bgThreadHandler;
    }

    public FNAnalysis getAnalysis() {
        return analysis;
    }

    public void setPrivacyEnabled(boolean enabled) {
        privacyEnabled = enabled;
    }

    public void setDeeplinkQuery(String query) {
        deeplinkQuery = query;
    }

    public String getDeeplinkQuery() {
        return deeplinkQuery;
    }

    /** Push and ad-source facts from the server's answer to the account request. */
    public void setServerInfo(String pushInfo, String adSourceName) {
        this.pushInfo = pushInfo;
        this.adSourceName = adSourceName;
    }

    public String getPushInfo() {
        return pushInfo;
    }

    public String getAdSourceName() {
        return adSourceName;
    }

    public static String getFnPackageId() {
        return FNUtils.getApplicationMetaData(MetaDataConstants.FN_SUB_CHANNEL_ID);
    }

    public static String getChannelSubPackageId() {
        return FNUtils.getApplicationMetaData("FN_CHANNEL_SUB_PACKAGE_ID");
    }
}
