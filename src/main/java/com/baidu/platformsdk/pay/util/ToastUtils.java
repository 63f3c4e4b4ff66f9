/*
 * Shows pay-centre toasts looked up by string-resource name and writes an order's main fields to
 * the debug log.
 */
package com.baidu.platformsdk.pay.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.baidu.platformsdk.PayOrderInfo;
import com.baidu.platformsdk.resource.ResourceUtil;

/** The pay centre's toasts (by string-resource name) and order log. */
public final class ToastUtils {
    private ToastUtils() {
    }

    public static void showToast(Context context, String name) {
        // The name is turned into a resource id in the app's own package.
        Toast.makeText(context, ResourceUtil.getIdentifier(context, name, "string"), Toast.LENGTH_SHORT).show();
    }

    public static void printOrder(Class<?> caller, PayOrderInfo order) {
        // The caller's simple class name is the log tag; the order must not be null.
        Log.d(caller.getSimpleName(), "order " + order.orderNo + " product " + order.productName
                + " amount " + order.amount + " direct " + order.directPay);
    }
}
