package com.baidu.platformsdk.pay.model;

import org.json.JSONObject;

/** The pay centre's order for Alipay quick pay: its order id and the signed order string for the Alipay SDK. */
public class KuaiOrder {
    public String orderId;
    public String orderInfo;

    public static KuaiOrder parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        KuaiOrder order = new KuaiOrder();
        order.orderId = json.optString("orderId");
        order.orderInfo = json.optString("orderInfo");
        return order;
    }
}
