/*
 * Posts a short toast to the UI thread so that code on any thread can show one; null or empty
 * messages are dropped before posting.
 */
package com.fensatec.util;

import android.text.TextUtils;
import android.widget.Toast;

import com.fensatec.FNContext;

/**
 * Short toasts from any thread.
 */
public class ToastUtil {
    public static void toast(String msg) {
        if (TextUtils.isEmpty(msg)) return;
        FNContext.getInstance().getUiThreadHandler().post(() ->
                Toast.makeText(FNContext.getInstance().getApplicationContext(), msg, Toast.LENGTH_SHORT).show());
    }
}
