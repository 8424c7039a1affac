/*
 * Passes the game's share requests to the one share controller a module registers, and separately
 * sends plain text straight to a WeChat chat through the WeChat SDK. The controller path reports
 * failure only through the share params' own callback. The WeChat path reports through an
 * IFNCallback and passes the transaction id on success.
 */
package com.fensatec.share;

import android.app.Activity;

import com.fensatec.callback.IFNCallback;
import com.fensatec.third.weixin.WeixinApi;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * The registered share controller, and sharing to WeChat.
 */
public class FNShareManager {
    private static final FNShareManager INSTANCE = new FNShareManager();
    private IFNShareController shareController;

    public static FNShareManager getInstance() {
        return INSTANCE;
    }

    public void registerShareController(IFNShareController controller) {
        shareController = controller;
    }

    /** Hands the game's share to the registered controller; without one it fails. */
    public void share(Activity activity, ShareParams params) {
        if (shareController == null) {
            // The params or their callback may be null; then there is nobody to tell, and the call
            // just returns.
            if (params != null && params.getCallback() != null) params.getCallback().onFailed();
            return;
        }
        shareController.share(activity, params);
    }

    /**
     * Sends the text to a WeChat chat. Without WeChat, or when WeChat takes no request, it fails.
     */
    public void shareTextWeiXin(Activity activity, String title, String text, IFNCallback<String> callback) {
        IWXAPI api = WeixinApi.getIWXAPI();
        if (api == null || WeixinApi.getInstance().isNotInstallWX()) {
            callback.onError(-1, "未安装微信");
            return;
        }
        WXMediaMessage message = new WXMediaMessage(new WXTextObject(text));
        message.title = title;
        message.description = text;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is "text" followed by the millisecond clock, and it is the value that
        // onSuccess passes back.
        req.transaction = "text" + System.currentTimeMillis();
        req.message = message;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        // Success is reported as soon as sendReq returns true, before WeChat itself has replied.
        if (api.sendReq(req)) {
            callback.onSuccess(req.transaction);
        } else {
            callback.onError(-2, "分享失败");
        }
    }
}
