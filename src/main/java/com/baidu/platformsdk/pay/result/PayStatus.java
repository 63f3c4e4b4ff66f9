package com.baidu.platformsdk.pay.result;

/** How a payment ended: paid, submitted (still being confirmed), cancelled by the user, or failed. */
public enum PayStatus {
    success, submit, cancel, fail
}
