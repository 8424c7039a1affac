/*
 * Adds a factory to the analysis registry that builds a ChinaProvider on the FNContext singleton,
 * ignoring the factory's argument, then defers to the base provider's onCreate.
 */
package com.fensatec.game.sdk.china;

import android.util.Log;

import com.fensatec.BaseInitializeContentProvider;
import com.fensatec.FNContext;

public class InitContentProvider extends BaseInitializeContentProvider {

    @Override
    public boolean onCreate() {
        Log.d("provider", "China New provider");
        FNContext.getInstance().getAnalysis().addAnalysisFactory(context -> new ChinaProvider(FNContext.getInstance()));
        return super.onCreate();
    }
}
