/*
 * Starts a WeChat payment for a game order. Pay registers a payment notifier that forwards
 * outcomes to the caller's callback, and order queues a request that asks the server to create an
 * app order. When the server replies with ret 0, doPay reads the pay method from the order data.
 * For MWEB it opens the web flow; otherwise it builds a WeChat PayReq from the returned fields and
 * passes it to WeixinApi. SDK results are reported through FNOrderMgr, and the order info, order
 * id and prepay id are kept in the shared FNOrderResult singleton.
 */
package com.fensatec.game.sdk.pay;

import android.util.Log;

import com.fensatec.callback.IFNCallback;
import com.fensatec.missions.FNMissions;
import com.fensatec.notifier.FNNotifierMgr;
import com.fensatec.notifier.FnPaymentNotifier;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderMgr;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.IFNChannelPurchase;
import com.fensatec.third.weixin.WeixinApi;
import com.fensatec.third.weixin.WeixinWebActivity;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.Map;

import org.json.JSONObject;

public class WeixinPay implements IFNChannelPurchase {
    private static final String TAG = WeixinPay.class.getSimpleName();

    public static WeixinPay getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private WeixinPay() {
    }

    /**
     * The holder class creates INSTANCE lazily on the first getInstance call, and class
     * initialisation makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final WeixinPay INSTANCE = new WeixinPay();
    }

    /**
     * Returns a fresh object rather than the holder's INSTANCE, so each call yields a distinct
     * WeixinPay.
     */
    @Override
    public IFNChannelPurchase getNewInstance() {
        return new WeixinPay();
    }

    @Override
    public void Pay(int paytype, FNOrderInfo orderinfo,
                    final IFNCallback<FNOrderResult> payCallback) {
        // Replaces any notifier registered before. Failures map to code -100 with the notifier's
        // message, and a null payCallback turns each event into a no-op.
        FNNotifierMgr.setPayNoti(new FnPaymentNotifier() {
            @Override
            public void onSuccess(FNOrderResult extraInfo) {
                if (payCallback == null) return;
                payCallback.onSuccess(extraInfo);

            }

            @Override
            public void onCancel() {
                if (payCallback == null) return;
                payCallback.onCancel();

            }

            @Override
            public void onFailed(FNOrderResult extraInfo, String errMsg) {
                if (payCallback == null) return;
                payCallback.onError(-100, errMsg);

            }
        });
        order(orderinfo);
    }

    private void order(final FNOrderInfo orderInfo) {
        // Stored before the request is queued so that later readers of FNOrderResult see this
        // order's details.
        FNOrderResult.getInstance().info = orderInfo;
        FNMissions.addToQueue(new FNMissions.SendHttpRequestMission("/../pay/v2/app_order", 5) {

            @Override
            public void onPrepareParam(Map<String, String> param) {
                param.put("game_appid", FNUtils.getApplicationMetaData("FN_APP_ID"));
                FNRoleinfo role = FNUserinfo.getRoleinfo();
                param.put("game_openid", FNUserinfo.getInstance().FnUid);
                param.put("zone_id", role.ZoneId);
                param.put("role_id", role.RoleId);
                param.put("model_id", orderInfo.MoldelId);
                // Concatenation gives the same decimal text as String.valueOf; for example, 600
                // becomes "600".
                param.put("price", "" + orderInfo.Amount);
                param.put("params", orderInfo.Params);
                param.put("title", orderInfo.Title);
                param.put("desc", orderInfo.Desc);
                param.put("pid", orderInfo.Pid);
                param.put("notiUrl", orderInfo.notiUrl);
                param.put("trade_type", "APP");
            }

            @Override
            protected void onResult(boolean suc, String data) {
                Log.d(TAG, "order onResult:" + suc + "," + data);

                // Status is reported for both outcomes before the reply is parsed.
                FNOrderMgr.OrderStatus(suc);

                if (!suc) {
                    Log.d(TAG, "order onResult:" + data);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // optInt yields 0 when ret is missing, so a reply without ret counts as
                    // success.
                    int ret = jsonObject.optInt("ret");
                    if (ret == 0) {
                        JSONObject orderData = jsonObject.optJSONObject("data");
                        doPay(orderData);
                        return;
                    }
                } catch (Throwable throwable) {
                    Log.d(TAG, "order onResult:" + data);
                    throwable.printStackTrace();
                }
                // Reached when ret is nonzero or when parsing throws; both cases share this
                // generic failure.
                FNOrderMgr.PayResult(false, "Order Error");
            }
        });
    }

    private void doPay(JSONObject orderData) {
        Log.d(TAG, "doPay: order data:" + orderData);

        if(null == orderData) {
            Log.d(TAG, "doPay orderData is null");
            FNOrderMgr.PayResult(false, "orderData is null");
            return;
        }

        // APP is the default when the server omits wx_pay_method. Only the exact value MWEB opens
        // the web flow; any other value goes through the SDK path.
        String payMethod = "APP";
        if (orderData.has("wx_pay_method")) {
            payMethod = orderData.optString("wx_pay_method");
        }

        Log.i(TAG, "doPay >> payMethod:" + payMethod);

        if ("MWEB".equals(payMethod)) {
            WeixinWebActivity.launch(orderData);
        } else {
            // Each field is copied from the order data under its own key. A missing key gives an
            // empty field rather than an exception, so the request is still built and sent.
            PayReq req = new PayReq();
            req.appId = orderData.optString("appid");
            req.partnerId = orderData.optString("partnerid");
            req.prepayId = orderData.optString("prepayid");
            req.nonceStr = orderData.optString("noncestr");
            req.timeStamp = orderData.optString("timestamp");
            req.packageValue = orderData.optString("package");
            req.sign = orderData.optString("sign");
            req.extData = orderData.optString("extData");
            // The order id is read from order_id, and the prepay id is kept in FNOrderResult as
            // the pay id.
            FNOrderResult.getInstance().setOrderid(orderData.optString("order_id"));
            FNOrderResult.getInstance().setPayId(req.prepayId);
            Log.d(TAG, "doPay, appid:" + req.appId + ",partnerId:" + req.partnerId +
                    ",prepayId:" + req.prepayId + ",nonceStr:" + req.nonceStr +
                    ",timeStamp:" + req.timeStamp + ",packageValue:" + req.packageValue +
                    ",sign:" + req.sign + ",extData:" + req.extData);
            WeixinApi.getInstance().startPay(req, new IFNCallback<String>() {
                @Override
                public void onSuccess(final String productId) {
                    Log.d(TAG, "doPay onSuccess:" + productId);
                    FNOrderMgr.PayResult(true, productId);
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "doPay onCancel");
                    // A cancel goes to FNOrderMgr.Cancel without queueing a failure report.
                    FNOrderMgr.Cancel();
                }

                @Override
                public void onError(final int code, final String msg) {
                    Log.d(TAG, "doPay onError:" + code + "," + msg);
                    // The failure report is queued before the order is marked failed.
                    FNMissions.addPayFailReportMission(code, msg);
                    FNOrderMgr.PayResult(false, msg);
                }
            });
        }
    }

}
