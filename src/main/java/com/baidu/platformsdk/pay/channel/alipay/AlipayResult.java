package com.baidu.platformsdk.pay.channel.alipay;

import java.util.Map;

/** The Alipay SDK's answer: resultStatus (9000 paid, 8000 being confirmed, 6001 cancelled), result and memo. */
public class AlipayResult {
    public String resultStatus;
    public String result;
    public String memo;

    public AlipayResult(Map<String, String> map) {
        if (map == null) {
            return;
        }
        resultStatus = map.get("resultStatus");
        result = map.get("result");
        memo = map.get("memo");
    }
}
