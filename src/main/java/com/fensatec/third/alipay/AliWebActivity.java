/*
 * A full-screen WebView runs the Alipay web cashier for one order and turns what happens there
 * into a single result for FNOrderMgr. launch puts the server's order data into the intent as
 * text. onCreate sets up the view, and doPay records the order id in FNOrderResult, then loads
 * either the URL or the HTML. onPayResult and onPayCancel share the hasResult flag, so whichever
 * runs first decides the outcome, and a later back press or onDestroy adds nothing.
 */
package com.fensatec.third.alipay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.purchase.FNOrderMgr;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.ui.AppLinkWebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alipay web ("wap") payment. The order's order_info is the cashier page URL or the HTML form
 * that posts to it. Reaching return_url counts as paid; back or closing cancels. Each order gets
 * exactly one outcome.
 */
public class AliWebActivity extends Activity {
    private static final String TAG = "AliWebActivity";

    private WebView webview;
    private String returnUrl;
    private boolean hasResult;

    /**
     * @param orderData the "data" of the /pay/ali/order reply: order_id, order_info, return_url
     */
    public static void launch(JSONObject orderData) {
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), AliWebActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // The data travels as JSON text because an Intent extra cannot hold a JSONObject.
        intent.putExtra("orderData", orderData.toString());
        FNContext.getInstance().getGameActivity().startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        // alipays:// links go to the Alipay app; without it the page stays.
        webview.setWebViewClient(new AppLinkWebViewClient(this) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                FNLog.d(TAG, "onPageStarted:" + url);
                // A page whose URL begins with the return URL means the cashier sent the browser
                // back, and that counts as paid; an empty return URL never matches.
                if (!TextUtils.isEmpty(returnUrl) && url.startsWith(returnUrl)) {
                    onPayResult(true, "success");
                }
            }
        });
        setContentView(webview);
        doPay(getIntent().getStringExtra("orderData"));
    }

    private void doPay(String orderData) {
        FNLog.d(TAG, "doPay orderData:" + orderData);
        try {
            JSONObject json = new JSONObject(orderData);
            FNOrderResult.getInstance().setOrderid(json.optString("order_id"));
            // The web flow has no pay id, so any pay id left from an earlier order is cleared.
            FNOrderResult.getInstance().setPayId("");
            returnUrl = json.optString("return_url");
            String orderInfo = json.optString("order_info");
            // Order info that starts with an http or https address is opened directly; anything
            // else that is not empty is taken as an HTML page and loaded with no base URL.
            if (orderInfo.startsWith("http://") || orderInfo.startsWith("https://")) {
                webview.loadUrl(orderInfo);
                return;
            }
            if (!TextUtils.isEmpty(orderInfo)) {
                webview.loadDataWithBaseURL(null, orderInfo, "text/html", "utf-8", null);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when the data is not JSON or order_info is missing or empty; the order then
        // fails at once.
        onPayResult(false, "fail");
    }

    private void onPayResult(boolean success, String msg) {
        if (hasResult) {
            return;
        }
        hasResult = true;
        FNOrderMgr.PayResult(success, msg);
        finish();
    }

    /**
     * Unlike onPayResult it does not call finish, because both of its callers are already
     * finishing or being destroyed.
     */
    private void onPayCancel() {
        if (hasResult) {
            return;
        }
        hasResult = true;
        FNOrderMgr.Cancel();
    }

    @Override
    public void onBackPressed() {
        onPayCancel();
        finish();
    }

    /**
     * Closing without a result, for example by the system, also cancels.
     */
    @Override
    protected void onDestroy() {
        onPayCancel();
        webview.destroy();
        super.onDestroy();
    }
}
