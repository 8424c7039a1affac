/*
 * Public mutable fields; goodsQuantity defaults to zero when left unset.
 */
package com.fensatec.game.record;

/**
 * Input for RecordHelp.setRecord: the goods and the quantity to store for the current user.
 */
public class SetRecordInfo {
    public String goodsId;
    public int goodsQuantity;
}
