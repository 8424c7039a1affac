/*
 * The states that an order's status in FNOrderResult can take; only PAYING is defined.
 */
package com.fensatec.purchase;

public enum PayStatus {
    PAYING
}
