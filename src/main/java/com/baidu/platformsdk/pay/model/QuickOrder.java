package com.baidu.platformsdk.pay.model;

import org.json.JSONObject;

/**
 * The user's Alipay fast-pay state for an order: type 0 pay with the quick-pay order in kuaiOrder,
 * 1 offer fast pay, 2 offer to open fast pay.
 */
public class QuickOrder {
    public int type;
    public KuaiOrder kuaiOrder;

    public static QuickOrder parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        QuickOrder order = new QuickOrder();
        order.type = json.optInt("type");
        order.kuaiOrder = KuaiOrder.parse(json.optJSONObject("kuaiOrder"));
        return order;
    }
}
