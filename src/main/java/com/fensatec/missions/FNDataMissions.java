/*
 * Builds the parameters of one ad event, with numbers as decimal text, and hands them to
 * addReportMission. That adds the common parameters, posts them and only logs the server's ret.
 */
package com.fensatec.missions;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports of ad events to the server.
 */
public class FNDataMissions {
    public static void addADReportMission(String placementId, String adFormat, int event, int status, String network, double ecpm) {
        Map<String, String> params = new HashMap<>();
        params.put("placement_id", placementId);
        params.put("ad_format", adFormat);
        params.put("event", String.valueOf(event));
        params.put("status", String.valueOf(status));
        params.put("network", network);
        params.put("ecpm", String.valueOf(ecpm));
        FNMissions.addReportMission("/app/v1/ad/report", params);
    }
}
