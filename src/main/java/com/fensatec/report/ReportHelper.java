/*
 * Sends numbered steps of the flows to the step_report endpoint by queueing a report mission with
 * the step and the login type as text.
 */
package com.fensatec.report;

import com.fensatec.missions.FNMissions;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the steps of the login and real-name flows to the server.
 */
public class ReportHelper {
    private static final ReportHelper INSTANCE = new ReportHelper();

    public static ReportHelper getInstance() {
        return INSTANCE;
    }

    public void addStepEvent(int step) {
        // A step reported without a login type sends 0.
        addStepEvent(step, 0);
    }

    public void addStepEvent(int step, int loginType) {
        Map<String, String> params = new HashMap<>();
        params.put("step", String.valueOf(step));
        params.put("login_type", String.valueOf(loginType));
        FNMissions.addReportMission("/app/v1/step_report", params);
    }
}
