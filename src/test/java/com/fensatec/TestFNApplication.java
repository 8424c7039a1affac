/*
 * Reads this app's package info with its providers, creates each provider class by reflection
 * through its no-argument constructor and attaches it to this application, then runs the normal
 * startup.
 */
package com.fensatec;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

/**
 * Robolectric uses this in place of FNApplication. It creates the manifest's content providers
 * before onCreate, as Android does and Robolectric does not.
 */
public class TestFNApplication extends FNApplication {
    @Override
    public void onCreate() {
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            // A package with no providers gives a null array, so an empty one stands in and the
            // loop simply does nothing.
            for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
                ((ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance()).attachInfo(this, info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Runs last, so the application's own startup finds every provider already attached.
        super.onCreate();
    }
}
