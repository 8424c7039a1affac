/*
 * One static lookup with no caching: each call reads the application meta-data again.
 */
package com.fensatec;

import com.fensatec.util.FNUtils;

/**
 * The attribution id of this install, from meta-data FN_ADJUST_ID; "" without one.
 */
public class FNAdjustInfo {
    public static String getAdjustId() {
        return FNUtils.getApplicationMetaData("FN_ADJUST_ID");
    }
}
