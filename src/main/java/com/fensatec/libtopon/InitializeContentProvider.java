/*
 * Registers, when the content provider is created, an analysis factory that builds a TopOnProvider
 * from the FNContext singleton rather than from the argument it receives, then returns the base
 * class's onCreate result.
 */
package com.fensatec.libtopon;

import android.util.Log;

import com.fensatec.BaseInitializeContentProvider;
import com.fensatec.FNContext;

public class InitializeContentProvider extends BaseInitializeContentProvider {

    @Override
    public boolean onCreate() {
        Log.d("provider", "TopOn provider");
        FNContext.getInstance().getAnalysis().addAnalysisFactory(fnContext -> {
            Log.d("[FN]", "[libTopOn][InitializeContentProvider] onCreate");

            return new TopOnProvider(FNContext.getInstance());
        });

        return super.onCreate();
    }
}
