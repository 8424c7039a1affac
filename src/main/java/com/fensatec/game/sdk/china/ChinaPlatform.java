/*
 * Platform controller singleton that the SDK's platform layer calls to show or hide the floating
 * ball and to open pages; each call is logged, then handed to FloatBallHelp or to
 * FloatWindowActivity.
 */
package com.fensatec.game.sdk.china;

import android.content.Intent;

import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.game.sdk.ball.FloatBallHelp;
import com.fensatec.game.sdk.ball.FloatWindowActivity;
import com.fensatec.platform.IPlatformController;

import java.util.Map;

public class ChinaPlatform extends IPlatformController {
    private static final String TAG = "ChinaPlatform";

    private ChinaPlatform() {

    }

    public static ChinaPlatform getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void showFloatView() {
        FNLog.d(TAG, "showFloatView >>");
        FloatBallHelp.show();
    }

    @Override
    public void hideFloatView() {
        FNLog.d(TAG, "hideFloatView >>");
        FloatBallHelp.hide();
    }

    @Override
    public void openPage(String pageType, Map<String, String> extraParams) {
        // pageType and extraParams are only logged; every call opens FloatWindowActivity from the
        // game activity.
        FNLog.d(TAG, "openPage >> pageType:" + pageType + " extraParams:" + extraParams);
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), FloatWindowActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        FNContext.getInstance().getGameActivity().startActivity(intent);
    }

    /**
     * The JVM builds INSTANCE once, when getInstance first loads this holder class.
     */
    private static class SingletonHolder {
        private static final ChinaPlatform INSTANCE = new ChinaPlatform();
    }
}
