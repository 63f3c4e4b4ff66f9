/*
 * Maps the three kinds of numbered statistic onto one statistics call, telling them apart only by
 * the label.
 */
package com.baidu.platformsdk.stat;

import android.content.Context;

import com.baidu.mobstat.StatService;

/** Sends numbered statistics events to the statistics service. */
public final class StatReporter {
    private StatReporter() {
    }

    public static void report(Context context, StatEvent event) {
        // Plain events carry an empty label.
        StatService.onEvent(context, String.valueOf(event.id), "");
    }

    public static void report(Context context, PageStat stat) {
        // Page views carry the label "page".
        StatService.onEvent(context, String.valueOf(stat.id), "page");
    }

    public static void report(Context context, ActionStat stat) {
        // Actions carry "success" or "fail" from their flag.
        StatService.onEvent(context, String.valueOf(stat.id), stat.success ? "success" : "fail");
    }
}
