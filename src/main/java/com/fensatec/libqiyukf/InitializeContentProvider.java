/*
 * Registers a factory with the host analysis system when the content provider is created. The
 * factory builds the customer-service provider on demand, and the base class finishes creation.
 */
package com.fensatec.libqiyukf;

import com.fensatec.BaseInitializeContentProvider;
import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;

public class InitializeContentProvider extends BaseInitializeContentProvider {
    @Override
    public boolean onCreate() {
        FNLog.d("provider", "QiYuKf provider");
        FNContext.getInstance().getAnalysis().addAnalysisFactory(context -> {
            FNLog.d("[FN]", "[libQiYuKf][InitializeContentProvider]onCreate");
            return new QiYuKfProvider(FNContext.getInstance());
        });
        return super.onCreate();
    }
}
