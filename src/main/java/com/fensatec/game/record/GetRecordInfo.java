/*
 * A single public field, null until the caller sets it.
 */
package com.fensatec.game.record;

/**
 * Query for RecordHelp.getRecord: the goods whose stored quantity is read.
 */
public class GetRecordInfo {
    public String goodsId;
}
