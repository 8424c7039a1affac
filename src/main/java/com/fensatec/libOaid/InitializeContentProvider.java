/*
 * When this content provider is created, it adds a factory that builds an OaidProvider to
 * FNContext's analysis, then runs the base onCreate.
 */
package com.fensatec.libOaid;

import com.fensatec.BaseInitializeContentProvider;
import com.fensatec.FNContext;

public class InitializeContentProvider extends BaseInitializeContentProvider {

    @Override
    public boolean onCreate() {
        // Registered while the provider is created, before Application.onCreate.
        FNContext.getInstance().getAnalysis().addAnalysisFactory(fnContext -> new OaidProvider(FNContext.getInstance()));
        return super.onCreate();
    }
}
