/*
 * Connects the CrashReport crash-reporting library to the analysis-provider hooks. Nothing is
 * initialised until onPrivacyAuthorization(true). That call registers a crash callback, starts
 * CrashReport with the application context, and 1000 ms later sets the channel and device model on
 * the background handler. onPlayerLogin attaches the device id, FnUid and role details so that
 * later crash reports carry them.
 */
package com.fensatec.libBugly;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.fensatec.BaseAnalysisProvider;
import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.LinkedHashMap;
import java.util.Map;

public class BuglyProvider extends BaseAnalysisProvider {
    private static final String TAG = BuglyProvider.class.getSimpleName();

    public BuglyProvider(FNContext appCtx) {
        super(appCtx);
    }

    @Override
    public void onPrivacyAuthorization(boolean isAgree) {
        FNLog.d(TAG, "onPrivacyAuthorization agree:" + isAgree);
        // A refusal returns before any CrashReport call, so reporting starts only once a call with
        // true arrives.
        if (!isAgree) {
            return;
        }

        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(appCtx);
        strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {

            @Override
            public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType,
                                                                       String errorMessage, String errorStack) {
                // Runs while a crash is being handled. FnUid is read at that moment, so the report
                // carries the latest login's value.
                LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
                map.put("FnUid", FNUserinfo.getInstance().FnUid);
                return map;
            }


            @Override
            public synchronized byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType,
                                                                        String errorMessage, String errorStack) {
                try {
                    // getBytes with a named charset declares UnsupportedEncodingException, which
                    // is why this catch returns null.
                    return "Extra data.".getBytes("UTF-8");
                } catch (Exception e) {
                    return null;
                }
            }
        });
        final Context applicationContext = FNContext.getInstance().getApplicationContext();
        // The strategy, with its callback already attached, is taken at this call, so it must be
        // fully configured beforehand.
        CrashReport.initCrashReport(applicationContext, strategy);

        // Channel and model are set on the background handler 1000 ms after initialisation, not
        // inline.
        FNContext.getInstance().getBgThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 设置渠道
                String appChannel = FNUtils.getApplicationMetaData("FN_CHANNEL_ID");
                String fn_pkg = FNContext.getFnPackageId();
                // If both values are empty the channel is "default". With a package id, the result
                // is channel + "-" + package id, so "gp" and "7" give "gp-7". If only the channel
                // is present, it is kept as is.
                if (TextUtils.isEmpty(appChannel) && TextUtils.isEmpty(fn_pkg)) {
                    appChannel = "default";
                } else if (!TextUtils.isEmpty(fn_pkg)) {
                    appChannel = appChannel + "-" + fn_pkg;
                }
                CrashReport.setAppChannel(applicationContext, appChannel);
                FNLog.i(TAG, "setAppChannel >> appChannel:" + appChannel);

                // 设置机型
                String deviceModel = "";
                if (!TextUtils.isEmpty(Build.MANUFACTURER)) {
                    deviceModel += Build.MANUFACTURER.trim();
                }

                // The slash is added only after a non-empty trimmed manufacturer. "MAKER" and "M1"
                // give "MAKER/M1", while an empty manufacturer gives just "M1".
                if (!TextUtils.isEmpty(deviceModel)) {
                    deviceModel += "/";
                }

                if (!TextUtils.isEmpty(Build.MODEL)) {
                    deviceModel += Build.MODEL.trim();
                }

                // Sends an empty string when both manufacturer and model are empty.
                CrashReport.setDeviceModel(applicationContext, deviceModel);
                FNLog.i(TAG, "setDeviceModel >> deviceModel:" + deviceModel);
            }
        }, 1000);
    }

    @Override
    public void onPlayerLogin() {
        // Reads the current FNUserinfo and role info, so it must run after they are filled for
        // this login.
        FNLog.d(TAG, "onPlayerLogin >>");
        final Context applicationContext = FNContext.getInstance().getApplicationContext();
        // 设置设备号
        String deviceId = FNUserinfo.getInstance().getDeviceId();
        CrashReport.setDeviceId(applicationContext, deviceId);
        FNLog.i(TAG, "setDeviceId >> deviceId:" + deviceId);
        // 设置FN Uid
        String fnUid = FNUserinfo.getInstance().FnUid;
        CrashReport.setUserId(applicationContext, fnUid);
        FNLog.i(TAG, "setUserId >> userId:" + fnUid);
        // 用户信息
        int loginType = FNUserinfo.getInstance().LoginType;
        String zoneId = FNUserinfo.getRoleinfo().ZoneId;
        String roleId = FNUserinfo.getRoleinfo().RoleId;
        int roleLevel = FNUserinfo.getRoleinfo().Level;
        // User data values are strings, so numbers go through String.valueOf; role level 12 is
        // stored as "12".
        CrashReport.putUserData(applicationContext, "loginType", String.valueOf(loginType));
        CrashReport.putUserData(applicationContext, "cpUid", FNUserinfo.getRoleinfo().Uid);
        CrashReport.putUserData(applicationContext, "zoneId", zoneId);
        CrashReport.putUserData(applicationContext, "roleId", roleId);
        CrashReport.putUserData(applicationContext, "roleName", FNUserinfo.getRoleinfo().Name);
        CrashReport.putUserData(applicationContext, "roleLevel", String.valueOf(roleLevel));
        FNLog.d(TAG, "onPlayerLogin >> loginType:" + loginType
                + " zoneId:" + zoneId + " roleId:" + roleId + " roleLevel:" + roleLevel);
    }
}
