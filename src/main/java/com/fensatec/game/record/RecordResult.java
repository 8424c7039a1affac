/*
 * Public mutable fields; goodsQuantity is an int that starts at zero before filling.
 */
package com.fensatec.game.record;

/**
 * A record as the server returned it, filled by RecordHelp.
 */
public class RecordResult {
    public String appid;
    public String openid;
    public String goodsId;
    public int goodsQuantity;
}
