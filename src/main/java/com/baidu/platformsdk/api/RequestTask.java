package com.baidu.platformsdk.api;

/** A request in flight; once cancelled, its callback is not called. */
public class RequestTask {
    volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
