/*
 * The answer of getPlacementIdMission: placement names mapped to ids, empty on failure.
 */
package com.fensatec.missions;

import java.util.Map;

public interface FNReplaceResult {
    void onResponse(Map<String, String> result);
}
