/*
 * Plain public fields with no checks, left null or zero until the game sets them.
 */
package com.fensatec.purchase;

/**
 * An order as the game gives it. Amount is in cents.
 */
public class FNOrderInfo {
    public String MoldelId;
    public int Amount;
    public String Params;
    public String Title;
    public String Desc;
    public String Pid;
    public String notiUrl;
}
