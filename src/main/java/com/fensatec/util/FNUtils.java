/*
 * Reads the host app's manifest meta-data and package facts through the application context held
 * by FNContext. Everything else is built on getApplicationMetaData: the list, login-type, version
 * and activity helpers all read through it. An absent key therefore shows up everywhere as "", and
 * each caller picks its own default.
 */
package com.fensatec.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.constants.MetaDataConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The host app's settings (manifest meta-data) and facts about the app.
 */
public class FNUtils {
    private static final String TAG = "FNUtils";

    private static Context context() {
        return FNContext.getInstance().getApplicationContext();
    }

    /**
     * A meta-data value of the host's application as text; "" when it is absent.
     */
    public static String getApplicationMetaData(String key) {
        try {
            ApplicationInfo info = context().getPackageManager()
                    .getApplicationInfo(context().getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(key);
            // String.valueOf also handles meta-data that is not a string, so a value written as a
            // number or a boolean comes back as its text, for example "true".
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            FNLog.e(TAG, e);
            return "";
        }
    }

    private static List<String> getList(String key, String def) {
        String value = getApplicationMetaData(key);
        List<String> list = new ArrayList<>();
        // Items are split on commas and trimmed, and empty items are dropped; for example, " WX,
        // ,ALI" gives [WX, ALI]. An empty or absent value uses the default list instead.
        for (String item : (TextUtils.isEmpty(value) ? def : value).split(",")) {
            if (!item.trim().isEmpty()) list.add(item.trim());
        }
        return list;
    }

    /** Login methods of FN_LOGIN_METHODS ("TEL,PASSWORD,WX,TAP"); all but TAP when absent. */
    public static List<String> getLoginMethodList() {
        return getList("FN_LOGIN_METHODS", "TEL,PASSWORD,WX");
    }

    /** Pay methods of FN_PAY_METHODS ("WX,ALI"); both when absent. */
    public static List<String> getPayMethodList() {
        return getList("FN_PAY_METHODS", "WX,ALI");
    }

    /**
     * With FN_AUTO_LOGIN "true" the type of the last login, so that login starts with it; else 0.
     */
    public static int getLoginType() {
        if (!"true".equals(getApplicationMetaData(MetaDataConstants.FN_AUTO_LOGIN))) return 0;
        // The stored last type is used only when auto login is on. Its fallback is 0, the same
        // value as the off case.
        return SharedPreUtil.getInt(context(), "lastLoginType", 0);
    }

    public static String getVersionInfo() {
        String version = getApplicationMetaData(MetaDataConstants.FN_VERSION);
        // The meta-data version wins over the package's version name; for example, with no
        // FN_VERSION and a version name of 1.2, the result is V1.2.
        return "V" + (TextUtils.isEmpty(version) ? getAppVersionName() : version);
    }

    public static String getApplicationName() {
        return String.valueOf(context().getApplicationInfo().loadLabel(context().getPackageManager()));
    }

    public static String getGameActivityClassName(Context context) {
        String name = getApplicationMetaData(MetaDataConstants.FN_MAIN_ACTIVITY);
        // An unset main activity is returned as null, not "".
        return TextUtils.isEmpty(name) ? null : name;
    }

    public static void jumpBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // A URL that no app can open is logged and otherwise ignored.
            FNLog.e(TAG, "jumpBrowser", e);
        }
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static boolean checkFileExistsInAssets(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            // open throws when the asset is absent, so false means the file is missing or
            // unreadable.
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }

    public static String getPackageName() {
        return context().getPackageName();
    }

    private static PackageInfo packageInfo() {
        try {
            return context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // When the lookup fails, an empty PackageInfo is returned. Its version code then reads
            // 0 and its name is null, which getAppVersionName turns into "".
            return new PackageInfo();
        }
    }

    public static long getAppVersionCode() {
        return packageInfo().getLongVersionCode();
    }

    public static String getAppVersionName() {
        String name = packageInfo().versionName;
        return name == null ? "" : name;
    }
}
