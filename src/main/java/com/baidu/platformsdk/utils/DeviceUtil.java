/*
 * Answers two questions about the device: whether a network is connected, and whether an
 * activity's theme makes its window translucent or floating.
 */
package com.baidu.platformsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Device facts the web pages ask for. */
public final class DeviceUtil {
    private DeviceUtil() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service the answer is false.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not connected yet, also gives false.
        return info != null && info.isConnected();
    }

    /** A translucent or floating activity may not fix its orientation on Android 8.0. */
    public static boolean isTranslucentOrFloating(Activity activity) {
        TypedArray array = activity.obtainStyledAttributes(new int[]{
                android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating});
        boolean result = array.getBoolean(0, false) || array.getBoolean(1, false);
        // The styled-attribute array must be recycled once it has been read; both values are
        // already copied into result.
        array.recycle();
        return result;
    }
}
