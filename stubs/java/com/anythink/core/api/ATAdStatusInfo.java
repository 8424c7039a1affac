/*
 * Stand-in for the TopOn/AnyThink ads SDK: not the vendor's SDK. Written from the project's calls.
 */
package com.anythink.core.api;

/**
 * Whether a placement has an ad loaded, and that ad (null when none).
 */
public class ATAdStatusInfo {
    private final boolean ready;
    private final ATAdInfo topAdInfo;

    public ATAdStatusInfo(boolean ready, ATAdInfo topAdInfo) {
        this.ready = ready;
        this.topAdInfo = topAdInfo;
    }

    public boolean isReady() {
        return ready;
    }

    public ATAdInfo getATTopAdInfo() {
        return topAdInfo;
    }
}
