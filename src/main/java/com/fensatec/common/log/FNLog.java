/*
 * Static wrappers over android.util.Log; each one passes the message through String.valueOf, so a
 * null message logs as the word null.
 */
package com.fensatec.common.log;

import android.util.Log;

/**
 * The SDK's log, with the tag "FNSdk" for calls that give none.
 */
public class FNLog {
    /**
     * Used only by w(String).
     */
    private static final String TAG = "FNSdk";

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, String.valueOf(msg), tr);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    /**
     * The only method that uses the default tag.
     */
    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    /**
     * Logs the throwable's own text as the message, together with its stack trace.
     */
    public static void e(String tag, Throwable tr) {
        Log.e(tag, String.valueOf(tr), tr);
    }
}
