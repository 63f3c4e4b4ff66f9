package com.baidu.platformsdk.core;

import android.content.Context;

import com.baidu.platform.util.PreferenceStore;
import com.baidu.platformsdk.api.AccountApi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background work of the SDK. A guest made on the device without the server (weak-line mode) is
 * marked pending under {@link #pendingKey}; process() registers it with the account server.
 */
public final class BackgroundExecutor {
    /** The preference flag GuestLoginHelper sets for a guest made on the device. */
    public static final String pendingKey = "nativeGuest";

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private BackgroundExecutor() {
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    public static boolean hasPending(Context context, String key) {
        return PreferenceStore.getInstance(context).getBoolean(key, false);
    }

    /** Runs the pending work under the key and clears the flag once the server has taken it. Blocks. */
    public static void process(Context context, String key) {
        if (pendingKey.equals(key) && AccountApi.syncGuest(context)) {
            PreferenceStore.getInstance(context).remove(key);
        }
    }
}
