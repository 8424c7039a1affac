/*
 * Stand-in for the TopOn/AnyThink ads SDK: not the vendor's SDK. Written from the project's calls
 * (TopOnRewardVideo); it describes one stand-in ad of a placement.
 */
package com.anythink.core.api;

/**
 * Facts of one ad: its placement and its eCPM in RMB (yuan).
 */
public class ATAdInfo {
    private final String placementId;
    private final double ecpm;

    public ATAdInfo(String placementId, double ecpm) {
        this.placementId = placementId;
        this.ecpm = ecpm;
    }

    public String getPlacementId() {
        return placementId;
    }

    /**
     * This and the other getters here return fixed values, unlike the AnyThink SDK, where network
     * type, currency, level, precision and country come from the ad served.
     */
    public String getAdNetworkType() {
        return "stub";
    }

    public String getCurrency() {
        return "RMB";
    }

    public double getEcpm() {
        return ecpm;
    }

    public int getEcpmLevel() {
        return 1;
    }

    public String getEcpmPrecision() {
        return "exact";
    }

    public String getEncEcpmInfo() {
        return "";
    }

    /**
     * RMB gives the eCPM as is, RMB_CENT multiplies it by 100.
     */
    public double getEcpmWithCurrency(ATAdConst.CURRENCY currency) {
        return currency == ATAdConst.CURRENCY.RMB_CENT ? ecpm * 100 : ecpm;
    }

    public String getCountry() {
        return "CN";
    }

    public String getChannel() {
        return "";
    }

    public String getSubChannel() {
        return "";
    }

    public int getABTestId() {
        return 0;
    }

    @Override
    public String toString() {
        return "ATAdInfo{placementId=" + placementId + ", network=stub, ecpm=" + ecpm + " RMB}";
    }
}
