/*
 * Keeps at most one floating ball per process through a static weak reference, and forwards show,
 * hide, refresh and destroy calls to it. show() creates a new ball when none exists or the old one
 * has been garbage-collected. The other calls do nothing in that case.
 */
package com.fensatec.game.sdk.ball;

import com.fensatec.common.log.FNLog;

import java.lang.ref.WeakReference;

/**
 * 浮动球帮助类
 *
 */
public class FloatBallHelp {
    private static final String TAG = FloatBallHelp.class.getSimpleName();
    /**
     * The reference is weak, so this holder alone does not keep the ball alive; once the ball is
     * collected, the next show() builds a fresh one.
     */
    private static WeakReference<FloatBallView> floatBallView;

    public static final String METADATA_FLOAT_AUTO_DISPLAY = "FN_FLOAT_AUTO_DISPLAY";

    public static void show() {
        FNLog.d(TAG, "show >>");
        // The local keeps the ball strongly held until show() has run on it.
        FloatBallView ball = floatBallView == null ? null : floatBallView.get();
        if (ball == null) {
            ball = new FloatBallView();
            floatBallView = new WeakReference<>(ball);
        }
        ball.show();
    }

    public static void hide() {
        FNLog.d(TAG, "hide >>");
        if (floatBallView != null && floatBallView.get() != null) {
            floatBallView.get().hide();
        }
    }

    public static void updateShow() {
        FNLog.d(TAG, "updateShow >>");
        if (floatBallView != null && floatBallView.get() != null) {
            floatBallView.get().updateShow();
        }
    }

    public static void destroy() {
        FNLog.d(TAG, "destroy >>");
        if (floatBallView != null && floatBallView.get() != null) {
            floatBallView.get().destroy();
        }
    }
}
