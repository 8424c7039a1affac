/*
 * Shows a full-screen, title-less modal with a message and a confirm and a cancel button. The
 * caller builds it with the three texts, may register click listeners, then calls show(). Either
 * button first dismisses the dialog and then hands the click to its listener if one was set. The
 * back key and cancel() close it without reaching either listener, and touches outside are
 * ignored.
 */
package com.fensatec.game.sdk.account.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fensatec.game.sdk.china.R;

/**
 * @description: 弹框
 */
public class AskDialog extends Dialog {

    /**
     * 关闭的监听
     */
    private View.OnClickListener cancelListener = null;

    /**
     * 确定的监听
     */
    private View.OnClickListener confirmListener = null;

    /**
     * 初始化弹框对象
     *
     * @param context       上下文
     * @param askContent    提示信息
     * @param okBtnText     确定按钮文字
     * @param cancelBtnText 取消按钮文字
     */
    public AskDialog(@NonNull Activity context, String askContent, String okBtnText, String cancelBtnText) {
        super(context);
        //窗口以外触摸不响应
        this.setCanceledOnTouchOutside(false);
        // 去掉窗口标题
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // requestFeature must run before setContentView below; Android throws if a window
            // feature is requested after content has been added.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams lp;
            window.getDecorView().setPadding(0, 0, 0, 0);
            lp = window.getAttributes();
            // MATCH_PARENT in both directions, together with the transparent background, lets the
            // inflated layout draw its own panel over the whole screen.
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }

        View privacy_tips_layout = LayoutInflater.from(context).inflate(R.layout.fn_china_act_privacy_tips, null);
        this.setContentView(privacy_tips_layout);

        TextView privacy_tips_content = privacy_tips_layout.findViewById(R.id.privacy_tips_content);
        privacy_tips_content.setText(askContent);

        Button privacy_tips_btn_no = privacy_tips_layout.findViewById(R.id.privacy_tips_btn_no);
        privacy_tips_btn_no.setText(cancelBtnText);
        privacy_tips_btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means the listener always runs with the dialog
                // already closing; with no listener the button only closes it.
                AskDialog.this.dismiss();
                if (cancelListener == null) {
                    return;
                }
                cancelListener.onClick(v);
            }
        });

        Button privacy_tips_btn_yes = privacy_tips_layout.findViewById(R.id.privacy_tips_btn_yes);
        privacy_tips_btn_yes.setText(okBtnText);
        privacy_tips_btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AskDialog.this.dismiss();
                if (confirmListener == null) {
                    return;
                }
                confirmListener.onClick(v);
            }
        });
    }

    /**
     * 设置取消监听
     *
     * @param cancelListener 监听对象
     */
    public void setCancelListener(View.OnClickListener cancelListener) {
        // Null is ignored, so once a listener is set it cannot be cleared by passing null.
        if (cancelListener == null) {
            return;
        }
        this.cancelListener = cancelListener;
    }

    /**
     * 设置确定监听
     *
     * @param confirmListener 监听对象
     */
    public void setConfirmListener(View.OnClickListener confirmListener) {
        if (confirmListener == null) {
            return;
        }
        this.confirmListener = confirmListener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event (repeat count 0) cancels; held-key repeats fall through to
        // super. cancel() does not call cancelListener, so back is not the same as pressing the
        // cancel button.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            cancel();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
