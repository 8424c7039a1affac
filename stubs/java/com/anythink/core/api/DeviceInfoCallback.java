/*
 * Stand-in for the TopOn/AnyThink ads SDK: not the vendor's SDK. Written from the project's calls.
 */
package com.anythink.core.api;

/**
 * Receives the device info JSON of ATSDK.testModeDeviceInfo.
 */
public interface DeviceInfoCallback {
    void deviceInfo(String json);
}
