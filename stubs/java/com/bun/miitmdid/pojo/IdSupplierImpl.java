/*
 * Stand-in for the MSA OAID SDK: not the vendor's SDK. Written from the project's calls (OaidHelper).
 */
package com.bun.miitmdid.pojo;

import com.bun.miitmdid.interfaces.IdSupplier;

/**
 * Holds a set of ids; the no-arg form holds none ("").
 */
public class IdSupplierImpl implements IdSupplier {
    private final String oaid;
    private final String vaid;
    private final String aaid;

    public IdSupplierImpl() {
        this("", "", "");
    }

    public IdSupplierImpl(String oaid, String vaid, String aaid) {
        this.oaid = oaid;
        this.vaid = vaid;
        this.aaid = aaid;
    }

    @Override
    public String getOAID() {
        return oaid;
    }

    @Override
    public String getVAID() {
        return vaid;
    }

    @Override
    public String getAAID() {
        return aaid;
    }
}
