/*
 * Shows a full-screen chooser that lets the player pay the current order with WeChat or Alipay.
 * launch stores the caller's callback in a static field and starts the activity from the game
 * activity. onCreate shows the order price, read from the shared FNOrderResult, and wires the two
 * channel icons to FNPurchaseManager using an internal callback. That internal callback forwards
 * the first result to the stored callback and then clears it, so later events are dropped. Closing
 * the screen or pressing back reports a cancel.
 */
package com.fensatec.game.sdk.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.runtime.ScreenAdapter;
import com.fensatec.game.sdk.china.R;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.FNPurchaseManager;

import java.util.Locale;

public class PaySelectActivity extends Activity {

    private static final String TAG = PaySelectActivity.class.getSimpleName();

    /**
     * Forwards at most one outcome per launch. After forwarding, mPayCallback is set to null, so a
     * second result, or a cancel that comes after a result, does nothing.
     */
    private final IFNCallback<FNOrderResult> payCallback = new IFNCallback<FNOrderResult>() {
        @Override
        public void onSuccess(FNOrderResult data) {
            FNLog.d(TAG, "payCallback onSuccess >> data:" + data);
            if(mPayCallback == null) {
                return;
            }
            mPayCallback.onSuccess(data);
            mPayCallback = null;
        }

        @Override
        public void onCancel() {
            FNLog.w(TAG, "payCallback onCancel >>");
            if(mPayCallback == null) {
                return;
            }
            mPayCallback.onCancel();
            mPayCallback = null;
        }

        @Override
        public void onError(int code, String message) {
            FNLog.e(TAG, "payCallback onError >> code:" + code + " msg:" + message);
            if(mPayCallback == null) {
                return;
            }
            mPayCallback.onError(code, message);
            mPayCallback = null;
        }
    };

    /**
     * Static so that launch can set it before the activity instance exists. Calling launch again
     * replaces any callback still pending.
     */
    private static IFNCallback<FNOrderResult> mPayCallback;

    public static void launch(IFNCallback<FNOrderResult> payCallback) {
        mPayCallback = payCallback;
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), PaySelectActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        FNContext.getInstance().getGameActivity().startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenAdapter.setFullScreen(this);
        setContentView(R.layout.fn_china_act_pay_select);

        ImageView ivClose = findViewById(R.id.pay_select_iv_close);
        // Routes through onBackPressed, so the close icon and the back key both finish the screen
        // and report a cancel.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView tvPrice = findViewById(R.id.pay_select_tv_product_price);
        try {
            // Amount is in cents: 600 becomes 6.0 and is shown as 6.00 after the currency
            // character. A null info throws, the catch swallows it, and the price view keeps its
            // layout text.
            int amount = FNOrderResult.getInstance().info.Amount;
            FNLog.d(TAG, "onCreate >> amount:" + amount);
            double amountInYuan = amount / 100.0;
            FNLog.d(TAG, "onCreate >> amountInYuan:" + amountInYuan);
            String formattedAmount = '\uFFE5' + String.format(Locale.CHINA, "%.2f", amountInYuan);
            tvPrice.setText(formattedAmount);
            FNLog.d(TAG, "onCreate >> formattedAmount:" + formattedAmount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        findViewById(R.id.pay_select_iv_wxpay_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FNLog.d(TAG, "onWeixinPay >> ");
                // 6: WeChat pay channel
                FNPurchaseManager.getInstance().Pay(6, FNOrderResult.getInstance().info, payCallback);
                // The screen closes right away; the channel's result is delivered later through
                // payCallback, not to this screen.
                finish();
            }
        });

        findViewById(R.id.pay_select_iv_alipay_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FNLog.d(TAG, "onAliPay >> ");
                // 9: Alipay channel
                FNPurchaseManager.getInstance().Pay(9, FNOrderResult.getInstance().info, payCallback);
                finish();
            }
        });


    }

    @Override
    public void finish() {
        super.finish();
        // Zero animation resources remove the exit transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        FNLog.d(TAG, "onBackPressed");
        // Reports the cancel after the default back handling has finished the activity.
        payCallback.onCancel();
    }
}
