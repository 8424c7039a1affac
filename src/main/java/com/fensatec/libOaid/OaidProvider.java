/*
 * Hooks the OAID lookup into the app lifecycle: at application creation it registers the OaidUtils
 * singleton as the "OAID" device-id handler, certificate and library loading wait for a passed
 * privacy consent, and each created activity checks that the certificate asset exists.
 */
package com.fensatec.libOaid;

import android.app.Activity;
import android.os.Bundle;

import com.fensatec.BaseAnalysisProvider;
import com.fensatec.FNApplication;
import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.util.FNUtils;
import com.fensatec.util.device_id.FNDeviceIdManager;

public class OaidProvider extends BaseAnalysisProvider {

    public OaidProvider(FNContext fnContext) {
        super(fnContext);
    }

    @Override
    public void onLifecycleApplicationCreate() {
    FNDeviceIdManager.registerDeviceHandler("OAID", OaidUtils.getInstance());
    }

    // 隐私协议回调
    @Override
    public void onPrivacyAuthorization(boolean pass) {
        if(!pass) return;
        OaidUtils.InitOaid(FNApplication.getAppContext());
    }

    // 生命周期
    @Override
    public void onActivityCreate(Activity activity, Bundle savedInstanceState, boolean isTaskRoot) {
        // Built the same way as the asset name OaidHelper.Init reads; a missing file only logs a
        // warning here.
        String cer = activity.getPackageName() + ".cert.pem";
        if(!FNUtils.checkFileExistsInAssets(activity, cer))
        {
            FNLog.w("未存在 包名.cert.pem 文件，请检查！");
        }
    }


}
