/*
 * Stand-in for the TopOn/AnyThink ads SDK: not the vendor's SDK. Written from the project's calls.
 */
package com.anythink.core.api;

/**
 * Constants of the ads SDK.
 */
public class ATAdConst {
    /**
     * Units an eCPM can be asked in: yuan or fen.
     */
    public enum CURRENCY {
        RMB,
        RMB_CENT
    }
}
