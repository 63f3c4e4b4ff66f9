package com.cs.master.utils;

import android.util.Log;

/** The channel SDK's log, under one tag. */
public class LogUtil {
    private static final String TAG = "CSMaster";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
