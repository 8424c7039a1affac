/*
 * Stand-in for the MSA OAID SDK: not the vendor's SDK. Written from the project's calls (OaidHelper).
 */
package com.bun.miitmdid.interfaces;

/**
 * Receives the ids read by MdidSdkHelper.InitSdk.
 */
public interface IIdentifierListener {
    void onSupport(IdSupplier idSupplier);
}
