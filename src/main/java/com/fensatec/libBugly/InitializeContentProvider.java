/*
 * When this content provider is created, it adds a factory that builds a BuglyProvider to
 * FNContext's analysis, then runs the base onCreate.
 */
package com.fensatec.libBugly;

import com.fensatec.BaseInitializeContentProvider;
import com.fensatec.FNContext;

public class InitializeContentProvider extends BaseInitializeContentProvider {

    @Override
    public boolean onCreate() {
        // Registered while the provider is created, before Application.onCreate.
        FNContext.getInstance().getAnalysis().addAnalysisFactory(fnContext -> new BuglyProvider(FNContext.getInstance()));
        return super.onCreate();
    }
}
