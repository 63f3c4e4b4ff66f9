/*
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app.PayTask), the billing client that shows Alipay's
 * cashier and answers how the payment ended. Nothing is paid here: it answers "6001" (the user left the
 * cashier unpaid) unless a test's own call to answer(...) sets another outcome.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PayTask {
    /** Every order string handed to payV2, in order. */
    public static final List<String> orders = new CopyOnWriteArrayList<>();
    private static String resultStatus = "6001";
    private static String memo = "用户中途取消";

    public PayTask(Activity activity) {
    }

    /** Sets how the following payments end (Alipay's resultStatus and memo). */
    public static void answer(String status, String text) {
        resultStatus = status;
        memo = text;
    }

    /** Back to the unpaid answer, with no orders seen. */
    public static void reset() {
        answer("6001", "用户中途取消");
        orders.clear();
    }

    public synchronized Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        orders.add(orderInfo);
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("memo", memo);
        result.put("result", "9000".equals(resultStatus) ? orderInfo : "");
        return result;
    }
}
