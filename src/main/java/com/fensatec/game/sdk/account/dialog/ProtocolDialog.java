/*
 * Shows a full-screen dialog that loads the given URL into a WebView, with a title, a close icon
 * and an in-page back arrow. The constructor does all setup and starts loading, so the caller only
 * needs show(). Every link is loaded inside the same WebView. The back arrow steps through its
 * page history and is visible only while history exists. The close icon and the system back key
 * cancel the whole dialog rather than going back a page.
 */
package com.fensatec.game.sdk.account.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fensatec.game.sdk.china.R;

/**
 * @description: 用户协议弹框
 */
public class ProtocolDialog extends Dialog {

    public ProtocolDialog(@NonNull Activity context, String title, String url) {
        super(context);
        //窗口以外触摸不响应
        this.setCanceledOnTouchOutside(false);
        // 去掉窗口标题
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Must come before setContentView further down, or Android throws.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams lp;
            window.getDecorView().setPadding(0, 0, 0, 0);
            lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }

        View privacy_web_layout = LayoutInflater.from(context).inflate(R.layout.fn_china_act_privacy_web, null);
        this.setContentView(privacy_web_layout);

        TextView privacy_web_tv_title = privacy_web_layout.findViewById(R.id.privacy_web_tv_title);
        // An empty or null title keeps whatever text the layout defines.
        if (!TextUtils.isEmpty(title)) {
            privacy_web_tv_title.setText(title);
        }

        View privacy_web_root = privacy_web_layout.findViewById(R.id.privacy_web_root);
        // Clearing the root's background keeps the window's transparent background visible around
        // the content.
        privacy_web_root.setBackgroundColor(Color.TRANSPARENT);

        // 关闭
        ImageView privacy_web_iv_close = privacy_web_layout.findViewById(R.id.privacy_web_iv_close);
        privacy_web_iv_close.setVisibility(View.VISIBLE);
        privacy_web_iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss() also fires any OnCancelListener a caller has
                // attached to the dialog.
                cancel();
            }
        });

        // 返回
        ImageView ivBack = privacy_web_layout.findViewById(R.id.privacy_web_iv_back);
        WebView wvContent = privacy_web_layout.findViewById(R.id.privacy_web_wv_content);
        WebSettings webSetting = wvContent.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setLoadsImagesAutomatically(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSetting.setSupportZoom(false);
        // 允许混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setMixedContentMode exists only from API 21, hence the version gate.
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // 启用或者禁用WebView访问文件数据
        webSetting.setAllowFileAccess(true);
        // 内容缩放至屏幕宽度
        webSetting.setLoadWithOverviewMode(true);
        // 允许访问内容提供者
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSetting.setAllowContentAccess(true);
        }
        wvContent.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Loading the URL here and returning true keeps every link inside this WebView
                // instead of handing it to an outside browser.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);

                // INVISIBLE rather than GONE keeps the arrow's space once the first page starts.
                // On the first load canGoBack is false, so the arrow stays hidden.
                ivBack.setVisibility(webView.canGoBack() ? View.VISIBLE : View.INVISIBLE);
            }

        });
        wvContent.setVerticalScrollBarEnabled(false);
        wvContent.setHorizontalScrollBarEnabled(false);
        wvContent.setWebChromeClient(new WebChromeClient());
        wvContent.setBackgroundColor(Color.TRANSPARENT);
        // Hidden before any page loads. The first onPageStarted then switches it to INVISIBLE.
        ivBack.setVisibility(View.GONE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wvContent.canGoBack()) {
                    wvContent.goBack();
                }
                // Visibility is recomputed in a later message-loop pass instead of right after
                // goBack(). It is also refreshed when the previous page starts loading.
                wvContent.post(new Runnable() {
                    @Override
                    public void run() {
                        ivBack.setVisibility(wvContent.canGoBack() ? View.VISIBLE : View.INVISIBLE);
                    }
                });
            }
        });

        // 隐藏不用的按钮
        privacy_web_layout.findViewById(R.id.privacy_web_tv_no).setVisibility(View.GONE);
        privacy_web_layout.findViewById(R.id.privacy_web_tv_yes).setVisibility(View.GONE);
        // Loading last ensures the first page start already goes through the WebViewClient set
        // above.
        wvContent.loadUrl(url);

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // As in AskDialog, the first back press closes the dialog; it never navigates the WebView
        // history.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            cancel();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
