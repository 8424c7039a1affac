/*
 * Holds one shared record of the order being paid, reached through getInstance. A pay channel such
 * as the Alipay web page sets the order id from the server reply and clears the pay id.
 */
package com.fensatec.purchase;

/**
 * The order being paid: what the game asked for and what the server made of it.
 */
public class FNOrderResult {
    private static final FNOrderResult INSTANCE = new FNOrderResult();

    public FNOrderInfo info;
    public String orderid = "";
    public String payId = "";
    public PayStatus status;

    public static FNOrderResult getInstance() {
        return INSTANCE;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }
}
