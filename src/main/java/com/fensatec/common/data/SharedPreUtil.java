/*
 * A thin static wrapper over private SharedPreferences. Every call resolves the file again,
 * setters write with apply, and getters return the given default when the key is absent.
 */
package com.fensatec.common.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.fensatec.FNContext;

/**
 * One preference file for the whole SDK. A null context falls back to the application context.
 */
public class SharedPreUtil {
    private static final String NAME = "fn_sdk_prefs";

    private static SharedPreferences prefs(Context context) {
        // Passing null requires FNContext to already hold an application context.
        Context ctx = context != null ? context : FNContext.getInstance().getApplicationContext();
        // Always goes through the application context, so activity and application callers reach
        // the same file.
        return ctx.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long def) {
        return prefs(context).getLong(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        // Reading a key stored under another type throws ClassCastException rather than returning
        // the default.
        return prefs(context).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean containsKey(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static void removeKey(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
