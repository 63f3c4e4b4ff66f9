package com.baidu.platformsdk.autologin;

import java.util.ArrayList;
import java.util.List;

/** Callbacks a page still waits for; the page cancels them all when it goes away. */
public final class CallbackQueue {
    public boolean cancelled;
    public final List<QueuedCallback> callbacks = new ArrayList<QueuedCallback>();
}
