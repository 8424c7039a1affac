/*
 * Starts an Alipay payment for a game order. Pay registers a payment notifier that forwards
 * success, cancel and failure to the caller's callback, then order queues an HTTP request that
 * asks the server to create the order. When the server answers with ret 0, doPay either opens the
 * web flow for the "wap" method or hands the order string to AliApi, and reports the SDK outcome
 * through FNOrderMgr. In the code shown, the caller's callback is reached only through the
 * notifier registered in Pay. The order info and order id are kept in the shared FNOrderResult
 * singleton.
 */
package com.fensatec.game.sdk.pay;

import com.fensatec.callback.IFNCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNMissions;
import com.fensatec.notifier.FNNotifierMgr;
import com.fensatec.notifier.FnPaymentNotifier;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderMgr;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.IFNChannelPurchase;
import com.fensatec.third.alipay.AliApi;
import com.fensatec.third.alipay.AliWebActivity;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;

import java.util.Map;

import org.json.JSONObject;

public class AliPay implements IFNChannelPurchase {
    private static final String TAG = AliPay.class.getSimpleName();

    private AliPay() {

    }

    /**
     * Returns a fresh object rather than the holder's INSTANCE, so each call yields a distinct
     * AliPay.
     */
    @Override
    public IFNChannelPurchase getNewInstance() {
        return new AliPay();
    }

    /**
     * The holder class creates INSTANCE lazily on the first getInstance call, and JVM class
     * initialisation makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final AliPay INSTANCE = new AliPay();
    }

    public static AliPay getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void Pay(int paytype, FNOrderInfo orderinfo, final IFNCallback<FNOrderResult> payCallback) {
        // Replaces any notifier registered before. Each failure is mapped to code -100 with the
        // notifier's message, and a null payCallback turns all three events into no-ops.
        FNNotifierMgr.setPayNoti(new FnPaymentNotifier() {
            @Override
            public void onSuccess(FNOrderResult extraInfo)
            {
                if(payCallback == null) return;
                payCallback.onSuccess(extraInfo);

            }

            @Override
            public void onCancel()
            {
                if(payCallback == null) return;
                payCallback.onCancel();

            }

            @Override
            public void onFailed(FNOrderResult extraInfo, String errMsg)
            {
                if(payCallback == null) return;
                payCallback.onError(-100, errMsg);

            }
        });
        order(orderinfo);
    }

    private void order(final FNOrderInfo orderInfo) {
        // Stored before the request is queued so that later readers of FNOrderResult see this
        // order's details.
        FNOrderResult.getInstance().info = orderInfo;
        FNMissions.addToQueue(new FNMissions.SendHttpRequestMission("/../pay/ali/order", 5) {

            @Override
            public void onPrepareParam(Map<String, String> param) {
                param.put("game_appid", FNUtils.getApplicationMetaData("FN_APP_ID"));
                FNRoleinfo role = FNUserinfo.getRoleinfo();
                param.put("game_openid", FNUserinfo.getInstance().FnUid);
                param.put("zone_id", role.ZoneId);
                param.put("role_id", role.RoleId);
                param.put("model_id", orderInfo.MoldelId);
                param.put("price", String.valueOf(orderInfo.Amount));
                param.put("params", orderInfo.Params);
                param.put("title", orderInfo.Title);
                param.put("desc", orderInfo.Desc);
                param.put("pid", orderInfo.Pid);
                param.put("notiUrl", orderInfo.notiUrl);
                param.put("trade_type", "APP");
                // The request always asks for wap, yet doPay still checks the server's
                // ali_pay_method reply to choose the flow.
                param.put("method", "wap");
            }

            @Override
            protected void onResult(boolean suc, String data) {
                FNLog.d(TAG, "order onResult:" + suc + "," + data);

                // Status is reported for both outcomes before the reply is parsed.
                FNOrderMgr.OrderStatus(suc);

                if (!suc) {
                    FNLog.d(TAG, "order onResult:" + data);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // optInt yields 0 when ret is missing, so a reply without ret counts as
                    // success here.
                    int ret = jsonObject.optInt("ret");
                    if (ret == 0) {
                        JSONObject orderData = jsonObject.optJSONObject("data");
                        doPay(orderData);
                        return;
                    }
                } catch (Throwable throwable) {
                    FNLog.d(TAG, "order onResult:" + data);
                    throwable.printStackTrace();
                }
                // Reached when ret is nonzero or when parsing throws; both cases fall through to
                // the same generic failure.
                FNOrderMgr.PayResult(false, "Order Error");
            }
        });
    }

    private void doPay(JSONObject orderData) {
        FNLog.d(TAG, "doPay >> orderData:" + orderData);

        if(null == orderData) {
            FNLog.d(TAG, "doPay orderData is null");
            FNOrderMgr.PayResult(false, "orderData is null");
            return;
        }

        // Only an explicit ali_pay_method of "wap" selects the web flow. A missing key or any
        // other value takes the SDK path.
        boolean isWeb = false;
        if (orderData.has("ali_pay_method")) {
            String aliPayMethod = orderData.optString("ali_pay_method");
            if ("wap".equals(aliPayMethod)) {
                isWeb = true;
            }
        }

        if (isWeb) {
            // The web path leaves FNOrderResult's order id untouched; only the SDK path below
            // records it.
            AliWebActivity.launch(orderData);
        } else {
            final String orderInfo = orderData.optString("order_info");
            final String orderId = orderData.optString("order_id");
            // optInt turns a missing sandbox flag into 0, and the value is passed to AliApi
            // unchanged.
            int sandbox = orderData.optInt("sandbox");
            FNOrderResult.getInstance().setOrderid(orderId);
            // Alipay has no separate pay id, so it is cleared to drop any id left from an earlier
            // order in the shared singleton.
            FNOrderResult.getInstance().setPayId("");

            FNLog.d(TAG, "doPay >> orderInfo:" + orderInfo + " orderId:" + orderId + " sandbox:" + sandbox);

            AliApi.getInstance().pay(orderInfo, sandbox, new IFNCallback<String>() {
                @Override
                public void onSuccess(final String productId) {
                    FNLog.d(TAG, "pay onSuccess:" + productId);
                    // The string that AliApi reports on success is passed on as the result
                    // message.
                    FNOrderMgr.PayResult(true, productId);
                }

                @Override
                public void onCancel() {
                    FNLog.d(TAG, "pay onCancel:");
                    FNOrderMgr.Cancel();
                }

                @Override
                public void onError(final int code, final String msg) {
                    FNLog.d(TAG, "pay onError:" + code + "," + msg);
                    // Errors are queued for a failure report before the order is marked failed; a
                    // cancel skips the report.
                    FNMissions.addPayFailReportMission(code, msg);
                    FNOrderMgr.PayResult(false, msg);
                }
            });
        }
    }

}
