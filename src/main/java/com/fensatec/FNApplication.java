/*
 * Startup and activity tracking. The application context is recorded in attachBaseContext and
 * again in onCreate, and then, in that order, providers are built, lifecycle callbacks registered
 * and the broadcast told the application was created. The callbacks decide by class name whether
 * each activity is the main one. They keep FNContext's game activity in step with the created and
 * destroyed events.
 */
package com.fensatec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.fensatec.lifecycles.FNLifecycleBroadcast;

/**
 * The SDK's application: builds the modules' providers and hands the activity lifecycle on to
 * them. A game declares it, or a subclass, in its manifest.
 */
public class FNApplication extends Application {

    public static Context getAppContext() {
        return FNContext.getInstance().getApplicationContext();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Recorded this early because content providers are created after attachBaseContext but
        // before onCreate.
        FNContext.getInstance().setApplicationContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FNContext context = FNContext.getInstance();
        context.setApplicationContext(this);
        // Built before the broadcast below and before any activity callback can arrive.
        context.getAnalysis().createProviders(context);
        registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        FNLifecycleBroadcast.getInstance().onLifecycleApplicationCreate();
    }

    private static class LifecycleCallbacks implements ActivityLifecycleCallbacks {
        private final FNContext context = FNContext.getInstance();

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            boolean isMain = context.isMainActivity(activity);
            if (isMain) context.setGameActivity(activity);
            FNLifecycleBroadcast.getInstance().onActivityCreate(activity, savedInstanceState, isMain);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            FNLifecycleBroadcast.getInstance().onActivityResume(activity, context.isMainActivity(activity));
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            boolean isMain = context.isMainActivity(activity);
            FNLifecycleBroadcast.getInstance().onActivityDestroy(activity, isMain);
            // Checked against the stored activity so that destroying an older instance of the main
            // class doesn't clear a newer one; the broadcast runs before the clearing.
            if (isMain && context.getGameActivity() == activity) context.setGameActivity(null);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
