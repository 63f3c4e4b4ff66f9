package com.baidu.platformsdk.pay.channel.common;

import com.baidu.platformsdk.pay.result.PayStatus;

/** What a pay task tells its channel: progress while it pays, then that it finished and how it ended. */
public abstract class PayCallback<T> {
    public abstract void onFinish();

    public abstract void onResult(PayStatus status, String msg);

    public abstract void onProgress(T progress);

    public final void notifyFinish() {
        onFinish();
    }

    public final void notifyResult(PayStatus status, String msg) {
        onResult(status, msg);
    }

    public final void notifyProgress(T progress) {
        onProgress(progress);
    }
}
