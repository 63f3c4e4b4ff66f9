/*
 * Holds the screen's width, height and density in static fields. Readers see the values from the
 * last update call.
 */
package com.baidu.platformsdk.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/** The screen's size, read again when the configuration changes. */
public final class ScreenUtil {
    /**
     * All three fields stay 0 until update has run once.
     */
    public static int width;
    public static int height;
    public static float density;

    private ScreenUtil() {
    }

    public static void update(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        density = metrics.density;
    }
}
