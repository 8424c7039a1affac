/*
 * Stand-in for the MSA OAID SDK: not the vendor's SDK. Written from the project's calls (OaidHelper).
 */
package com.bun.miitmdid.pojo;

import com.bun.miitmdid.interfaces.IdSupplier;

/**
 * A supplier that holds no ids ("").
 */
public class IdSupplierImpl implements IdSupplier {
    @Override
    public String getOAID() {
        return "";
    }

    @Override
    public String getVAID() {
        return "";
    }

    @Override
    public String getAAID() {
        return "";
    }
}
