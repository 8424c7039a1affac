/*
 * Keeps one shared on/off switch for the pay features together with the feature list that came
 * with it. setEnabled replaces both at once, and only the switch can be read back.
 */
package com.fensatec.purchase;

import org.json.JSONArray;

/**
 * Whether the pay features are on, and which.
 */
public class FNPFeature {
    private static final FNPFeature INSTANCE = new FNPFeature();
    private boolean enabled;
    private JSONArray features = new JSONArray();

    public static FNPFeature getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled, JSONArray features) {
        this.enabled = enabled;
        this.features = features;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
