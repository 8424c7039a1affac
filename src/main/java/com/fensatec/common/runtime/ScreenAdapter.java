/*
 * Static helpers for an activity's window: one makes it full screen and lets content reach into
 * the cutout area, the other measures the top cutout.
 */
package com.fensatec.common.runtime;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * Full-screen windows and the notch height.
 */
public class ScreenAdapter {
    public static void setFullScreen(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Set on the window's attributes for Android P and later only; older versions have no
            // cutout mode.
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    /**
     * The height of the display cutout at the top, in px; 0 without one.
     */
    public static int getNotchHeight(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return 0;
        View decor = activity.getWindow().getDecorView();
        // Null until the decor view is attached, so a call made too early returns 0.
        WindowInsets insets = decor.getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }
}
