/*
 * Stand-in for the TopOn/AnyThink ads SDK: not the vendor's SDK. Written from the project's calls.
 */
package com.anythink.core.api;

/**
 * Debug settings for one ad network, identified by its number.
 */
public class ATDebuggerConfig {
    private final int networkFirmId;

    private ATDebuggerConfig(int networkFirmId) {
        this.networkFirmId = networkFirmId;
    }

    @Override
    public String toString() {
        return "ATDebuggerConfig{networkFirmId=" + networkFirmId + "}";
    }

    public static class Builder {
        private final int networkFirmId;

        public Builder(int networkFirmId) {
            this.networkFirmId = networkFirmId;
        }

        public ATDebuggerConfig build() {
            return new ATDebuggerConfig(networkFirmId);
        }
    }
}
