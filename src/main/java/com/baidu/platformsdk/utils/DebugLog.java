package com.baidu.platformsdk.utils;

import android.util.Log;

/** Logging; the calls without arguments log the calling method's name. */
public final class DebugLog {
    static final String TAG = "BDPlatformSDK";

    private DebugLog() {
    }

    public static void debug() {
        Log.d(TAG, caller());
    }

    public static void error() {
        Log.e(TAG, caller());
    }

    /** "Class.method" of the method that called into this logger's caller. */
    static String caller() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        StackTraceElement e = stack.length > 2 ? stack[2] : stack[stack.length - 1];
        return e.getClassName() + "." + e.getMethodName();
    }
}
