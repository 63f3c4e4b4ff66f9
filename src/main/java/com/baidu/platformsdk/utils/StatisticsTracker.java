package com.baidu.platformsdk.utils;

import android.content.Context;

import com.baidu.mobstat.StatService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK's user-action events (event and tag names), kept in order and reported to Baidu Mobile Statistics. */
public final class StatisticsTracker {
    private static StatisticsTracker instance;

    /** The names tracked since the tracker was made, oldest first. */
    public final List<String> events = new CopyOnWriteArrayList<String>();
    private final Context context;

    private StatisticsTracker(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized StatisticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new StatisticsTracker(context);
        }
        return instance;
    }

    public void onEvent(String name) {
        events.add(name);
        StatService.onEvent(context, name, "");
    }

    /** A tag a web page set (e.g. the full-screen web view's JS bridge). */
    public void onTag(String tag) {
        events.add(tag);
        StatService.onEvent(context, tag, "tag");
    }
}
