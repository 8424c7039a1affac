/*
 * Stand-in for the MSA OAID SDK: not the vendor's SDK. Written from the project's calls (OaidHelper).
 */
package com.bun.miitmdid.interfaces;

/**
 * The device's advertising ids; "" for an id that was not read.
 */
public interface IdSupplier {
    String getOAID();

    String getVAID();

    String getAAID();

    boolean isSupported();

    boolean isLimited();

    boolean isSupportRequestOAIDPermission();
}
