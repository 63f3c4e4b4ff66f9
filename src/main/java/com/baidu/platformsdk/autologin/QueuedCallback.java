package com.baidu.platformsdk.autologin;

import android.os.Handler;

/** A result posted to a handler and kept in a CallbackQueue; once cancelled it does not run. */
public class QueuedCallback implements Runnable {
    public boolean cancelled;
    private final Handler handler;
    private final Runnable action;

    public QueuedCallback(Handler handler, Runnable action) {
        this.handler = handler;
        this.action = action;
    }

    @Override
    public void run() {
        if (!cancelled) {
            action.run();
        }
    }

    /** Takes it off its handler. */
    public void cancel() {
        cancelled = true;
        handler.removeCallbacks(this);
    }
}
