/*
 * Activity that receives WeChat's result intents and hands them to the shared IWXAPI, which calls
 * back onReq or onResp. onResp passes the response to WeixinApi.onResp and then closes the
 * activity.
 */
package com.fensatec.third.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WeixinEntryActivity extends Activity implements IWXAPIEventHandler {

    public static final String TAG = "WeixinEntryActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WeixinApi.getIWXAPI();
        if (api == null) {
            return;
        }
        // Returns early without handling the intent when Init has not created the api.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the one that
        // started the activity.
        setIntent(intent);
        IWXAPI api = WeixinApi.getIWXAPI();
        if (api == null) {
            return;
        }
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are only logged.
        Log.d(TAG, "onReq req >> openId: " + req.openId + " transaction:" + req.transaction + " getType:" + req.getType());
    }

    @Override
    public void onResp(BaseResp resp) {
        // Forwarding happens before finish, so the pending callback runs before this activity
        // closes.
        Log.d(TAG, "onResp resp >> openId: " + resp.openId + " transaction:" + resp.transaction + " getType:" + resp.getType() + " errCode:" + resp.errCode + " errStr:" + resp.errStr);
        //向WeixinApi转发结果
        WeixinApi.getInstance().onResp(resp);
        //关闭activity
        finish();
    }
}
