package com.baidu.platformsdk.utils;

import android.app.Activity;
import android.view.WindowManager;

/** Window set-up of the full-screen pages. */
public final class WindowUtil {
    private WindowUtil() {
    }

    /** Full screen, and the screen's size noted. */
    public static void setup(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ScreenUtil.update(activity);
    }
}
