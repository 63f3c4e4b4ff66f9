package com.baidu.platform.callback;

/** Callbacks the platform's dialogs and views answer through. */
public final class Callbacks {
    private Callbacks() {
    }

    /** Told when a dialog has been dismissed. */
    public interface DismissCallback {
        void onDismissed();
    }
}
