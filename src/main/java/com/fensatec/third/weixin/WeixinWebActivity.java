package com.fensatec.third.weixin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.fensatec.FNContext;
import com.fensatec.IFNHandler;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.runtime.ScreenAdapter;
import com.fensatec.missions.FNMissions;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderMgr;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.PayStatus;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ToastUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeixinWebActivity extends Activity {

    /**
     * Debounce window: losing top-resumed state less than this many ms after gaining it cancels
     * the pending status query.
     */
    static final long TOP_RESUMED_INTERVAL_TIME = 1000;

    /**
     * Delay before the runnable posted from onTopResumedActivityChanged runs. The same amount is
     * also subtracted from orderStatusDelayTime.
     */
    static final long RESUMED_CALLBACK_DELAY_TIME = 1000;

    private static final String TAG = "WeixinWebActivity";

    private WebView webview;

    /**
     * Static, so it is shared by every instance. doPay clears it, onPageStarted sets it, and the
     * back, resume and top-resumed paths only query the order status while it is true.
     */
    static boolean hasDoPay;
    /**
     * Referer sent to the payment pages. It comes from the order JSON, or falls back to the
     * FN_CGI_PREFIX meta-data when that key is absent.
     */
    private String h5PayRefer;

    // 查询订单状态前的等待毫秒数
    private long orderStatusDelayTime = 2000;

    // 上次收到 onTopResumedActivityChanged 回调的时间戳
    private long triggerTopResumedTimestamp = 0;

    /**
     * 外部直接启动
     * @param info 订单数据
     */
    public static void launch(JSONObject info){

        // The game activity is both the Intent context and the caller of startActivity, so
        // FNContext must already hold it. The order is passed as a JSON string and parsed again in
        // doPay.
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), WeixinWebActivity.class);
        // 添加参数
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("orderData", info.toString());

        FNContext.getInstance().getGameActivity().startActivity(intent);
    }

    /**
     * 支付成功
     */
    private void onPaySuccess(){

        // Each of the three outcome methods reports to FNOrderMgr first and then closes this
        // screen, so every result ends the payment flow.
        FNOrderMgr.PayResult(true,"success");
        finish();
    }

    /**
     * 支付失败
     */
    private void onPayFail(){

        FNOrderMgr.PayResult(false,"fail");
        finish();
    }

    /**
     * 取消支付
     */
    private void onPayCancel(){

        FNOrderMgr.Cancel();
        finish();
    }

    private String getReferer() {
        FNLog.d(TAG, "getReferer:"+h5PayRefer);
        return h5PayRefer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenAdapter.setFullScreen(this);

        Window window = getWindow();
        // requestFeature must be called before setContentView adds content, otherwise Android
        // throws; this is why the window is set up before the layout is built.
        if (window != null){
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 无标题栏，全屏显示
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }

        RelativeLayout rl = new RelativeLayout(this);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(rlp);
        rl.setBackgroundColor(Color.TRANSPARENT);

        webview = new WebView(this);
        RelativeLayout.LayoutParams webviewParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        webview.setLayoutParams(webviewParam);
        //设置透明
        webview.setAlpha(0.01f);

        rl.addView(webview);
        setContentView(rl);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Every navigation inside the WebView passes through this client. It returns true when it
        // handles the URL itself, and false only on the 4.4.3/4.4.4 branch, where the WebView
        // loads the URL.
        webview.setWebViewClient(new WebViewClient() {
            private boolean firstVisitWXH5PayUrl = true;//是否首次访问H5支付链接，否则很可能访问多次，导致多次触发onPageStarted方法
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                FNLog.d(TAG, "shouldOverrideUrlLoading:"+url);

                //如果以weixin://开头的，说明需要调起微信支付应用
                if (url.startsWith("weixin://")) {
                    try {
                        //跳转到微信
                        FNLog.d(TAG, "start_weixin:"+url);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        ToastUtil.toast("手机没安装微信");
                        onPayCancel();
                    }
                } else if (!(url.startsWith("http") || url.startsWith("https"))) {
                    // Any other non-http scheme is swallowed: returning true stops the WebView
                    // from loading it, and nothing else is done.
                    FNLog.d(TAG, "other_schema");
                    return true;
                }else if (url.contains("wx.tenpay.com")) {// 只有微信才走下面逻辑
                    //如果是4.4.3或4.4.4系统，则通过以 referer 为基址的 js 跳转访问H5支付链接
                    if (TextUtils.equals("4.4.3", Build.VERSION.RELEASE) ||
                            TextUtils.equals("4.4.4", Build.VERSION.RELEASE)) {
                        //只首次访问需要加载js跳转代码，否则已经用location.href访问过H5支付链接，再用此js代码作H5跳转无效
                        if (firstVisitWXH5PayUrl) {
                            // The payment URL is wrapped in a one-line HTML redirect. Loading it
                            // with the referer as base URL makes the browser send that referer
                            // when it follows the redirect.
                            String jsRefH5Pay = "<script>window.location.href=\"" + url + "\";</script>";
                            view.loadDataWithBaseURL(getReferer(), jsRefH5Pay, "text/html", "utf-8", null);
                            firstVisitWXH5PayUrl = false;
                        }
                        FNLog.d(TAG, "Build.VERSION.RELEASE:"+Build.VERSION.RELEASE);
                        // Returning false lets the WebView load the same URL itself as well,
                        // whether or not the redirect page was injected.
                        return false;
                    } else {//其他系统直接带 Referer 请求头加载H5支付链接
                        // On other releases the Referer is set directly as an extra request header
                        // on the payment URL.
                        HashMap<String, String> extraHeaders = new HashMap<String, String>(1);
                        extraHeaders.put("Referer", getReferer());
                        view.loadUrl(url, extraHeaders);
                    }
                }else{
                    FNLog.d(TAG, "load:"+url);
                    // Ordinary http(s) pages are loaded again through loadUrl, without the Referer
                    // header.
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Any page start counts as having begun the payment, including the first mweb_url
                // load, so the status query can run from then on.
                hasDoPay = true;
                FNLog.d(TAG, "onPageStarted:"+url);
            }
        });

        // 获取传递过来的Intent
        Intent intent = getIntent();
        String orderData = intent.getStringExtra("orderData");
        doPay(orderData);
    }

    private void doPay(String orderData) {

        FNLog.d(TAG, "doPay orderData:"+orderData);
        // Cleared before loading, so a back press during setup is ignored until a page actually
        // starts.
        hasDoPay = false;
        try {
            JSONObject jsonobject = new JSONObject(orderData);
            // optString returns an empty string for missing keys, so a missing id is stored as ""
            // and not as null.
            FNOrderResult.getInstance().setOrderid(jsonobject.optString("order_id"));
            FNOrderResult.getInstance().setPayId(jsonobject.optString("pay_id"));
            h5PayRefer = jsonobject.optString("h5PayRefer", FNUtils.getApplicationMetaData("FN_CGI_PREFIX"));
            HashMap<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Referer", getReferer());
            String mwebUrl = jsonobject.optString("mweb_url");
            // A missing or non-http mweb_url falls through to onPayFail, which reports failure and
            // closes the screen.
            if (checkLink(mwebUrl)) {
                webview.loadUrl(mwebUrl, extraHeaders);
                FNLog.i(TAG, "doPay webview.loadUrl >> mWebUrl:" + mwebUrl);
                return;
            }
        } catch (JSONException e) {
            // On a malformed order JSON the flag is set to true before failing; onPayFail then
            // reports the failure and finishes.
            hasDoPay = true;
            e.printStackTrace();
        }

        onPayFail();
    }

    public static boolean checkLink(String link) {
        if (TextUtils.isEmpty(link)) {
            return false;
        } else {
            return link.indexOf("https://") == 0 || link.indexOf("http://") == 0;
        }
    }

    private byte[] encodePostParam(Map<String, String> param) {
        try {
            StringBuilder builder = new StringBuilder();

            // Builds an application/x-www-form-urlencoded body from the map, UTF-8 encoding both
            // names and values. For example, {"a":"1 2"} gives "a=1+2". Entries with a null name
            // or value are not written.
            for (String paramName : param.keySet()) {
                if (builder.length() > 0) {
                    builder.append("&");
                }
                if (paramName == null) {
                    continue;
                }
                String paramValue = param.get(paramName);
                if (paramValue == null) {
                    continue;
                }

                builder.append(URLEncoder.encode(paramName, "UTF-8"));
                builder.append("=");
                builder.append(URLEncoder.encode(paramValue, "UTF-8"));
            }

            String bodyData = builder.toString();
            FNLog.d(TAG, "post params: " + bodyData);
            return bodyData.getBytes(StandardCharsets.UTF_8);
        } catch (Throwable ex) {
            // Any encoding error is rethrown unchecked; requestOrderStatus catches it and treats
            // the attempt as failed.
            throw new RuntimeException(ex);
        }
    }

    // 隐藏退出动画
    @Override
    public void finish() {
        FNLog.d(TAG, "finish >>");
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        FNLog.d(TAG, "onBackPressed");

        // 没有发起支付请求前拦截返回键
        if (!hasDoPay) {
            // Until a page has started loading, the back key is swallowed and the activity stays
            // open.
            return;
        }
        // super.onBackPressed is never called. The screen closes only once the status query
        // reports a result through one of the outcome methods.
        OrderStatus();
    }

    @Override
    public void onResume(){
        super.onResume();
        FNLog.d(TAG, "onResume");

        // API29 及以上改由 onTopResumedActivityChanged 处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return;
        }

        // Below API 29, every resume after a page start, such as returning from the WeChat app,
        // starts a new status query.
        if (!hasDoPay) {
            return;
        }
        OrderStatus();
    }

    /**
     * 顶部恢复状态变化回调
     *
     * @param isTopResumedActivity true 成为顶部恢复的 Activity，延迟调用 OrderStatus 方法
     */
    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        super.onTopResumedActivityChanged(isTopResumedActivity);
        FNLog.d(TAG, "onTopResumedActivityChanged isTopResumedActivity:" + isTopResumedActivity);
        // Example: gaining top state at t=0 posts a runnable for t=1000. Losing it at t=400 resets
        // the timestamp to 0, so that runnable returns without querying. Losing it at t=1500
        // leaves the timestamp alone, because the runnable has already run.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        if (!isTopResumedActivity) {
            // 在 TOP_RESUMED_INTERVAL_TIME 内又失去顶部恢复状态
            if (triggerTopResumedTimestamp > 0 && System.currentTimeMillis() - triggerTopResumedTimestamp < TOP_RESUMED_INTERVAL_TIME) {
                // 重置 triggerTopResumedTimestamp
                triggerTopResumedTimestamp = 0;
            }

            return;
        }
        // 成为顶部恢复时记录时间戳
        triggerTopResumedTimestamp = System.currentTimeMillis();
        // 延迟处理用户打开/取消微信 APP 流程
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The runnable reads the field when it runs, so a reset made during the delay
                // cancels it.
                if (triggerTopResumedTimestamp <= 0) {
                    // 时间戳已被重置，忽略本次回调
                    FNLog.w(TAG, "onTopResumedActivityChanged >> 忽略本次触发");
                    return;
                }
                if (!hasDoPay) {
                    return;
                }
                OrderStatus();
            }
        };
        // The runnable is posted to the shared UI thread handler and not to this activity, so it
        // can still run after the activity finishes.
        FNContext.getInstance().getUiThreadHandler().postDelayed(runnable, RESUMED_CALLBACK_DELAY_TIME);
        // The two delays add up. On the first trigger, orderStatusDelayTime drops from 2000 to
        // 1000, so the request starts about 1000 + 1000 = 2000 ms after the activity becomes
        // top-resumed. Each later trigger lowers it by another 1000.
        orderStatusDelayTime -= RESUMED_CALLBACK_DELAY_TIME;
        FNLog.i(TAG, "onTopResumedActivityChanged >> 启动延迟函数");
    }

    public void OrderStatus(){
        FNLog.d(TAG, "OrderStatus");
        orderStatus(new IFNHandler(){

            @Override
            public void onSuccess(JSONObject jsonObject) {

                FNLog.d(TAG, "OrderStatus->onSuccess:"+jsonObject);

                // Success depends only on a non-empty transaction_id in the reply. For example,
                // {"transaction_id":""} or a reply without the key is reported as failure.
                String transaction_id = jsonObject.optString("transaction_id");
                if(!TextUtils.isEmpty(transaction_id)){
                    onPaySuccess();
                }else{
                    onPayFail();
                }
            }

            @Override
            public void onFail(int i, String s, JSONObject jsonObject) {

                FNLog.d(TAG, "OrderStatus->onFail:"+jsonObject);
                // This path also covers every request attempt failing, because an empty response
                // cannot be parsed as JSON.
                onPayFail();
            }
        });
    }

    private void orderStatus(final IFNHandler handler){

        FNLog.d(TAG, "orderStatus >>");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // Marks the shared order result as paying before the network call starts on the
                // background thread.
                FNOrderResult.getInstance().status = PayStatus.PAYING;

                Map<String, String> data = new HashMap<String, String>();
                data.put("game_appid", FNUtils.getApplicationMetaData("FN_APP_ID"));

                FNOrderInfo orderInfo = FNOrderResult.getInstance().info;
                FNRoleinfo roleinfo = FNUserinfo.getRoleinfo();
                data.put("game_openid", FNUserinfo.getInstance().FnUid);
                data.put("zone_id", roleinfo.ZoneId);
                data.put("role_id", roleinfo.RoleId);
                data.put("model_id", orderInfo.MoldelId);
                data.put("price", String.valueOf(orderInfo.Amount));
                data.put("params", orderInfo.Params);
                data.put("title", orderInfo.Title);
                data.put("desc", orderInfo.Desc);
                data.put("pid", orderInfo.Pid);
                data.put("trade_type", "MWEB");
                data.put("pay_id", FNOrderResult.getInstance().payId);
                data.put("order_id", FNOrderResult.getInstance().orderid);

                // 添加基础参数
                data.putAll(FNMissions.createBaseParaMap());

                // The form fields come from the current order info, role info and user id. The
                // base parameters are added last, so putAll overrides any key they share with the
                // fields above.
                String url = FNUtils.getApplicationMetaData("FN_CGI_PREFIX") + "/wxpay/site/qr_status";
                FNLog.d(TAG, "[FN][HTTP]post -> " + url);
                final StringBuilder response = new StringBuilder();

                // Tries up to maxRetryTimes in turn and keeps the first non-empty body. If all
                // three attempts return null, response stays empty.
                for (int i = 0; i < maxRetryTimes; i++) {
                    // 发起网络请求
                    String result = requestOrderStatus(url, i, data);
                    if (!TextUtils.isEmpty(result)) {
                        response.setLength(0);
                        response.append(result);
                        break;
                    }
                }

                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (handler == null) {
                            return;
                        }
                        try {
                            // Parsing happens on the UI thread. An empty or non-JSON body throws,
                            // which becomes onFail(-1, "Error", null).
                            JSONObject json = new JSONObject(response.toString());
                            handler.onSuccess(json);
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.onFail(-1,"Error",null);
                        }
                    }
                });
            }
        };

        // The whole query runs on the background handler after orderStatusDelayTime ms: 2000 by
        // default, or the reduced value after top-resumed triggers.
        FNContext.getInstance().getBgThreadHandler().postDelayed(runnable, orderStatusDelayTime);
    }

    private final int maxRetryTimes = 3;
    /**
     * Per-attempt timeouts in seconds, indexed by retry number: attempt 0 uses 2 s, attempt 1 uses
     * 5 s, attempt 2 uses 9 s. Both connect and read timeouts use them.
     */
    private final int[] ConnectionTimeoutConfigs = {2, 5, 9};

    private String requestOrderStatus(String urlString, int index, Map<String, String> data){

        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");

            int connectionTimeoutConfig = 5;
            // An index beyond the table falls back to 5 seconds. With maxRetryTimes at 3, indexes
            // 0 to 2 always hit the table.
            if (index < ConnectionTimeoutConfigs.length) {
                connectionTimeoutConfig = ConnectionTimeoutConfigs[index];
            }

            int readTimeoutConfig = 5;
            if (index < ConnectionTimeoutConfigs.length) {
                readTimeoutConfig = ConnectionTimeoutConfigs[index];
            }

            conn.setConnectTimeout(connectionTimeoutConfig * 1000);
            conn.setReadTimeout(readTimeoutConfig * 1000);

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setInstanceFollowRedirects(true);

            OutputStream os = conn.getOutputStream();
            byte[] bodyData = encodePostParam(data);
            os.write(bodyData);
            os.flush();

            StringBuilder response = new StringBuilder();
            int code = conn.getResponseCode();
            // Only HTTP 200 returns a body; its lines are joined without separators. Any other
            // code or exception falls through to return null, which counts as a failed attempt.
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                FNLog.d(TAG, "received: " + response);
                return response.toString();
            }
            FNLog.d(TAG, "http request status code: " + code);
        } catch (Exception e) {
            FNLog.d(TAG, e.getMessage(), e);
        }

        if (conn != null) {
            conn.disconnect();
        }
        return null;
    }
}
