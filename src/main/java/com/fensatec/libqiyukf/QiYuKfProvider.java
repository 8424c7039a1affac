/*
 * Passes host SDK lifecycle events to the customer-service singleton. Privacy consent initializes
 * it only when the user agrees, player login fetches and uploads profile data, and player logout
 * ends the session.
 */
package com.fensatec.libqiyukf;

import com.fensatec.BaseAnalysisProvider;
import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;

public class QiYuKfProvider extends BaseAnalysisProvider {
    private static final String TAG = "QiYuKfProvider";

    public QiYuKfProvider(FNContext context) {
        super(context);
    }

    @Override
    public void onPrivacyAuthorization(boolean isAgree) {
        FNLog.d(TAG, "onPrivacyAuthorization >> agree:" + isAgree);
        // If consent is declined, Unicorn is never initialized.
        if (!isAgree) {
            return;
        }
        QiYuKfApi.getInstance().init();
    }

    @Override
    public void onPlayerLogin() {
        FNLog.d(TAG, "onPlayerLogin");
        QiYuKfApi.getInstance().login();
    }

    @Override
    public void onPlayerLogout() {
        FNLog.d(TAG, "onPlayerLogout");
        QiYuKfApi.getInstance().logout();
    }
}
