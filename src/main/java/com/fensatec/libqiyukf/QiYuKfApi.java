/*
 * Wraps the Unicorn customer-service SDK for the host SDK. init reads an app key from manifest
 * metadata, starts Unicorn and registers this singleton with FNSdk. login asks a backend endpoint
 * for area and time data, keeps them in instance fields, and uploads a user profile. setUserInfo
 * builds that profile from the current role data plus optional caller JSON, and on code 702 it
 * logs out and retries. ShowCustomerService opens the chat screen only after the profile has been
 * accepted.
 */
package com.fensatec.libqiyukf;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.FNSdk;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNMissions;
import com.fensatec.protocol.IFNCustomerService;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.qiyukf.nimlib.sdk.RequestCallback;
import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.OnMessageItemClickListener;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.qiyukf.unicorn.api.msg.OnPushMessageListener;
import com.qiyukf.unicorn.api.msg.PushMessageExtension;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class QiYuKfApi implements IFNCustomerService {
    private static final String TAG = "QiYuKfApi";
    /**
     * Region text from the backend login response. It stays empty until login succeeds and is sent
     * as the area custom field.
     */
    private String area = "";
    /**
     * Timestamps in seconds, since convertTime multiplies by 1000. They are filled from the login
     * response, and 0 means unknown and is sent as an empty string.
     */
    private long registerTime = 0;
    private long lastLoginTime = 0;

    /**
     * The holder class is initialized on the first call, which builds the instance then. Every
     * provider callback therefore shares the same area and time fields.
     */
    public static QiYuKfApi getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private QiYuKfApi() {
    }

    private static class SingletonHolder {
        private static final QiYuKfApi INSTANCE = new QiYuKfApi();

        private SingletonHolder() {
        }
    }

    /**
     * The provider calls this after privacy consent. If the metadata key is missing it returns
     * early: Unicorn is not initialized, nothing is registered with FNSdk, and the host gets no
     * customer service.
     */
    public void init() {
        FNLog.d(TAG, "init");
        YSFOptions ysfOptions = new YSFOptions();
        ysfOptions.statusBarNotificationConfig = new StatusBarNotificationConfig();
        ysfOptions.isDefaultLoadMsg = true;
        ysfOptions.onMessageItemClickListener = new OnMessageItemClickListener() {
            @Override
            public void onURLClicked(Context context, String url) {
                FNLog.i(QiYuKfApi.TAG, "init onURLClicked >> url:" + url);
                // Only links starting with http, which also covers https, open in the external
                // browser. Other schemes are only logged.
                if (!TextUtils.isEmpty(url) && (url.startsWith("http") || url.startsWith("https"))) {
                    FNUtils.jumpBrowser(context, url);
                }
            }
        };
        String fnQiyukfAppKey = FNUtils.getApplicationMetaData("FN_QIYUKF_APP_KEY");
        FNLog.d(TAG, "init >> fnQiyukfAppKey:" + fnQiyukfAppKey);
        if (TextUtils.isEmpty(fnQiyukfAppKey)) {
            FNLog.e(TAG, "appKey is null");
            return;
        }
        Context applicationContext = FNContext.getInstance().getApplicationContext();
        Unicorn.init(applicationContext, fnQiyukfAppKey, ysfOptions, new GlideImageLoader(applicationContext));
        // Language and the push listener are set after Unicorn.init. Registration with FNSdk comes
        // last, once Unicorn has been started.
        setLocalLanguage();
        addPushMessageListener();
        FNSdk.setCustomerService(this);
    }

    /**
     * On Android N and later this takes the first entry of the user's locale list, otherwise the
     * default locale. It passes the language and script to Unicorn, and the script can be an empty
     * string.
     */
    private void setLocalLanguage() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        Unicorn.setLocalLanguage(locale.getLanguage(), locale.getScript());
    }

    /**
     * The listener only logs incoming push messages.
     */
    private void addPushMessageListener() {
        Unicorn.addPushMessageListener(new OnPushMessageListener() {
            @Override
            public void onReceive(IMMessage imMessage, PushMessageExtension pushMessageExtension) {
                FNLog.i(QiYuKfApi.TAG, "PushMessage >> onReceive imMessage:" + imMessage + " pushMessageExtension:" + pushMessageExtension);
            }
        });
    }

    /**
     * The profile is uploaded twice. The final line sends it at once with the stored area and
     * times, which are empty and 0 on first login. The success callback sends it again after the
     * backend has filled them in.
     */
    public void login() {
        String api = FNUtils.getApplicationMetaData("FN_CGI_PREFIX") + "/wxpay/cs/get_qy_userInfo";
        FNLog.d(TAG, "login >> api:" + api);
        HashMap<String, String> params = new HashMap<>();
        params.put("openid", FNUserinfo.getInstance().FnUid);
        FNMissions.addMission(api, params, new IFNSysCallback<String>() {
            @Override
            public void onSuccess(String resString) {
                FNLog.i(QiYuKfApi.TAG, "login get_qy_userInfo >> onSuccess data:" + resString);
                try {
                    // Fields are assigned in order. A non-numeric registerTime therefore updates
                    // area, leaves both times unchanged and skips the second upload.
                    JSONObject data = new JSONObject(resString).optJSONObject("data");
                    if (data != null) {
                        QiYuKfApi.this.area = data.optString("area", "");
                        QiYuKfApi.this.registerTime = Long.parseLong(data.optString("registerTime", "0"));
                        QiYuKfApi.this.lastLoginTime = Long.parseLong(data.optString("lastLoginTime", "0"));
                        // Null customData rebuilds the profile from role info alone, without
                        // overrides from an earlier ShowCustomerService call.
                        QiYuKfApi.this.setUserInfo(null, null);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String msg) {
                FNLog.e(QiYuKfApi.TAG, "login get_qy_userInfo >> onError code:" + code + " msg:" + msg);
            }
        });
        setUserInfo(null, null);
    }

    /**
     * Role fields default to FNUserinfo's current role, and customData overrides them by key. The
     * callback hears only about success, and on failure it is reached only through the 702 retry
     * path.
     */
    public void setUserInfo(final JSONObject customData, final RequestCallback<Void> callback) {
        FNLog.d(TAG, "setUserInfo >> customData:" + customData + " callback:" + callback);
        String zoneId = FNUserinfo.getRoleinfo().ZoneId;
        String roleId = FNUserinfo.getRoleinfo().RoleId;
        String roleName = FNUserinfo.getRoleinfo().Name;
        String level = String.valueOf(FNUserinfo.getRoleinfo().Level);
        int payAmount = FNUserinfo.getInstance().pAmt;
        // This default label is used when accountStatus is absent, 0 or outside 1 to 5.
        String accountStatus = "正常";
        long lastPayTime = 0;
        String power = "";
        int checkPoint = 0;
        if (customData != null) {
            try {
                zoneId = customData.optString("zoneId", zoneId);
                roleId = customData.optString("roleId", roleId);
                roleName = customData.optString("roleName", roleName);
                level = customData.optString("level", level);
                power = customData.optString("power", "");
                checkPoint = customData.optInt("checkPoint", 0);
                // All overrides run in one try block. A non-numeric lastPayTime throws here, so
                // zone, role, level, power and checkPoint keep their overrides while payAmount and
                // accountStatus keep their defaults. For example,
                // {"level":"30","lastPayTime":"x","payAmount":600} sends level 30 but pAmt as the
                // amount.
                lastPayTime = Long.parseLong(customData.optString("lastPayTime", "0"));
                payAmount = customData.optInt("payAmount", payAmount);
                int accountStatusCode = customData.optInt("accountStatus", 0);
                if (accountStatusCode == 1) {
                    accountStatus = "账号封禁";
                } else if (accountStatusCode == 2) {
                    accountStatus = "角色封禁";
                } else if (accountStatusCode == 3) {
                    accountStatus = "禁言";
                } else if (accountStatusCode == 4) {
                    accountStatus = "单机化（无排行榜、聊天）";
                } else if (accountStatusCode == 5) {
                    accountStatus = "排行榜黑名单";
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        YSFUserInfo ysfUserInfo = new YSFUserInfo();
        // userId comes from the stored fnUid preference, with the in-memory FnUid as its default.
        // If both are empty, the device id is used.
        ysfUserInfo.userId = SharedPreUtil.getString(FNContext.getInstance().getApplicationContext(), "fnUid", FNUserinfo.getInstance().FnUid);
        if (TextUtils.isEmpty(ysfUserInfo.userId)) {
            ysfUserInfo.userId = FNUserinfo.getInstance().getDeviceId();
            FNLog.i(TAG, "setUserInfo >> FnUid is null, set deviceId");
        }
        FNLog.i(TAG, "setUserInfo >> userId:" + ysfUserInfo.userId);
        ysfUserInfo.authToken = "";
        String userData = null;
        try {
            // Four CRM fields come first, with mobile_phone empty and hidden. Then come custom
            // fields numbered by hand from 0 to 22. If anything throws, userData stays null and
            // the profile is sent without data.
            JSONArray array = new JSONArray();
            array.put(getCrmField("real_name", FNUserinfo.getInstance().Nick, false));
            array.put(getCrmField("mobile_phone", "", true));
            array.put(getCrmField("email", "", false));
            array.put(getCrmField("avatar", FNUserinfo.getInstance().Avatar, false));
            array.put(getCustomField(0, "操作系统", "os", "Android"));
            array.put(getCustomField(1, "应用ID", "appid", FNUtils.getApplicationMetaData("FN_APP_ID")));
            array.put(getCustomField(2, "游戏平台", "gamePlatform", FNUtils.getApplicationMetaData("FN_GAME_PLATFORM")));
            array.put(getCustomField(3, "用户ID", "fn_uid", FNUserinfo.getInstance().FnUid));
            array.put(getCustomField(4, "OpenId", "openid", FNUserinfo.getInstance().Openid));
            array.put(getCustomField(5, "年龄", "age", String.valueOf(FNUserinfo.getInstance().fcmAge)));
            array.put(getCustomField(6, "区服ID", "zone_id", zoneId));
            array.put(getCustomField(7, "角色ID", "role_id", roleId));
            array.put(getCustomField(8, "角色名称", "role_name", roleName));
            array.put(getCustomField(9, "角色战力", "role_power", power));
            array.put(getCustomField(10, "角色等级", "role_level", level));
            array.put(getCustomField(11, "累充金额（分）", "pay_amount", String.valueOf(payAmount)));
            array.put(getCustomField(12, "封禁状态", "account_status", accountStatus));
            // Login and register times come from login's fields and pay time from customData.
            // convertTime turns 0 into an empty string.
            array.put(getCustomField(13, "最后登录时间", "last_login_time", convertTime(this.lastLoginTime)));
            array.put(getCustomField(14, "最后支付时间", "last_pay_time", convertTime(lastPayTime)));
            array.put(getCustomField(15, "咨询点位", "check_point", String.valueOf(checkPoint)));
            array.put(getCustomField(16, "地区", "area", this.area));
            array.put(getCustomField(17, "注册时间", "register_time", convertTime(this.registerTime)));
            array.put(getCustomField(18, "子渠道", "subPackageId", FNContext.getFnPackageId()));
            array.put(getCustomField(19, "分包子渠道", "channelSubPackageId", FNContext.getChannelSubPackageId()));
            array.put(getCustomField(20, "包名", "package_id", FNUtils.getPackageName()));
            array.put(getCustomField(21, "应用版本号", "versionCode", String.valueOf(FNUtils.getAppVersionCode())));
            array.put(getCustomField(22, "应用版本名称", "version", FNUtils.getAppVersionName()));
            userData = array.toString();
            FNLog.i(TAG, "login >> index:" + 23 + " data:" + userData);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        ysfUserInfo.data = userData;
        // Failures other than 702, and exceptions, stop here with only a log entry, and the caller
        // is not told.
        Unicorn.setUserInfo(ysfUserInfo, new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                FNLog.d(QiYuKfApi.TAG, "ShowCustomerService >> onSuccess");
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailed(int code) {
                FNLog.e(QiYuKfApi.TAG, "ShowCustomerService >> onFailed code:" + code);
                // on code 702, log out and set the user info again
                if (code == 702) {
                    QiYuKfApi.this.logoutRetry(customData, callback);
                }
            }

            @Override
            public void onException(Throwable throwable) {
                FNLog.e(QiYuKfApi.TAG, "ShowCustomerService onException throwable:" + throwable);
            }
        });
    }

    /**
     * Logs the Unicorn session out and, on success, reruns setUserInfo with the same arguments. A
     * successful retry still reaches the original callback, which for ShowCustomerService opens
     * the chat. A failed logout only logs.
     */
    private void logoutRetry(final JSONObject customData, final RequestCallback<Void> callback) {
        FNLog.w(TAG, "logoutRetry >> customData:" + customData + " callback:" + callback);
        Unicorn.logout(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                FNLog.d(QiYuKfApi.TAG, "logoutRetry >> onSuccess");
                QiYuKfApi.this.setUserInfo(customData, callback);
            }

            @Override
            public void onFailed(int code) {
                FNLog.e(QiYuKfApi.TAG, "logoutRetry >> onFailed code:" + code);
            }

            @Override
            public void onException(Throwable throwable) {
                FNLog.e(QiYuKfApi.TAG, "logoutRetry onException throwable:" + throwable);
            }
        });
    }

    /**
     * Builds one CRM entry with key and value, adding hidden:true only when asked. JSON errors are
     * ignored and the object is returned as it stands.
     */
    private JSONObject getCrmField(String key, String value, boolean hidden) {
        JSONObject crmField = new JSONObject();
        try {
            crmField.put("key", key);
            crmField.put("value", value);
            if (hidden) {
                crmField.put("hidden", true);
            }
        } catch (Throwable th) {
        }
        return crmField;
    }

    /**
     * Builds one custom entry with index, display label, key and value. A null value leaves out
     * the value key, because JSONObject.put with null removes the mapping.
     */
    private JSONObject getCustomField(int index, String label, String key, String value) {
        JSONObject customField = new JSONObject();
        try {
            customField.put("index", index);
            customField.put("label", label);
            customField.put("key", key);
            customField.put("value", value);
        } catch (Throwable th) {
        }
        return customField;
    }

    /**
     * Formats a seconds timestamp in the default time zone and locale. Zero or negative input
     * returns an empty string. Otherwise seconds become milliseconds, so 90 becomes 90000, and a
     * formatting error also returns an empty string.
     */
    private String convertTime(long ts) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String time = "";
        if (ts <= 0) {
            return time;
        }
        try {
            return simpleDateFormat.format(new Date(ts * 1000));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return time;
        }
    }

    /**
     * Ends the Unicorn session without a callback. area and the times are kept for the next
     * upload.
     */
    public void logout() {
        FNLog.d(TAG, "logout");
        Unicorn.logout();
    }

    /**
     * The host calls this through FNSdk. The profile with the customData overrides is uploaded
     * first, and the chat opens only from its success callback.
     */
    @Override
    public void ShowCustomerService(String entranceId, JSONObject customData) {
        FNLog.d(TAG, "ShowCustomerService >> entranceId:" + entranceId + " customData:" + customData);
        setUserInfo(customData, new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                FNLog.d(QiYuKfApi.TAG, "ShowCustomerService >> onSuccess");
                QiYuKfApi.this.showQykf(customData);
            }

            @Override
            public void onFailed(int code) {
                FNLog.e(QiYuKfApi.TAG, "ShowCustomerService >> onFailed code:" + code);
            }

            @Override
            public void onException(Throwable throwable) {
                FNLog.e(QiYuKfApi.TAG, "ShowCustomerService onException throwable:" + throwable);
            }
        });
    }

    /**
     * sourceUrl and sourceTitle are optional and default to empty. The service screen opens on the
     * current game activity, with FnUid passed to ConsultSource.
     */
    private void showQykf(JSONObject customData) {
        String sourceUrl = "";
        String sourceTitle = "";
        if (customData != null) {
            try {
                sourceUrl = customData.optString("sourceUrl", "");
                sourceTitle = customData.optString("sourceTitle", "");
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        ConsultSource source = new ConsultSource(sourceUrl, sourceTitle, FNUserinfo.getInstance().FnUid);
        Unicorn.openServiceActivity(FNContext.getInstance().getGameActivity(), "聊天窗口", source);
    }
}
