package com.baidu.platformsdk.pay.model;

import org.json.JSONObject;

/** The pay centre's answer to a fast pay: code 0 paid, 1 open url in the Alipay app, else failed. */
public class PayResult {
    public int code;
    public String orderId;
    public String url;

    public static PayResult parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        PayResult result = new PayResult();
        result.code = json.optInt("code");
        result.orderId = json.optString("orderId");
        result.url = json.optString("url");
        return result;
    }
}
