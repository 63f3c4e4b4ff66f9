package com.baidu.platformsdk.pay.util;

/** Tells the pay centre's error codes from network errors (PayRequester answers these negative). */
public final class ErrorUtils {
    /** No answer from the server. */
    public static final int NETWORK_ERROR = -1;

    private ErrorUtils() {
    }

    /** True when the server answered with an error of its own. */
    public static boolean isServerError(int code) {
        return code > 0;
    }
}
