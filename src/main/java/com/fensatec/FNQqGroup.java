/*
 * Reads GameConf.qqGroupUrl at call time, so it opens the link most recently stored there.
 */
package com.fensatec;

import com.fensatec.conf.GameConf;
import com.fensatec.util.FNUtils;

/**
 * Opens the game's QQ group link from the server's settings.
 */
public class FNQqGroup {
    public static void joinQqGroup() {
        FNUtils.jumpBrowser(FNContext.getInstance().getApplicationContext(), GameConf.qqGroupUrl);
    }
}
