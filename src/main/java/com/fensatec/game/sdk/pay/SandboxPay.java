/*
 * Runs a test payment that needs no real pay channel. createOrder asks the server for a game order
 * with the sandbox pay type. doPay records the returned order id and asks the player to confirm in
 * a dialog, and settleOrder then asks the server to settle that order. Unlike the Alipay and
 * WeChat classes, it calls the caller's callback directly rather than through a payment notifier.
 * settleOrder reads the order id from the shared FNOrderResult, so it depends on doPay having
 * stored it first. Error codes passed to the callback: -100 failed order request, the server's own
 * ret, -102 missing data, -103 order parse error, -104 settle rejected, -105 settle parse error.
 */
package com.fensatec.game.sdk.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNMissions;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.IFNChannelPurchase;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;

import java.util.Map;

import org.json.JSONObject;

public class SandboxPay implements IFNChannelPurchase {
    private static final String TAG = SandboxPay.class.getSimpleName();

    private SandboxPay() {

    }

    private static class SingletonHolder {
        private static final SandboxPay INSTANCE = new SandboxPay();
    }

    public static SandboxPay getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Returns a fresh object rather than the holder's INSTANCE.
     */
    @Override
    public IFNChannelPurchase getNewInstance() {
        return new SandboxPay();
    }

    @Override
    public void Pay(int paytype, FNOrderInfo orderinfo, final IFNCallback<FNOrderResult> payCallback) {
        FNLog.d(TAG, "Pay >> payType:" + paytype + ", orderInfo:" + orderinfo);
        createOrder(orderinfo, payCallback);
    }

    private void createOrder(final FNOrderInfo orderInfo, final IFNCallback<FNOrderResult> callback) {
        // Stored before queueing so that the FNOrderResult handed back on settle success carries
        // this order's info.
        FNOrderResult.getInstance().info = orderInfo;

        FNMissions.addToQueue(new FNMissions.SendHttpRequestMission("/../pay/v2/game_order", 5) {

            @Override
            public void onPrepareParam(Map<String, String> param) {
                param.put("game_appid", FNUtils.getApplicationMetaData("FN_APP_ID"));
                // 13: sandbox pay type
                param.put("pay_type", String.valueOf(13));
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
            }

            // Checks for a null callback here, so every error path below can call onError without
            // its own check.
            private void onError(int code, String msg) {
                if(callback == null) {
                    return;
                }
                callback.onError(code, msg);
            }

            @Override
            protected void onResult(boolean suc, String data) {
                FNLog.d(TAG, "order onResult:" + suc + "," + data);
                if (!suc) {
                    FNLog.d(TAG, "order onResult:" + data);
                    // -100 marks a failed request, with the raw response as the message.
                    onError(-100, data);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // optInt gives 0 when ret is absent, so such a reply is treated as success and
                    // then checked for data.
                    int ret = jsonObject.optInt("ret");
                    if (ret != 0) {
                        FNLog.d(TAG, "order onResult ret error :" + data);
                        // The server's own nonzero ret and its msg are passed through as the
                        // error.
                        onError(ret, jsonObject.optString("msg"));
                        return;
                    }
                    JSONObject orderData = jsonObject.optJSONObject("data");
                    if(orderData != null) {
                        doPay(orderData, callback);
                    } else {
                        onError(-102, data);
                    }
                    // Every parsed path returns here, so -103 below is reached only when parsing
                    // throws.
                    return;
                } catch (Exception throwable) {
                    FNLog.d(TAG, "order onResult:" + data);
                    throwable.printStackTrace();
                }
                onError(-103, data);
            }
        });
    }

    private void doPay(JSONObject orderData, final IFNCallback<FNOrderResult> callback) {
        FNLog.d(TAG, "doPay >> orderData:" + orderData);

        // The key here is orderid, while the Alipay and WeChat replies use order_id.
        String orderid = orderData.optString("orderid");
        FNOrderResult.getInstance().setOrderid(orderid);
        // Sandbox orders have no pay id, so it is cleared to drop any value left from an earlier
        // order.
        FNOrderResult.getInstance().setPayId("");

        final Activity gameActivity = FNContext.getInstance().getGameActivity();
        // Dialogs must be created and shown on the Android UI thread.
        gameActivity.runOnUiThread(new Runnable() {
            // Shared by the button and dismiss listeners. The OK handler clears it before the
            // dialog is dismissed, so onDismiss reports a cancel only when the dialog closes any
            // other way, such as the Cancel button or the back key.
            boolean needCallback = true;
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(gameActivity);
                builder.setTitle(FNUtils.getApplicationName());
                builder.setMessage("是否确认充值？");

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        needCallback = false;
                        settleOrder(callback);
                    }
                });
                // The handler is empty; the dialog still dismisses, and onDismiss then sends the
                // cancel.
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(!needCallback) {
                            return;
                        }
                        // Unlike the error paths, this call has no null check, so the callback
                        // must be non-null when the player cancels.
                        callback.onCancel();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    private void settleOrder(final IFNCallback<FNOrderResult> callback) {
        FNMissions.addToQueue(new FNMissions.SendHttpRequestMission("/../pay/v2/sandbox/settle", 5) {

            @Override
            public void onPrepareParam(Map<String, String> param) {
                param.put("game_appid", FNUtils.getApplicationMetaData("FN_APP_ID"));
                // Uses the same sandbox pay type as createOrder. The order id comes from the
                // shared FNOrderResult that doPay set.
                param.put("pay_type", String.valueOf(13));
                param.put("orderid", FNOrderResult.getInstance().orderid);

            }

            private void onError(int code, String msg) {
                if(callback == null) {
                    return;
                }
                callback.onError(code, msg);
            }

            @Override
            protected void onResult(boolean suc, String data) {
                FNLog.d(TAG, "settleOrder onResult:" + suc + "," + data);
                if (!suc) {

                    FNLog.d(TAG, "settleOrder onResult:" + data);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // The default of -1 makes a reply without ret a failure here, unlike the order
                    // step, where a missing ret reads as 0.
                    int ret = jsonObject.optInt("ret", -1);
                    if (ret == 0) {
                        if(callback != null) {
                            // Success hands back the shared FNOrderResult, which holds the info
                            // and order id stored earlier.
                            callback.onSuccess(FNOrderResult.getInstance());
                        }
                        return;
                    }
                    FNLog.d(TAG, "settleOrder onResult ret error :" + data);
                    // -104 is used for a parsed reply whose ret is not 0; -105 below is used only
                    // when parsing throws.
                    onError(-104, data);
                    return;
                } catch (Exception throwable) {
                    FNLog.e(TAG, "settleOrder onResult:" + data);
                    throwable.printStackTrace();
                }
                onError(-105, data);
            }
        });
    }
}
