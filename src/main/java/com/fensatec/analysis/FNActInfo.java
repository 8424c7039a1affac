/*
 * An immutable holder; FNSdk.reportActivityBehavior copies its four fields into report parameters
 * under matching keys.
 */
package com.fensatec.analysis;

/**
 * One behaviour event: its id, scene, action and extra value.
 */
public class FNActInfo {
    public final String actId;
    public final String scene;
    public final String action;
    public final String extra;

    public FNActInfo(String actId, String scene, String action, String extra) {
        this.actId = actId;
        this.scene = scene;
        this.action = action;
        this.extra = extra;
    }
}
