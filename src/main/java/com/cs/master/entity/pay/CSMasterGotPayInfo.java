package com.cs.master.entity.pay;

/** The order the channel SDK's server created: its order id and the extra to send with the pay. */
public class CSMasterGotPayInfo {
    private String orderId;
    private String extra;

    public CSMasterGotPayInfo(String orderId, String extra) {
        this.orderId = orderId;
        this.extra = extra;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getExtra() {
        return extra;
    }
}
