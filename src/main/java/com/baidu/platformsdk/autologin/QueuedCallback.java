package com.baidu.platformsdk.autologin;

/** A callback kept in a CallbackQueue; once cancelled it does nothing more. */
public class QueuedCallback {
    public boolean cancelled;

    /** Stops the work behind this callback. */
    public void cancel() {
        cancelled = true;
    }
}
