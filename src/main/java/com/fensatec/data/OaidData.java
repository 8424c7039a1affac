/*
 * An immutable holder of three device identifiers, fixed in the constructor and exposed only
 * through getters; each keeps whatever was passed, null included.
 */
package com.fensatec.data;

public class OaidData {
    private final String oaid;
    private final String vaid;
    private final String aaid;

    public OaidData(String oaid, String vaid, String aaid) {
        this.oaid = oaid;
        this.vaid = vaid;
        this.aaid = aaid;
    }

    public String getOaid() {
        return oaid;
    }

    public String getVaid() {
        return vaid;
    }

    public String getAaid() {
        return aaid;
    }
}
