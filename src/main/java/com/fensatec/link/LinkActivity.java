/*
 * Opens the URL it is given in a WebView activity. launch keeps the caller's callback in a static
 * field, and onCreate takes it, clears it and reports true as soon as loading starts, not when the
 * page finishes. Only the latest callback is kept, so a second launch before onCreate replaces the
 * first.
 */
package com.fensatec.link;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.fensatec.callback.IFNCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.ui.AppLinkWebViewClient;

/**
 * Shows a universal-link page in an in-app WebView. Back closes it (no page history).
 */
public class LinkActivity extends Activity {
    private static final String TAG = "LinkActivity";
    private static final String EXTRA_URL = "url";

    /**
     * The callback of the pending launch. It is reported once, when the page is shown.
     */
    private static IFNCallback<Boolean> sCallback;

    public static void launch(Activity activity, String url, IFNCallback<Boolean> cb) {
        FNLog.d(TAG, "launch >> url:" + url);
        sCallback = cb;
        Intent intent = new Intent(activity, LinkActivity.class);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new AppLinkWebViewClient(this));
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));

        // The callback is taken and cleared, so an onCreate that runs again for the same launch,
        // for example after rotation, does not report a second time.
        IFNCallback<Boolean> cb = sCallback;
        sCallback = null;
        if (cb != null) {
            cb.onSuccess(true);
        }
    }
}
