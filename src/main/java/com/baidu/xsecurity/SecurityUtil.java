/*
 * Logs at debug level, under tag xsecurity, the class and method that called log, taken from a
 * fresh stack trace.
 */
package com.baidu.xsecurity;

import android.util.Log;

public class SecurityUtil {
    private static final String TAG = "xsecurity";

    public static void log() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        if (trace.length > 1) {
            Log.d(TAG, trace[1].getClassName() + "." + trace[1].getMethodName());
        }
    }
}
