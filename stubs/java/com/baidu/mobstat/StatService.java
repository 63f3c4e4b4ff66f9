/*
 * Stand-in for Baidu Mobile Statistics (mobstat): it records what it is told, so that tests may read it.
 */
package com.baidu.mobstat;

import android.content.Context;

public final class StatService {
    /** The analytics user id last set. */
    public static volatile String userId;

    private StatService() {
    }

    public static void setUserId(Context context, String id) {
        userId = id;
    }

    /** Every event told, as "id:label". */
    public static final java.util.List<String> events = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static void onEvent(Context context, String eventId, String label) {
        events.add(eventId + ":" + label);
    }
}
