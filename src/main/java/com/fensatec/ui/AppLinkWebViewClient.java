/*
 * Decides for each navigation whether the WebView loads the link itself or hands it to another
 * app.
 */
package com.fensatec.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fensatec.common.log.FNLog;

/**
 * Keeps http and https pages in the WebView; other schemes open the app that handles them, if
 * any, and the page stays otherwise.
 */
public class AppLinkWebViewClient extends WebViewClient {
    private static final String TAG = "AppLinkWebViewClient";
    private final Activity activity;

    public AppLinkWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        FNLog.d(TAG, "shouldOverrideUrlLoading:" + url);
        // Returning false lets the WebView load web pages as usual.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            FNLog.w(TAG, "no app for url:" + url);
        }
        return true;
    }
}
