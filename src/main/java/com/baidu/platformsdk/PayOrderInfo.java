package com.baidu.platformsdk;

/** The game's order as handed to BDGameSDK.pay, and the pay channels' view of it. */
public class PayOrderInfo {
    public String orderNo;
    public String productName;
    /** In cents. */
    public long amount;
    public int ratio;
    public String extInfo;
    public String cpUid;
    /** Pay straight through the channel, with no pay page first. */
    public boolean directPay;

    public void setCooperatorOrderSerial(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getCooperatorOrderSerial() {
        return orderNo;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setTotalPriceCent(long amount) {
        this.amount = amount;
    }

    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public void setCpUid(String cpUid) {
        this.cpUid = cpUid;
    }
}
