package com.baidu.platformsdk.utils;

import android.app.Activity;
import android.util.Log;

import com.baidu.platformsdk.widget.LoadingDialog;

/** The one loading dialog of the SDK's pages, and trace logging. */
public final class LoadingUtil {
    private static LoadingDialog dialog;

    private LoadingUtil() {
    }

    /** Shows the loading dialog with {@code text} over {@code activity}, replacing one already shown. */
    public static void show(Activity activity, String text) {
        hide();
        dialog = new LoadingDialog(activity);
        dialog.loadStatusShow(text);
    }

    public static void hide() {
        if (dialog != null) {
            dialog.loadStatusHide();
            dialog = null;
        }
    }

    public static boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /** Logs the calling method's name. */
    public static void trace() {
        Log.d(DebugLog.TAG, DebugLog.caller());
    }

    public static void log(String what, String value) {
        Log.d(DebugLog.TAG, DebugLog.caller() + ": " + what + " = " + value);
    }
}
