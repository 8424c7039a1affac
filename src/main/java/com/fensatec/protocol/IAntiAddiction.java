/*
 * Login and pay-limit results wait until the handler calls the callback's Done.
 */
package com.fensatec.protocol;

import com.fensatec.callback.IFNCompleteCallback;

public interface IAntiAddiction {
    void setAddictionData(int gameTimeTTL, boolean needRealName);

    void onAfterLogin(IFNCompleteCallback callback);

    void onPayLimit(int errorCode, IFNCompleteCallback callback);
}
