package com.baidu.platformsdk.utils;

import android.content.Context;

/** Screen size and dp conversion. */
public final class DimensionUtil {
    private DimensionUtil() {
    }

    /** The screen's height in pixels (what is left for a page's content is measured from it). */
    public static int getScreenSize(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dip2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
